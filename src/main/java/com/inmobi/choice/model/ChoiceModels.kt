package com.inmobi.choice.model

import android.graphics.Typeface

import com.google.gson.Gson

enum class ChoiceError { GEO_IP_UNEXPECTED_ERROR }

/** The portal configuration, as the stored JSON gives it; empty before the first start. */
class ChoiceConfig internal constructor(json: String) {
    /**
     * Gson returns null for an empty string, so orEmpty gives an empty map; JSON numbers come back
     * as Double.
     */
    val values: Map<String, Any?> = Gson().fromJson<Map<String, Any?>>(json, Map::class.java).orEmpty()
}

/**
 * nonIabVendorConsents holds only the ids asked for, or all of them when none were given.
 */
data class NonIABData(
    val gdprApplies: Boolean,
    val overwriteVendorLI: Boolean,
    val overwriteVendorConsent: Boolean,
    val nonIabConsents: String,
    val nonIabVendorConsents: Map<Int, Boolean>
)

/** The host's fonts for the consent screens. */
class ChoiceFonts(val bold: Typeface? = null, val regular: Typeface? = null)
