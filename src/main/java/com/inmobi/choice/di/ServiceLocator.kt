/*
 * Builds and holds the SDK's shared objects. createViewModel reads the server address, keeps the
 * host's callback and fonts, and creates storage and tracking. It then wires every repository to
 * that one address inside a view model, which it also keeps. The fragment and the public calls
 * read these fields directly. Fields filled during the start, such as styleSheet and translations,
 * keep their defaults until the load reaches them.
 */
package com.inmobi.choice.di

import android.app.Application

import com.inmobi.choice.ChoiceCmpCallback
import com.inmobi.choice.ChoiceCmpViewModel
import com.inmobi.choice.core.model.TCModel
import com.inmobi.choice.core.model.portalconfig.PortalConfig
import com.inmobi.choice.core.model.tracking.Tracking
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
import com.inmobi.choice.model.ChoiceFonts

internal object ServiceLocator {
    /** The system property that holds the server's address; a host app may set it before the start. */
    const val SERVER_URL = "com.inmobi.choice.serverUrl"
    private const val CMP_ID = 10
    private const val CMP_VERSION = 1

    /**
     * lateinit: reading storage or tracking before createViewModel throws
     * UninitializedPropertyAccessException.
     */
    lateinit var storage: SharedStorage
    lateinit var tracking: Tracking
    /**
     * Non-null once createViewModel has run, which is what makes startChoice return early on later
     * calls.
     */
    var viewModel: ChoiceCmpViewModel? = null
    var callback: ChoiceCmpCallback? = null
    var fonts: ChoiceFonts? = null
    var styleSheet: ChoiceStyleSheet? = null
    /**
     * An empty TranslationsText until the start replaces it.
     */
    var translations = TranslationsText()

    fun createViewModel(app: Application, callback: ChoiceCmpCallback?, fonts: ChoiceFonts?): ChoiceCmpViewModel {
        // Every repository path is appended to this, so the address must end with '/'. Without the
        // property, the local default is used.
        val url = System.getProperty(SERVER_URL, "http://localhost:8080/")
        // Each call replaces callback, fonts, storage and tracking. A fresh call, as the tests
        // make, therefore also rewires what the fragment reads.
        this.callback = callback
        this.fonts = fonts
        storage = SharedStorage(app)
        tracking = Tracking(url)
        return ChoiceCmpViewModel(
            storage, TCModel(CMP_ID, CMP_VERSION), PortalConfig(), GvlRepository(url), CmpRepository(url),
            PortalConfigRepository(url, storage), TranslationsTextRepository(url, storage), GeoIPRepository(url),
            GoogleVendorsRepository(url), ChoiceStyleSheetRepository(url)
        ).also { viewModel = it }
    }

    fun getChoiceFonts() = fonts

    fun getChoiceStyleSheet() = styleSheet
}
