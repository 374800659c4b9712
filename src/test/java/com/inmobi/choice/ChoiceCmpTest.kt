/*
 * Robolectric tests of the SDK start and the view model's rules. Most create a TestHost and check
 * what the start loaded, stored or decided. The rest build a bare view model with newViewModel and
 * feed it configs, geo data and vendor lists directly. These pin the whitelist and blacklist
 * rules, when the CMP shows, when GDPR applies and which CCPA default is stored.
 */
package com.inmobi.choice

import android.graphics.Color
import android.preference.PreferenceManager

import com.inmobi.choice.core.model.GoogleVendor
import com.inmobi.choice.core.model.GoogleVendorList
import com.inmobi.choice.core.model.IabApprovedCmpList
import com.inmobi.choice.core.model.geo.GeoIP
import com.inmobi.choice.core.model.gvl.GVL
import com.inmobi.choice.core.model.gvl.Vendor
import com.inmobi.choice.core.model.portalconfig.CoreConfig
import com.inmobi.choice.core.model.portalconfig.PortalConfig
import com.inmobi.choice.core.model.portalconfig.PremiumProperties
import com.inmobi.choice.data.storage.SharedStorageKeys.ADDTL_CONSENT
import com.inmobi.choice.data.storage.SharedStorageKeys.NON_IAB_VENDOR_CONSENTS
import com.inmobi.choice.data.storage.SharedStorageKeys.NON_IAB_VENDOR_LEG_INTERESTS
import com.inmobi.choice.data.storage.SharedStorageKeys.OPTION_HASH
import com.inmobi.choice.data.storage.SharedStorageKeys.PORTAL_CONFIG
import com.inmobi.choice.data.storage.SharedStorageKeys.PRIVACY_STRING
import com.inmobi.choice.data.storage.SharedStorageKeys.TC_STRING
import com.inmobi.choice.data.storage.SharedStorageKeys.TRANSLATIONS_TEXT
import com.inmobi.choice.data.storage.SharedStorageKeys.VENDOR_LIST_LAST_UPDATED
import com.inmobi.choice.data.storage.SharedStorageKeys.VENDOR_LIST_VERSION
import com.inmobi.choice.di.ServiceLocator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChoiceCmpTest {
    /**
     * These getters re-read ServiceLocator on every use, so they follow whichever view model and
     * storage the latest start or newViewModel created.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * !! fails the test if nothing has created a view model.
     */
    private val viewModel get() = ServiceLocator.viewModel!!
    private val storage get() = ServiceLocator.storage

    /**
     * Builds a view model with empty defaults and no host callback, without loading anything.
     * Tests then call its update methods themselves.
     */
    private fun newViewModel() = ServiceLocator.createViewModel(app, null, null)

    @Test
    fun startLoadsOnceAndTellsTheHost() {
        val host = TestHost()
        val started = viewModel
        // A second start must return early, leaving the same view model, already started, with no
        // new load.
        ChoiceCmp.startChoice(app, host)
        assertSame(started, viewModel)
        assertTrue(started.isStarted)
        // Expects the host to have recorded true as the show decision.
        assertEquals(true, host.shouldShowCmp)
    }

    @Test
    fun portalConfigIsStoredAndApplied() {
        TestHost()
        // The preference holds the served JSON exactly, spacing included, because the repository
        // stores the raw text before parsing.
        assertTrue(storage.getStringPreference(PORTAL_CONFIG).contains("\"gvlVersion\": 2"))
        assertEquals(2, viewModel.portalConfig.coreConfig.gvlVersion)
        // Expects the portal's consent restriction ids to reach the TC model's publisher
        // restrictions.
        assertEquals(listOf(3), viewModel.tcModel.publisherRestrictions.consentRestrictionIds)
    }

    @Test
    fun geoIpGvlAndCmpListAreApplied() {
        TestHost()
        assertEquals(listOf("US", "CA"), viewModel.geoIP!!.run { listOf(country, region) })
        assertEquals(2, viewModel.tcModel.gvl!!.vendorListVersion)
        assertEquals("US", viewModel.tcModel.publisherCountryCode)
        // Setting the last policy version to 2 and storing a TC string is enough for shouldShowCmp
        // to give false here.
        viewModel.lastPolicyVersion = 2
        storage.setStringPreference(TC_STRING, "stored")
        assertFalse(viewModel.shouldShowCmp())
    }

    @Test
    fun googlePartnersAndVendorFiltersAreApplied() {
        TestHost()
        // Expects partners 1 and 3 to get unset consent entries.
        assertEquals(mapOf(1 to false, 3 to false), viewModel.tcModel.googleVendorConsents.map)
        // Expects the vendors that remain after filtering, and vendor 2's consent purposes.
        assertEquals(setOf("1", "2", "3", "5"), viewModel.tcModel.gvl!!.vendors.keys)
        assertEquals(setOf(1, 3), viewModel.tcModel.gvl!!.vendors["2"]!!.purposes)
    }

    @Test
    fun styleSheetAndTranslationsAreLoaded() {
        TestHost()
        assertEquals(Color.parseColor("#1565C0"), ServiceLocator.getChoiceStyleSheet()!!.tabBackgroundColor)
        assertEquals("Your privacy choices", ServiceLocator.translations.ccpaScreen.title)
        assertTrue(storage.getStringPreference(TRANSLATIONS_TEXT).contains("ccpaScreen"))
    }

    @Test
    fun storedStringsOverrideTheDefaults() {
        // ADDTL_CONSENT "1~3" decodes to id 3, so partner 3 ends up consented and partner 1 stays
        // unset. The non-IAB strings are bit strings read from id 1.
        TestHost(TC_STRING to tcString(tcBitField), ADDTL_CONSENT to "1~3", NON_IAB_VENDOR_CONSENTS to "1",
            NON_IAB_VENDOR_LEG_INTERESTS to "01")
        with(viewModel.tcModel) {
            assertEquals(mapOf(1 to true, 2 to false, 3 to true), vendorConsents.map)
            assertEquals(mapOf(2 to false, 3 to true), vendorLegitimateInterests.map)
            assertEquals(mapOf(1 to true, 2 to true, 3 to false), purposeConsents.map)
            assertEquals(mapOf(3 to true, 4 to false), purposeLegitimateInterests.map)
            assertEquals(mapOf(1 to false, 3 to true), googleVendorConsents.map)
            // "1" sets id 1.
            assertEquals(mapOf(1 to true), nonIabVendorConsents.map)
            // "01" holds id 1 unset and id 2 set, and only the set id 2 is expected in the model.
            assertEquals(mapOf(2 to true), nonIabVendorLegitimateInterests.map)
        }
    }

    @Test
    fun cmpDecisionAndInfoAreStoredUnderIabKeys() {
        // Expects the first start to ask for the CMP.
        assertEquals(true, TestHost().shouldShowCmp)
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        // -1 as the default tells a missing key apart from a stored 0. The ints are gdprApplies,
        // the CMP id and version, and the policy version, with 10 matching ServiceLocator's
        // CMP_ID.
        assertEquals(listOf(1, 10, 1, 2), listOf("gdprApplies", "CmpSdkID", "CmpSdkVersion", "PolicyVersion").map {
            preferences.getInt("IABTCF_$it", -1)
        })
        assertEquals("US", preferences.getString("IABTCF_PublisherCC", ""))
        // Expects OPTION_HASH to be written during the start.
        assertTrue(storage.getStringPreference(OPTION_HASH).isNotEmpty())
    }

    @Test
    fun ccpaDefaultIsStoredForTheJurisdiction() {
        TestHost()
        // Stored under the IAB key: version 1, notice Y, no opt-out of sale, LSPA N.
        assertEquals("1YNN", PreferenceManager.getDefaultSharedPreferences(app).getString("IABUSPrivacy_String", ""))
    }

    @Test
    fun publisherQueriesAnswerFromTheStart() {
        TestHost()
        // Changes made to the model after the start show up in the next query.
        viewModel.tcModel.nonIabVendorConsents.set(2)
        // Null ids give every vendor the model holds. A set narrows the map to those ids, and an
        // empty set gives an empty map rather than all of them.
        assertEquals(mapOf(1 to false, 2 to true), ChoiceCmp.getNonIABData()!!.nonIabVendorConsents)
        assertEquals(mapOf(2 to true), ChoiceCmp.getNonIABData(setOf(2))!!.nonIabVendorConsents)
        assertEquals(emptyMap<Int, Boolean>(), ChoiceCmp.getNonIABData(emptySet())!!.nonIabVendorConsents)
        assertTrue(ChoiceCmp.getNonIABData()!!.gdprApplies)
        // Gson reads untyped JSON numbers as Double, so gvlVersion 2 comes back as 2.0.
        assertEquals(2.0, (ChoiceCmp.getChoiceConfig()!!.values["coreConfig"] as Map<*, *>)["gvlVersion"])
    }

    @Test
    fun googleWhitelistKeepsNoneAllOrTheListedIds() {
        val viewModel = newViewModel()
        // Each call applies the whitelist first, then passes a fresh list of partners 1 to 3.
        fun kept(vararg whitelist: Int): Set<String> {
            viewModel.updatePortalConfig(PortalConfig(PremiumProperties(googleWhitelist = whitelist.toList())))
            viewModel.updateGoogleVendorList(GoogleVendorList((1..3).associate { "$it" to GoogleVendor(it) }.toMutableMap()))
            return viewModel.googleVendorList.googleVendorsInfoList.keys
        }
        // -1 keeps no partners, 1 and 2 keep all three, and 3 and 2 keep only 2 and 3.
        assertEquals(emptySet<String>(), kept(-1))
        assertEquals(setOf("1", "2", "3"), kept(1, 2))
        assertEquals(setOf("2", "3"), kept(3, 2))
    }

    @Test
    fun vendorWhitelistAppliesOnlyWithoutBlacklistAndFlexiblePurposeInBothListsEndsAsLegInt() {
        val viewModel = newViewModel()
        fun vendors(blacklist: List<Int>, whitelist: List<Int>): Set<String> {
            // Vendor 2 has purpose 3 both as a consent purpose and as a flexible purpose. The
            // portal restricts purpose 3 for both consent and legitimate interest.
            val flexible = Vendor(2, mutableSetOf(3), flexiblePurposes = setOf(3))
            // Rebuilt on each call, because the filters change the vendors map and the vendor's
            // purpose sets in place.
            viewModel.updateTcModel(GVL(mutableMapOf("1" to Vendor(1), "2" to flexible)))
            viewModel.updatePortalConfig(
                PortalConfig(
                    PremiumProperties(vendorBlacklist = blacklist, vendorWhitelist = whitelist),
                    CoreConfig(publisherConsentRestrictionIds = listOf(3), publisherLIRestrictionIds = listOf(3))
                )
            )
            viewModel.updateGoogleVendorList(GoogleVendorList())
            return viewModel.tcModel.gvl!!.vendors.keys
        }
        // The blacklist wins: with both lists naming vendor 1, vendor 1 is dropped and the
        // whitelist is ignored.
        assertEquals(setOf("2"), vendors(listOf(1), listOf(1)))
        // Without a blacklist, the whitelist keeps only vendor 1.
        assertEquals(setOf("1"), vendors(emptyList(), listOf(1)))
        // With no lists both vendors stay, so vendor 2 can be inspected.
        vendors(emptyList(), emptyList())
        val flexible = viewModel.tcModel.gvl!!.vendors["2"]!!
        // Purpose 3, restricted for both consent and legitimate interest, ends in legIntPurposes
        // and leaves purposes.
        assertEquals(setOf(3), flexible.legIntPurposes)
        assertEquals(emptySet<Int>(), flexible.purposes)
    }

    @Test
    fun cmpIsShownOnAnyTriggerOnlyWhenStoredAndGdprApplies() {
        TestHost()
        // Restores a state in which the CMP is not due: policy version 2, CMP id 10 in the
        // approved list, a stored TC string and freshly written CMP info. It then applies one
        // change and asks again.
        fun shows(change: () -> Unit): Boolean {
            viewModel.lastPolicyVersion = 2
            viewModel.updateCmpList(IabApprovedCmpList(mapOf("10" to "")))
            storage.setStringPreference(TC_STRING, "stored")
            viewModel.setCmpInfoPreferences()
            change()
            return viewModel.shouldShowCmp()
        }
        // The baseline alone doesn't show the CMP.
        assertFalse(shows {})
        // An approved list without id 10 shows it.
        assertTrue(shows { viewModel.updateCmpList(IabApprovedCmpList()) })
        // Resetting the vendor list's last update time to 0 and its stored version to 1 shows it.
        assertTrue(shows {
            storage.setLongPreference(VENDOR_LIST_LAST_UPDATED, 0)
            storage.setIntPreference(VENDOR_LIST_VERSION, 1)
        })
        // A cleared option hash shows it.
        assertTrue(shows { storage.setStringPreference(OPTION_HASH, "") })
        // A last policy version of 1 instead of 2 shows it.
        assertTrue(shows { viewModel.lastPolicyVersion = 1 })
        // A missing TC string shows it.
        assertTrue(shows { storage.setStringPreference(TC_STRING, "") })
        // Clearing the stored translations as well keeps the CMP hidden, even with no TC string.
        assertFalse(shows { storage.setStringPreference(TC_STRING, ""); storage.setStringPreference(TRANSLATIONS_TEXT, "") })
    }

    @Test
    fun gdprAppliesAlwaysOrInEuOnly() {
        val viewModel = newViewModel()
        // Each case sets only displayUi and the geo country on the fresh model.
        fun applies(displayUi: String, country: String): Boolean {
            viewModel.updatePortalConfig(PortalConfig(coreConfig = CoreConfig(displayUi = displayUi)))
            viewModel.updateGeoIp(GeoIP(country))
            return viewModel.gdprApplies()
        }
        // "always" applies for the US. "inEU" applies for a lower-case EU code but not for the US.
        // "never" doesn't apply even for Germany.
        assertEquals(
            listOf(true, true, false, false),
            listOf(applies("always", "US"), applies("inEU", "de"), applies("inEU", "US"), applies("never", "DE"))
        )
    }

    @Test
    fun ccpaDefaultMatchesCountryOrRegionLogsShortGeoAndKeepsAStoredString() {
        val viewModel = newViewModel()
        // USP mode for jurisdiction CA with LSPA Y, so a stored default ends in Y.
        viewModel.updatePortalConfig(
            PortalConfig(coreConfig = CoreConfig(privacyMode = listOf("USP"), uspJurisdiction = listOf("CA"), uspLspact = "Y"))
        )
        // Seeds the stored string, applies the geo data and returns what setDefaultCCPAPreference
        // left stored.
        fun default(country: String, region: String, stored: String = ""): String {
            storage.setStringPreference(PRIVACY_STRING, stored)
            viewModel.updateGeoIp(GeoIP(country, region))
            viewModel.setDefaultCCPAPreference()
            return storage.getStringPreference(PRIVACY_STRING)
        }
        // Country "ca", in any case, and region "California" both get "1YNY", while a non-matching
        // geo stores nothing.
        assertEquals(listOf("1YNY", "1YNY", ""), listOf(default("ca", "ON"), default("US", "California"), default("DE", "BY")))
        // A one-letter country also stores nothing and logs the geo error.
        assertEquals("", default("U", "CA"))
        // Exactly one geo error is logged across these calls, from the one-letter case.
        assertEquals(listOf("GEO_IP_UNEXPECTED_ERROR"), ShadowLog.getLogsForTag("ChoiceCmp").map { it.msg })
        // An existing stored string stays unchanged, even where a default would apply.
        assertEquals("1YYN", default("CA", "CA", "1YYN"))
    }
}
