/*
 * Models the portal configuration parsed by Gson: core settings, premium vendor lists, non-IAB
 * vendors and UI labels. Every field has a default, so a missing section gives empty values. The
 * enums map config strings and booleans to the values the SDK stores or compares.
 */
package com.inmobi.choice.core.model.portalconfig

internal class PortalConfig(
    var premiumProperties: PremiumProperties = PremiumProperties(),
    var coreConfig: CoreConfig = CoreConfig(),
    var nonIabVendorsInfo: NonIabVendorsInfo = NonIabVendorsInfo(),
    var coreUiLabels: CoreUiLabels = CoreUiLabels(),
    var premiumUiLabels: PremiumUiLabels = PremiumUiLabels()
)

/**
 * lang_ names the translations file to fetch. Per CCPAPrivacyScreenTest, suppressCcpaLinks hides
 * the CCPA link area only when true, and null acts like false.
 */
internal class CoreConfig(
    val gvlVersion: Int = 0,
    val googleEnabled: Boolean = false,
    val lang_: String = "",
    val displayUi: String = "",
    val publisherCountryCode: String = "",
    val vendorListUpdateFreq: Int = 0,
    val vendorPurposeIds: List<Int> = emptyList(),
    val vendorPurposeLegitimateInterestIds: List<Int> = emptyList(),
    val vendorSpecialFeaturesIds: List<Int> = emptyList(),
    val publisherConsentRestrictionIds: List<Int> = emptyList(),
    val publisherLIRestrictionIds: List<Int> = emptyList(),
    val stacks: List<Int> = emptyList(),
    val publisherFeaturesIds: List<Int> = emptyList(),
    val publisherSpecialFeaturesIds: List<Int> = emptyList(),
    val publisherSpecialPurposesIds: List<Int> = emptyList(),
    val publisherPurposeIds: List<Int> = emptyList(),
    val publisherPurposeLegitimateInterestIds: List<Int> = emptyList(),
    val privacyMode: List<String> = emptyList(),
    val uspJurisdiction: List<String> = emptyList(),
    val uspLspact: String? = null,
    val suppressCcpaLinks: Boolean? = null,
    val uspDeleteDataLink: String? = null,
    val uspAccessDataLink: String? = null,
    val uspPrivacyPolicyLink: String? = null
)

internal class PremiumProperties(
    val googleWhitelist: List<Int> = emptyList(),
    val vendorBlacklist: List<Int> = emptyList(),
    val vendorWhitelist: List<Int> = emptyList()
)

internal class NonIabVendorsInfo(
    val nonIabVendorList: List<NonIabVendor> = emptyList(),
    val nonIabVendorsHash: String = ""
)

internal class NonIabVendor(
    val vendorId: Int = 0,
    val nonIabPurposeConsentIds: List<Int> = emptyList(),
    val nonIabPurposeLegitimateInterestIds: List<Int> = emptyList()
)

internal class CoreUiLabels

/**
 * Label texts for the three CCPA links. A link shows only when both its label and its URL are
 * non-empty, as CCPAPrivacyScreenTest checks.
 */
internal class PremiumUiLabels(
    val uspDeleteDataLinkText: String? = null,
    val uspAccessDataLinkText: String? = null,
    val uspPrivacyPolicyLinkText: String? = null
)

/**
 * "always" applies GDPR everywhere and "inEU" only for EU countries. The tests expect any other
 * value, such as "never", not to apply it.
 */
internal enum class DisplayUI(val value: String) { ALWAYS("always"), IN_EU("inEU") }

internal enum class PrivacyMode(val value: String) { USP("USP") }

internal enum class PrivacyAcceptance(val value: String) {
    YES("Y"), NO("N");

    companion object {
        /**
         * Only the exact string "Y" gives YES; null, "y" or any other text gives NO.
         */
        fun fromValue(value: String?) = if (value == YES.value) YES else NO

        /**
         * true gives YES and false gives NO, which become 'Y' or 'N' in the US Privacy string.
         */
        fun fromValue(value: Boolean) = if (value) YES else NO
    }
}
