/*
 * Keeps one consent session's state by joining remote resources, shared preferences and a TCModel.
 * The suspend loaders fetch each resource from its repository on the IO dispatcher, and the update
 * methods then fold the results into the model and the portalConfig object. updateTcModel must run
 * before updateGoogleVendorList, because the vendor filters and publisher restrictions there act
 * on tcModel.gvl and do nothing while it is null. setDefaultConsentValues writes config-driven
 * defaults first and then overlays whatever consent strings are already stored.
 * setCmpInfoPreferences and shouldShowCmp share the same storage keys: the first records versions,
 * hashes and timestamps, and the second compares current values against them.
 */
package com.inmobi.choice

import com.inmobi.choice.core.error.ErrorLogger
import com.inmobi.choice.core.model.ACString
import com.inmobi.choice.core.model.GoogleVendorList
import com.inmobi.choice.core.model.IabApprovedCmpList
import com.inmobi.choice.core.model.TCModel
import com.inmobi.choice.core.model.TCString
import com.inmobi.choice.core.model.encoder.BinaryStringEncoder
import com.inmobi.choice.core.model.geo.EUCountries
import com.inmobi.choice.core.model.geo.GeoIP
import com.inmobi.choice.core.model.gvl.GVL
import com.inmobi.choice.core.model.gvl.Vendor
import com.inmobi.choice.core.model.portalconfig.DisplayUI
import com.inmobi.choice.core.model.portalconfig.PortalConfig
import com.inmobi.choice.core.model.portalconfig.PrivacyAcceptance
import com.inmobi.choice.core.model.portalconfig.PrivacyMode
import com.inmobi.choice.core.util.DateUtil
import com.inmobi.choice.core.util.getMd5
import com.inmobi.choice.data.model.ChoiceStyleSheet
import com.inmobi.choice.data.model.TranslationsText
import com.inmobi.choice.data.repository.ChoiceStyleSheetRepository
import com.inmobi.choice.data.repository.CmpRepository
import com.inmobi.choice.data.repository.GeoIPRepository
import com.inmobi.choice.data.repository.GoogleVendorsRepository
import com.inmobi.choice.data.repository.GvlRepository
import com.inmobi.choice.data.repository.PortalConfigRepository
import com.inmobi.choice.data.repository.TranslationsTextRepository
import com.inmobi.choice.data.storage.SharedStorage
import com.inmobi.choice.data.storage.SharedStorageKeys
import com.inmobi.choice.model.ChoiceConfig
import com.inmobi.choice.model.ChoiceError
import com.inmobi.choice.model.NonIABData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ChoiceCmpViewModel(
    private var storage: SharedStorage,
    val tcModel: TCModel,
    val portalConfig: PortalConfig,
    private val gvlRepository: GvlRepository,
    private val cmpRepository: CmpRepository,
    private val portalConfigRepository: PortalConfigRepository,
    private var translationsTextRepository: TranslationsTextRepository,
    private val geoIPRepository: GeoIPRepository,
    private val googleVendorsRepository: GoogleVendorsRepository,
    private val choiceStyleSheetRepository: ChoiceStyleSheetRepository
) {
    var isStarted = false
    /**
     * Set through updateGeoIp and read by gdprApplies and setDefaultCCPAPreference; both handle
     * null, so geo-dependent checks simply fail until a lookup arrives.
     */
    var geoIP: GeoIP? = null
    var googleVendorList = GoogleVendorList()
    private var iabApprovedCmpList = IabApprovedCmpList()
    /**
     * Read once from storage at construction and never updated here, so hasTcfChanged keeps
     * comparing against the version stored before this session even after setCmpInfoPreferences
     * writes a new one.
     */
    var lastPolicyVersion: Int = -1

    init {
        lastPolicyVersion = storage.getIntPreference(SharedStorageKeys.POLICY_VERSION)
    }

    suspend fun getGvl(): GVL = withContext(Dispatchers.IO) {
        gvlRepository.getGvl(portalConfig.coreConfig.gvlVersion)
    }

    suspend fun getCmpList(): IabApprovedCmpList = withContext(Dispatchers.IO) {
        cmpRepository.getCmpList()
    }

    suspend fun getPortalConfig(): PortalConfig = withContext(Dispatchers.IO) {
        portalConfigRepository.getPortalConfig()
    }

    suspend fun loadChoiceStyleSheet(): ChoiceStyleSheet = withContext(Dispatchers.IO) {
        choiceStyleSheetRepository.getStyleSheet()
    }

    /**
     * When Google is disabled in the core config, no request is made and an empty list is
     * returned.
     */
    suspend fun loadGooglePartners() = if (portalConfig.coreConfig.googleEnabled) {
        withContext(Dispatchers.IO) {
            googleVendorsRepository.getGoogleVendorList()
        }
    } else {
        GoogleVendorList()
    }


    suspend fun loadTranslationsText(): TranslationsText = withContext(Dispatchers.IO) {
        translationsTextRepository.getTextTranslations()
    }

    suspend fun loadGeoIP(): GeoIP = withContext(Dispatchers.IO) {
        geoIPRepository.getGeoIP()
    }

    /**
     * The publisher country code is copied after the GVL is attached, so the model carries the
     * code from the current portal config.
     */
    fun updateTcModel(gvl: GVL) {
        tcModel.updateGvl(gvl)
        setPublisherCountryCode()
    }

    /**
     * Marks vendor legitimate interest for every GVL vendor that declares LI purposes or relies
     * only on special purposes; bits that are already set are left as they are.
     */
    private fun setDefaultLegIntConsents() {
        tcModel.gvl?.vendors?.filter {
            it.value.legIntPurposes.isNotEmpty() || isSpecialPurposesLegInt(it.value)
        }?.forEach {
            if (!tcModel.vendorLegitimateInterests.contains(it.value.id)) {
                tcModel.vendorLegitimateInterests.set(it.value.id)
            }
        }
    }

    /**
     * True only when the vendor has no consent or LI purposes but at least one special purpose.
     */
    private fun isSpecialPurposesLegInt(vendor: Vendor): Boolean {
        return vendor.purposes.isEmpty() && vendor.legIntPurposes.isEmpty() && vendor.specialPurposes.isNotEmpty()
    }

    /**
     * Walks only vendors with no deletedDate and unsets consent for those not already present in
     * vendorConsents.
     */
    private fun setDefaultPartnersConsents() {
        tcModel.gvl?.vendors?.filter { it.value.deletedDate == null }
            ?.forEach {
                if (!tcModel.vendorConsents.contains(it.value.id)) {
                    tcModel.vendorConsents.unset(it.value.id)
                }
            }
    }

    /**
     * True as soon as one given id appears in the configured vendorPurposeIds; an empty input
     * returns false.
     */
    private fun hasVendorPurposes(vendorPurposes: Set<Int>): Boolean {
        val vendorPurposeIds = portalConfig.coreConfig.vendorPurposeIds
        vendorPurposes.forEach {
            if (vendorPurposeIds.contains(it)) {
                return true
            }
        }
        return false
    }

    /**
     * Gathers the purposes used by any GVL vendor or any non-IAB vendor, keeps those also listed
     * in vendorPurposeIds, and unsets consent for each one not yet present. Example: vendors use
     * {1,2}, the config lists {2,3}, so only purpose 2 is touched.
     */
    private fun setDefaultPurposesConsents() {
        val purposesList: MutableSet<Int> = mutableSetOf()
        tcModel.gvl?.vendors?.forEach { vendor -> purposesList.addAll(vendor.value.purposes) }
        portalConfig.nonIabVendorsInfo.nonIabVendorList.forEach {
            purposesList.addAll(it.nonIabPurposeConsentIds)
        }
        tcModel.gvl?.purposes?.filter { purposesList.contains(it.value.id) }
            ?.filter { portalConfig.coreConfig.vendorPurposeIds.contains(it.value.id) }
            ?.forEach {
                if (!tcModel.purposeConsents.contains(it.value.id)) {
                    tcModel.purposeConsents.unset(it.value.id)
                }
            }
    }

    /**
     * Unlike consents, purposes listed for legitimate interest default to set, whether or not any
     * vendor uses them.
     */
    private fun setDefaultPurposesLegitimateInterest() {
        tcModel.gvl?.purposes?.filter { portalConfig.coreConfig.vendorPurposeLegitimateInterestIds.contains(it.value.id) }
            ?.forEach {
                if (!tcModel.purposeLegitimateInterests.contains(it.value.id)) {
                    tcModel.purposeLegitimateInterests.set(it.value.id)
                }
            }
    }

    /**
     * Same shape as the purpose defaults: special features used by some vendor and listed in the
     * config get unset if absent.
     */
    private fun setDefaultSpecialFeaturesConsents() {
        val specialFeatures = mutableSetOf<Int>()
        tcModel.gvl?.vendors?.forEach { vendor -> specialFeatures.addAll(vendor.value.specialFeatures) }
        tcModel.gvl?.specialFeatures?.filter { specialFeatures.contains(it.value.id) }
            ?.filter { portalConfig.coreConfig.vendorSpecialFeaturesIds.contains(it.value.id) }
            ?.forEach {
                if (!tcModel.specialFeatureOptions.contains(it.value.id)) {
                    tcModel.specialFeatureOptions.unset(it.value.id)
                }
            }
    }

    fun updateCmpList(cmpIab: IabApprovedCmpList) {
        iabApprovedCmpList = cmpIab
    }

    /**
     * portalConfig is a val, so the new values are copied field by field into the same instance
     * instead of replacing it.
     */
    fun updatePortalConfig(config: PortalConfig) {
        portalConfig.premiumProperties = config.premiumProperties
        portalConfig.coreConfig = config.coreConfig
        portalConfig.nonIabVendorsInfo = config.nonIabVendorsInfo
        portalConfig.coreUiLabels = config.coreUiLabels
        portalConfig.premiumUiLabels = config.premiumUiLabels

        // The publisher restriction ids on the model are kept in step with the config that
        // applyPublisherRestrictions later reads.
        tcModel.publisherRestrictions.consentRestrictionIds =
            config.coreConfig.publisherConsentRestrictionIds
        tcModel.publisherRestrictions.liRestrictionIds =
            config.coreConfig.publisherLIRestrictionIds

        translationsTextRepository.setPortalConfig(config)

        // Persisted so these values stay readable from storage outside this object.
        storage.setBooleanPreference(SharedStorageKeys.GOOGLE_ENABLED, config.coreConfig.googleEnabled)
        storage.setStringPreference(SharedStorageKeys.PORTAL_CHOICE_LANG, config.coreConfig.lang_)
    }

    /**
     * Per non-IAB vendor: consent is unset when one of its consent purposes is in
     * vendorPurposeIds, and LI is set when it lists any LI purpose. The two checks are
     * independent.
     */
    private fun setDefaultNonIabConsents() {
        portalConfig.nonIabVendorsInfo.nonIabVendorList.forEach {
            if (hasVendorPurposes(it.nonIabPurposeConsentIds.toSet())) {
                tcModel.nonIabVendorConsents.unset(it.vendorId)
            }
            if (it.nonIabPurposeLegitimateInterestIds.isNotEmpty()) {
                tcModel.nonIabVendorLegitimateInterests.set(it.vendorId)
            }
        }
    }

    fun updateGeoIp(geoIP: GeoIP?) {
        this.geoIP = geoIP
    }

    /**
     * The Google whitelist is applied before the loop, so removed providers get no consent bit. A
     * provider is granted consent only when it appears in the stored AC string and one of its
     * mapped purposes is configured; every other provider is unset.
     */
    fun updateGoogleVendorList(googleVendorList: GoogleVendorList) {
        this.googleVendorList = googleVendorList
        applyGoogleVendorWhitelistFilter()
        val googleConsentsPref = getGoogleConsentsPref()
        googleVendorList.googleVendorsInfoList.values.forEach {
            if (googleConsentsPref.contains(it.provider_id) && hasVendorPurposes(it.mapToVendor().purposes)) {
                tcModel.googleVendorConsents.set(it.provider_id)
            } else {
                tcModel.googleVendorConsents.unset(it.provider_id)
            }
        }

        // The IAB vendor filtering and restrictions run here, so they need the GVL already
        // attached through updateTcModel.
        applyVendorBlacklistFilter()
        applyPublisherRestrictions()
    }

    /**
     * Writes the values that later calls to shouldShowCmp, hasTcfChanged and getNonIABData read
     * back from storage.
     */
    fun setCmpInfoPreferences() {
        setGvlVersionPreference()
        setOptionHashPreference()
        storage.setIntPreference(SharedStorageKeys.CMP_SDK_ID, tcModel.cmpId)
        storage.setIntPreference(SharedStorageKeys.CMP_SDK_VERSION, tcModel.cmpVersion)
        storage.setIntPreference(SharedStorageKeys.POLICY_VERSION, tcModel.policyVersion)
        storage.setIntPreference(
            SharedStorageKeys.GDPR_APPLIES,
            if (gdprApplies()) 1 else 0
        )
        storage.setStringPreference(
            SharedStorageKeys.PUBLISHER_CC,
            portalConfig.coreConfig.publisherCountryCode
        )
        storage.setIntPreference(
            SharedStorageKeys.PURPOSE_ONE_TREATMENT,
            if (tcModel.purposeOneTreatment) 1 else 0
        )
        storage.setIntPreference(
            SharedStorageKeys.USE_NON_STANDARD_STACKS,
            if (tcModel.useNonStandardStacks) 1 else 0
        )
    }

    /**
     * Runs only when a refresh is due. Stamping the current time makes isGvlUpdated return true
     * again until vendorListUpdateFreq days have passed.
     */
    private fun setGvlVersionPreference() {
        if (!isGvlUpdated()) {
            storage.setIntPreference(
                SharedStorageKeys.VENDOR_LIST_VERSION,
                getVendorListVersion()
            )
            storage.setLongPreference(
                SharedStorageKeys.VENDOR_LIST_LAST_UPDATED,
                System.currentTimeMillis()
            )
        }
    }

    /**
     * The non-IAB consent hash is written only when none is stored, so the first value is kept.
     * OPTION_HASH is then built from the same concatenation that isOptionHashUpdated compares, so
     * the two match until the portal config fields hashed here change.
     */
    private fun setOptionHashPreference() {
        if (!isOptionHashUpdated()) {
            if (storage.getStringPreference(SharedStorageKeys.NON_IAB_VENDOR_CONSENT_HASH) == "") {
                storage.setStringPreference(
                    SharedStorageKeys.NON_IAB_VENDOR_CONSENT_HASH,
                    getMd5(tcModel.nonIabVendorConsents.toString())
                )
            }
            storage.setStringPreference(SharedStorageKeys.PORTAL_CONFIG_HASH, generatePortalConfigHash())
            storage.setStringPreference(
                SharedStorageKeys.OPTION_HASH,
                storage.getStringPreference(SharedStorageKeys.NON_IAB_VENDOR_CONSENT_HASH) + generatePortalConfigHash()
            )
            storage.setStringPreference(
                SharedStorageKeys.PORTAL_NON_HASH,
                portalConfig.coreConfig.publisherFeaturesIds.toString()
            )
        }
    }

    /**
     * Requires stored translations, a stored portal config and GDPR applying. Then any one trigger
     * shows the UI: cmpId not in the approved list, a GVL refresh due, an option hash mismatch, a
     * changed TCF policy version, or no stored TC string.
     */
    fun shouldShowCmp(): Boolean {
        return (storage.getStringPreference(SharedStorageKeys.TRANSLATIONS_TEXT).isNotEmpty()) && //translation not empty
                (storage.getStringPreference(SharedStorageKeys.PORTAL_CONFIG).isNotEmpty()) && //portalconfig not empty
                gdprApplies() &&
                (!isCmpApproved() || !isGvlUpdated() || !isOptionHashUpdated() || hasTcfChanged() || storage.getStringPreference(
                    SharedStorageKeys.TC_STRING
                ).isEmpty())
    }

    fun hasTcfChanged(): Boolean {
        return lastPolicyVersion != getTcfPolicyVersion()
    }

    /**
     * ALWAYS forces true, IN_EU depends on the looked-up country (a null geoIP is passed straight
     * through), and any other displayUi value gives false.
     */
    fun gdprApplies(): Boolean {
        val displayUi = portalConfig.coreConfig.displayUi
        return if (displayUi == DisplayUI.ALWAYS.value) true
        else if (displayUi == DisplayUI.IN_EU.value) {
            EUCountries.isEUCountry(geoIP?.country)
        } else false
    }

    private fun isCmpApproved(): Boolean {
        return iabApprovedCmpList.cmpInfoMap.containsKey(tcModel.cmpId.toString())
    }

    /**
     * True if fewer days than vendorListUpdateFreq have passed since the last stamp, or if the
     * current version is not newer than the stored one. Example: freq 7, stamped 10 days ago,
     * version 50 against stored 48 gives false, so a refresh is due.
     */
    private fun isGvlUpdated(): Boolean {
        val days = DateUtil.getDaysDifference(
            storage.getLongPreference(SharedStorageKeys.VENDOR_LIST_LAST_UPDATED),
            System.currentTimeMillis()
        )
        return days < portalConfig.coreConfig.vendorListUpdateFreq || getVendorListVersion() <= storage.getIntPreference(
            SharedStorageKeys.VENDOR_LIST_VERSION
        )
    }

    private fun isOptionHashUpdated(): Boolean {
        return storage.getStringPreference(SharedStorageKeys.NON_IAB_VENDOR_CONSENT_HASH) + generatePortalConfigHash() ==
                storage.getStringPreference(SharedStorageKeys.OPTION_HASH)
    }

    /**
     * Any change to the non-IAB vendors hash or to these publisher lists changes the result, which
     * in turn invalidates OPTION_HASH.
     */
    private fun generatePortalConfigHash(): String {
        return getMd5(
            portalConfig.nonIabVendorsInfo.nonIabVendorsHash +
                    portalConfig.coreConfig.stacks +
                    portalConfig.coreConfig.publisherFeaturesIds +
                    portalConfig.coreConfig.publisherSpecialFeaturesIds +
                    portalConfig.coreConfig.publisherSpecialPurposesIds +
                    portalConfig.coreConfig.publisherPurposeIds +
                    portalConfig.coreConfig.publisherPurposeLegitimateInterestIds
        )
    }

    /**
     * Falls back to the stored version while no GVL is attached; in that case isGvlUpdated's
     * version test compares the stored value with itself and returns true.
     */
    fun getVendorListVersion(): Int =
        tcModel.gvl?.vendorListVersion ?: storage.getIntPreference(SharedStorageKeys.VENDOR_LIST_VERSION)

    fun getTcfPolicyVersion(): Int =
        tcModel.gvl?.tcfPolicyVersion ?: storage.getIntPreference(SharedStorageKeys.TCF_POLICY_VERSION)

    private fun setPublisherCountryCode() {
        tcModel.publisherCountryCode = portalConfig.coreConfig.publisherCountryCode
    }

    /**
     * Provider ids decoded from the stored additional-consent string; the result is used as a
     * membership set.
     */
    private fun getGoogleConsentsPref(): Set<Int> {
        return ACString.decode(storage.getStringPreference(SharedStorageKeys.ADDTL_CONSENT))
    }

    /**
     * A leading 1 or an empty list keeps every provider. Otherwise only listed provider ids
     * survive, e.g. [12, 89] keeps providers 12 and 89.
     */
    private fun applyGoogleVendorWhitelistFilter() {
        val googleWhitelist = portalConfig.premiumProperties.googleWhitelist
        // a leading 1 keeps all vendors, a leading -1 removes all of them
        if (googleWhitelist.isNotEmpty() && googleWhitelist.first() != 1) {
            if (googleWhitelist.isNotEmpty() && googleWhitelist.first() == -1) {
                googleVendorList.googleVendorsInfoList.clear()
            } else {
                googleVendorList.googleVendorsInfoList =
                    googleVendorList.googleVendorsInfoList.filter {
                        googleWhitelist.contains(it.value.provider_id)
                    }.toMutableMap()
            }
        }
    }

    /**
     * Replaces the GVL vendor map with a filtered copy, so removed vendors are dropped for every
     * later step that reads tcModel.gvl.
     */
    private fun applyVendorBlacklistFilter() {
        //blacklist wins over whitelist
        if (portalConfig.premiumProperties.vendorBlacklist.isNotEmpty()) {
            tcModel.gvl?.run {
                vendors = vendors.filter {
                    !portalConfig.premiumProperties.vendorBlacklist.contains(it.value.id)
                }.toMutableMap()
            }
            //don't apply whitelist if blacklist is present
        } else applyVendorWhitelistFilter()
    }

    private fun applyVendorWhitelistFilter() {
        if (portalConfig.premiumProperties.vendorWhitelist.isNotEmpty()) {
            tcModel.gvl?.run {
                vendors = vendors.filter {
                    portalConfig.premiumProperties.vendorWhitelist.contains(it.value.id)
                }.toMutableMap()
            }
        }
    }

    /**
     * Defaults come first and the stored TC, AC and non-IAB strings are loaded afterwards, so
     * saved choices win over the defaults. Reversing the order would overwrite the user's saved
     * choices.
     */
    fun setDefaultConsentValues() {
        setDefaultLegIntConsents()
        setDefaultPartnersConsents()
        setDefaultPurposesConsents()
        setDefaultPurposesLegitimateInterest()
        setDefaultSpecialFeaturesConsents()
        setDefaultNonIabConsents()
        loadTCStringConsents()
        loadACStringConsents()
        loadNonIabConsents()
    }

    /**
     * Purpose LI, vendor consents and vendor LI are cleared with unsetAllOwnedItems before the
     * decoded values are applied. Purpose consents and special feature options receive the decoded
     * values with no prior clear.
     */
    private fun loadTCStringConsents() {
        val tcStringPref = storage.getStringPreference(SharedStorageKeys.TC_STRING)
        if (tcStringPref.isNotEmpty()) {
            val model = TCString.decode(tcStringPref)
            tcModel.purposeConsents.set(model.purposeConsents)
            tcModel.purposeLegitimateInterests.apply {
                unsetAllOwnedItems()
                set(model.purposeLegitimateInterests)
            }
            tcModel.specialFeatureOptions.set(model.specialFeatureOptions)
            tcModel.vendorConsents.apply {
                unsetAllOwnedItems()
                setOwnedItems(model.vendorConsents)
            }
            tcModel.vendorLegitimateInterests.apply {
                unsetAllOwnedItems()
                setOwnedItems(model.vendorLegitimateInterests)
            }
        }
    }

    /**
     * Only sets bits, so providers absent from the stored string keep whatever
     * updateGoogleVendorList assigned.
     */
    private fun loadACStringConsents() {
        val acStringPref = storage.getStringPreference(SharedStorageKeys.ADDTL_CONSENT)
        if (acStringPref.isNotEmpty()) {
            ACString.decode(acStringPref).forEach { providerId ->
                tcModel.googleVendorConsents.set(providerId)
            }
        }
    }

    /**
     * Both vectors load only when the consent string exists; the LI string is read even if it is
     * empty.
     */
    private fun loadNonIabConsents() {
        if (storage.getStringPreference(SharedStorageKeys.NON_IAB_VENDOR_CONSENTS).isNotEmpty()) {
            tcModel.nonIabVendorConsents
                .set(BinaryStringEncoder.getVector(storage.getStringPreference(SharedStorageKeys.NON_IAB_VENDOR_CONSENTS)))
            tcModel.nonIabVendorLegitimateInterests
                .set(BinaryStringEncoder.getVector(storage.getStringPreference(SharedStorageKeys.NON_IAB_VENDOR_LEG_INTERESTS)))
        }
    }

    /**
     * For each flexible purpose, a consent restriction moves it into purposes and out of LI, and
     * an LI restriction does the reverse. If a purpose id is in both lists, the LI step runs
     * second and wins. The vendor sets are changed in place.
     */
    private fun applyPublisherRestrictions() {
        tcModel.gvl?.run {
            vendors.forEach { vendor ->
                vendor.value.flexiblePurposes.forEach { purposeId ->
                    if (portalConfig.coreConfig.publisherConsentRestrictionIds.contains(purposeId)) {
                        vendor.value.purposes.add(purposeId)
                        vendor.value.legIntPurposes.remove(purposeId)
                    }
                    if (portalConfig.coreConfig.publisherLIRestrictionIds.contains(purposeId)) {
                        vendor.value.legIntPurposes.add(purposeId)
                        vendor.value.purposes.remove(purposeId)
                    }
                }
            }
        }
    }

    /**
     * A stored privacy string is never overwritten. With USP mode on, a matching two-letter
     * country or region prefix, uppercased (e.g. "us" becomes "US"), stores the opt-out-of-sale
     * flag as NO. A country or region shorter than two characters makes substring throw; that case
     * is logged rather than propagated.
     */
    fun setDefaultCCPAPreference() {
        val coreConfig = portalConfig.coreConfig
        if (storage.getStringPreference(SharedStorageKeys.PRIVACY_STRING)
                .isNotEmpty()
        ) return
        if (coreConfig.privacyMode.contains(PrivacyMode.USP.value)) {
            try {
                geoIP?.run {
                    if (
                        coreConfig.uspJurisdiction.contains(country.substring(0, 2).uppercase()) ||
                        coreConfig.uspJurisdiction.contains(region.substring(0, 2).uppercase())
                    ) {
                        storage.setUSPrivacyPreference(
                            optOutSale = PrivacyAcceptance.NO,
                            lspaCovered = PrivacyAcceptance.fromValue(coreConfig.uspLspact)
                        )
                    }
                }
            } catch (exception: StringIndexOutOfBoundsException) {
                ErrorLogger.log(ChoiceError.GEO_IP_UNEXPECTED_ERROR)
            }
        }
    }

    fun getChoiceConfig(): ChoiceConfig = ChoiceConfig(storage.getStringPreference(SharedStorageKeys.PORTAL_CONFIG))

    /**
     * A null vendorIds returns all non-IAB consents, while an empty set returns none. gdprApplies
     * comes from the stored flag written by setCmpInfoPreferences, not from a fresh check.
     */
    fun getNonIABData(vendorIds: Set<Int>? = null): NonIABData = NonIABData(
        gdprApplies = storage.getIntPreference(SharedStorageKeys.GDPR_APPLIES) == 1,
        overwriteVendorLI = false,
        overwriteVendorConsent = false,
        nonIabConsents = storage.getStringPreference(SharedStorageKeys.NON_IAB_CONSENT_ENCODED),
        nonIabVendorConsents = tcModel.nonIabVendorConsents.map.let { consents ->
            if (vendorIds != null) consents.filterKeys { it in vendorIds } else consents
        }
    )
}
