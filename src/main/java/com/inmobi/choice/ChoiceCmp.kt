/*
 * Starts the SDK and exposes its host-facing calls. startChoice builds the view model through
 * ServiceLocator. Then, on one IO coroutine, it loads each remote document in sequence, stores
 * default consent and CMP info, marks the model started and tells the host. The query calls read
 * the view model that ServiceLocator keeps, so they return null until startChoice has run. The
 * CCPA screen needs the storage and tracking that the start sets up.
 */
package com.inmobi.choice

import android.app.Application

import androidx.fragment.app.FragmentActivity

import com.inmobi.choice.di.ServiceLocator
import com.inmobi.choice.model.ChoiceFonts
import com.inmobi.choice.presentation.ccpa.CCPAPrivacyFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** The SDK's start, called by the host app. */
object ChoiceCmp {
    /** Loads everything off the main thread, then calls [ChoiceCmpCallback.onCmpLoaded]. Runs once. */
    @Synchronized
    fun startChoice(app: Application, callback: ChoiceCmpCallback?, fonts: ChoiceFonts? = null) {
        // A view model that is already present means an earlier call got here, so later calls
        // return without loading or calling back. @Synchronized keeps two concurrent calls from
        // both passing this check.
        if (ServiceLocator.viewModel != null) return
        val viewModel = ServiceLocator.createViewModel(app, callback, fonts)
        GlobalScope.launch(Dispatchers.IO) {
            with(viewModel) {
                updatePortalConfig(getPortalConfig())
                updateGeoIp(loadGeoIP())
                updateTcModel(getGvl())
                updateCmpList(getCmpList())
                updateGoogleVendorList(loadGooglePartners())
                ServiceLocator.styleSheet = loadChoiceStyleSheet()
                ServiceLocator.translations = loadTranslationsText()
                setDefaultConsentValues()
                // The show decision is taken before this run writes its CMP info preferences. If
                // any step above throws, neither it nor the callback is reached.
                val shouldShowCmp = shouldShowCmp()
                setCmpInfoPreferences()
                setDefaultCCPAPreference()
                isStarted = true
                callback?.onCmpLoaded(shouldShowCmp)
            }
        }
    }

    /** Null before the start. */
    fun getNonIABData(vendorIds: Set<Int>? = null) = ServiceLocator.viewModel?.getNonIABData(vendorIds)

    fun getChoiceConfig() = ServiceLocator.viewModel?.getChoiceConfig()

    /**
     * Needs startChoice to have run first, because the fragment's view model reads
     * ServiceLocator.storage and tracking, and only createViewModel assigns them.
     */
    fun showCCPAScreen(activity: FragmentActivity) =
        CCPAPrivacyFragment().show(activity.supportFragmentManager, CCPAPrivacyFragment::class.java.simpleName)
}
