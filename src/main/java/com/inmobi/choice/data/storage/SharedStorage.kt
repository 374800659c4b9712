/*
 * Wraps the app's default SharedPreferences with typed getters and setters addressed by
 * SharedStorageKeys, and builds the US Privacy string. Each setter writes with apply(), so a value
 * is readable at once while the disk write finishes in the background.
 */
package com.inmobi.choice.data.storage

import android.content.Context
import android.preference.PreferenceManager

import com.inmobi.choice.core.model.portalconfig.PrivacyAcceptance

internal class SharedStorage(context: Context) {
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * A missing key reads as an empty string.
     */
    fun getStringPreference(key: SharedStorageKeys): String = preferences.getString(key.value, "").orEmpty()

    fun setStringPreference(key: SharedStorageKeys, value: String) = preferences.edit().putString(key.value, value).apply()

    /**
     * Missing int and long keys read as 0, so a stored 0 can't be told apart from an unset key
     * through these getters.
     */
    fun getIntPreference(key: SharedStorageKeys) = preferences.getInt(key.value, 0)

    fun setIntPreference(key: SharedStorageKeys, value: Int) = preferences.edit().putInt(key.value, value).apply()

    fun getLongPreference(key: SharedStorageKeys) = preferences.getLong(key.value, 0)

    fun setLongPreference(key: SharedStorageKeys, value: Long) = preferences.edit().putLong(key.value, value).apply()

    fun setBooleanPreference(key: SharedStorageKeys, value: Boolean) = preferences.edit().putBoolean(key.value, value).apply()

    /** The US Privacy string: version 1, notice given, opt-out of sale, LSPA covered. */
    fun setUSPrivacyPreference(optOutSale: PrivacyAcceptance, lspaCovered: PrivacyAcceptance) =
        setStringPreference(SharedStorageKeys.PRIVACY_STRING, "1" + PrivacyAcceptance.YES.value + optOutSale.value + lspaCovered.value)
}

/** Stored under the IAB specs' names where they define one, else under the key's own name. */
internal enum class SharedStorageKeys(private val iabName: String? = null) {
    /**
     * Keys from here to PRIVACY_STRING are written under fixed IABTCF_ and IABUSPrivacy_ names.
     */
    TC_STRING("IABTCF_TCString"),
    ADDTL_CONSENT("IABTCF_AddtlConsent"),
    CMP_SDK_ID("IABTCF_CmpSdkID"),
    CMP_SDK_VERSION("IABTCF_CmpSdkVersion"),
    POLICY_VERSION("IABTCF_PolicyVersion"),
    /**
     * Shares its stored name with POLICY_VERSION, so both keys read and write one preference.
     */
    TCF_POLICY_VERSION("IABTCF_PolicyVersion"),
    GDPR_APPLIES("IABTCF_gdprApplies"),
    PUBLISHER_CC("IABTCF_PublisherCC"),
    PURPOSE_ONE_TREATMENT("IABTCF_PurposeOneTreatment"),
    USE_NON_STANDARD_STACKS("IABTCF_UseNonStandardStacks"),
    PRIVACY_STRING("IABUSPrivacy_String"),
    /**
     * Keys from here on have no IAB name and are stored under the constant's own name, for example
     * "VENDOR_LIST_VERSION".
     */
    VENDOR_LIST_VERSION,
    VENDOR_LIST_LAST_UPDATED,
    GOOGLE_ENABLED,
    PORTAL_CHOICE_LANG,
    PORTAL_CONFIG,
    TRANSLATIONS_TEXT,
    NON_IAB_VENDOR_CONSENT_HASH,
    PORTAL_CONFIG_HASH,
    OPTION_HASH,
    PORTAL_NON_HASH,
    NON_IAB_VENDOR_CONSENTS,
    NON_IAB_VENDOR_LEG_INTERESTS,
    NON_IAB_CONSENT_ENCODED;

    /**
     * Resolves to the IAB name when one was given, else to name.
     */
    val value: String
        get() = iabName ?: name
}
