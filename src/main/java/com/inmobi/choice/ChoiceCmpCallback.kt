package com.inmobi.choice

/** Implemented by the host app and handed in at the start. */
interface ChoiceCmpCallback {
    /** The start has loaded everything (called on a background thread); tells whether the consent UI is due. */
    fun onCmpLoaded(shouldShowCmp: Boolean)

    /**
     * Gets the new US Privacy string, e.g. "1YYN" after the user opts out of sale.
     */
    fun onCCPAConsentGiven(usPrivacyString: String)
}
