/*
 * Backs the CCPA privacy screen. It exposes the screen texts and the delete-data, access-data and
 * privacy-policy links from an optional portal config, and reads the stored US privacy string to
 * tell whether the opt-out flag is set. On a user choice it writes a new string to SharedStorage,
 * passes it to the callback and logs it through Tracking. Every getter reads its source again on
 * each call, so its values follow later changes to storage.
 */
package com.inmobi.choice.presentation.ccpa

import androidx.lifecycle.ViewModel

import com.inmobi.choice.ChoiceCmpCallback
import com.inmobi.choice.core.model.portalconfig.PortalConfig
import com.inmobi.choice.core.model.portalconfig.PrivacyAcceptance
import com.inmobi.choice.core.model.tracking.Regulation
import com.inmobi.choice.core.model.tracking.Tracking
import com.inmobi.choice.data.model.CCPAScreen
import com.inmobi.choice.data.storage.SharedStorage
import com.inmobi.choice.data.storage.SharedStorageKeys

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class CCPAPrivacyViewModel(
    private val sharedStorage: SharedStorage,
    private val callback: ChoiceCmpCallback?,
    private val screenTexts: CCPAScreen,
    private val portalConfig: PortalConfig?,
    private val tracking: Tracking
) : ViewModel() {
    val title: String?
        get() = screenTexts.title

    /**
     * Only the first body paragraph is shown; an empty list gives an empty string.
     */
    val body: String
        get() =
            if (screenTexts.body.isNotEmpty()) {
                screenTexts.body.first()
            } else {
                ""
            }

    /**
     * True only when the character at index 2 of the stored privacy string equals the YES value of
     * PrivacyAcceptance.
     */
    fun hasBeenConsentGiven(): Boolean =
        optedOutValue == PrivacyAcceptance.YES.value

    /**
     * Links are shown unless suppressCcpaLinks is exactly true, so a missing config or a missing
     * flag leaves them visible.
     */
    fun getCCPAContainerLinksVisibility(): Boolean =
        !(portalConfig?.coreConfig?.suppressCcpaLinks == true)

    val deleteDataLinkText: String
        get() = portalConfig?.premiumUiLabels?.uspDeleteDataLinkText.orEmpty()

    val accessDataLinkText: String
        get() = portalConfig?.premiumUiLabels?.uspAccessDataLinkText.orEmpty()

    val privacyPolicyLinkText: String
        get() = portalConfig?.premiumUiLabels?.uspPrivacyPolicyLinkText.orEmpty()

    /**
     * A link is shown only when both its label and its URL are non-empty; for example, a label
     * with a null URL stays hidden.
     */
    val deleteDataLinkVisibility: Boolean
        get() = deleteDataLinkText.isNotEmpty() && portalConfig?.coreConfig?.uspDeleteDataLink.isNullOrEmpty().not()

    val accessDataLinkVisibility: Boolean
        get() = accessDataLinkText.isNotEmpty() && portalConfig?.coreConfig?.uspAccessDataLink.isNullOrEmpty().not()

    val privacyPolicyLinkVisibility: Boolean
        get() = privacyPolicyLinkText.isNotEmpty() && portalConfig?.coreConfig?.uspPrivacyPolicyLink.isNullOrEmpty().not()

    val deleteDataLink: String
        get() = portalConfig?.coreConfig?.uspDeleteDataLink.orEmpty()

    val accessDataLink: String
        get() = portalConfig?.coreConfig?.uspAccessDataLink.orEmpty()

    val privacyPolicyLink: String
        get() = portalConfig?.coreConfig?.uspPrivacyPolicyLink.orEmpty()

    val backLabel: String?
        get() = screenTexts.backLabel

    /**
     * Picks the single character at index 2 (the range 2 until 3); an empty stored string yields
     * an empty value instead of a substring.
     */
    private val optedOutValue
        get() = sharedStorage.getStringPreference(SharedStorageKeys.PRIVACY_STRING).let { privacyString ->
            if (privacyString.isNotEmpty()) {
                privacyString.substring(OPTED_OUT_START until OPTED_OUT_END)
            } else {
                ""
            }
        }

    /**
     * The write must come first, since both the callback and the log read the string back from
     * storage rather than building it here.
     */
    fun setIABUSPrivacyString(chxConsent: Boolean) {
        sharedStorage.setUSPrivacyPreference(
            optOutSale = PrivacyAcceptance.fromValue(chxConsent),
            lspaCovered = PrivacyAcceptance.fromValue(portalConfig?.coreConfig?.uspLspact)
        )
        callback?.onCCPAConsentGiven(usPrivacyString = sharedStorage.getStringPreference(SharedStorageKeys.PRIVACY_STRING))
        // The log is sent on the IO dispatcher in GlobalScope, so it is not cancelled when this
        // ViewModel is cleared, and the string is read again from storage when the coroutine runs.
        GlobalScope.launch(Dispatchers.IO) {
            tracking.sendDoneLog(
                chxConsent,
                null,
                null,
                sharedStorage.getStringPreference(SharedStorageKeys.PRIVACY_STRING),
                Regulation.CCPA
            )
        }
    }

    companion object {
        private const val OPTED_OUT_START = 2
        private const val OPTED_OUT_END = 3
    }
}
