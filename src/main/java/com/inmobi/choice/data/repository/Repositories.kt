/*
 * Fetches each JSON document the SDK needs with a blocking read of serverUrl plus a fixed path,
 * and parses it with Gson into the model type. Each subclass fixes one path and type. Those built
 * with storage also keep the raw JSON under a preference key. Since the reads block, callers run
 * them off the main thread, as startChoice does on its IO coroutine.
 */
package com.inmobi.choice.data.repository

import android.graphics.Color

import com.google.gson.Gson
import com.inmobi.choice.core.model.GoogleVendorList
import com.inmobi.choice.core.model.IabApprovedCmpList
import com.inmobi.choice.core.model.geo.GeoIP
import com.inmobi.choice.core.model.gvl.GVL
import com.inmobi.choice.core.model.portalconfig.PortalConfig
import com.inmobi.choice.data.model.ChoiceStyleSheet
import com.inmobi.choice.data.model.TranslationsText
import com.inmobi.choice.data.storage.SharedStorage
import com.inmobi.choice.data.storage.SharedStorageKeys

import java.net.URL

/** Fetches the SDK's JSON documents from the server. */
internal open class Repository(private val serverUrl: String, private val storage: SharedStorage? = null) {
    /** With a key, the raw JSON is also stored under it. */
    protected fun <T> get(path: String, type: Class<T>, key: SharedStorageKeys? = null): T =
        URL(serverUrl + path).readText().let { json ->
            key?.let { storage?.setStringPreference(it, json) }
            // The raw text is stored before parsing, so the preference holds the server's exact
            // JSON, spacing included.
            Gson().fromJson(json, type)
        }
}

internal class GvlRepository(serverUrl: String) : Repository(serverUrl) {
    /**
     * The requested version becomes the file name, so version 2 fetches gvl/2.json.
     */
    fun getGvl(version: Int) = get("gvl/$version.json", GVL::class.java)
}

internal class CmpRepository(serverUrl: String) : Repository(serverUrl) {
    fun getCmpList() = get("cmp-list.json", IabApprovedCmpList::class.java)
}

internal class GeoIPRepository(serverUrl: String) : Repository(serverUrl) {
    fun getGeoIP() = get("geo-ip", GeoIP::class.java)
}

internal class GoogleVendorsRepository(serverUrl: String) : Repository(serverUrl) {
    fun getGoogleVendorList() = get("google-partners.json", GoogleVendorList::class.java)
}

internal class PortalConfigRepository(serverUrl: String, storage: SharedStorage) : Repository(serverUrl, storage) {
    fun getPortalConfig() = get("portal-config.json", PortalConfig::class.java, SharedStorageKeys.PORTAL_CONFIG)
}

internal class TranslationsTextRepository(serverUrl: String, storage: SharedStorage) : Repository(serverUrl, storage) {
    /**
     * Starts as an empty PortalConfig. setPortalConfig has to be called before getTextTranslations
     * so the path carries the configured lang_.
     */
    private var portalConfig = PortalConfig()

    fun setPortalConfig(config: PortalConfig) {
        portalConfig = config
    }

    /**
     * With lang_ "en" the path is translations/en.json, and the raw text is kept under
     * TRANSLATIONS_TEXT.
     */
    fun getTextTranslations() =
        get("translations/${portalConfig.coreConfig.lang_}.json", TranslationsText::class.java, SharedStorageKeys.TRANSLATIONS_TEXT)
}

internal class ChoiceStyleSheetRepository(serverUrl: String) : Repository(serverUrl) {
    /** Colours arrive as "#RRGGBB". */
    fun getStyleSheet(): ChoiceStyleSheet {
        // Gson gives an untyped map of the stylesheet's fields.
        val colors = get("stylesheet.json", Map::class.java)
        // A missing key gives null. A value that isn't a String fails the cast, and
        // Color.parseColor throws on text it can't parse.
        fun color(name: String) = (colors[name] as String?)?.let(Color::parseColor)
        return ChoiceStyleSheet(
            color("tabBackgroundColor"), color("tabTextColor"),
            color("searchBarBackgroundColor"), color("searchBarForegroundColor")
        )
    }
}
