/*
 * Posts the user's final choice as a JSON object to serverUrl plus "log". The call blocks until
 * the reply arrives, so on Android it has to run off the main thread.
 */
package com.inmobi.choice.core.model.tracking

import com.google.gson.Gson

import java.net.HttpURLConnection
import java.net.URL

internal enum class Regulation { CCPA }

internal class Tracking(private val serverUrl: String) {
    /** Posts the user's choice to the server's done log. */
    fun sendDoneLog(
        consent: Boolean?,
        tcString: String?,
        acString: String?,
        usPrivacyString: String?,
        regulation: Regulation
    ) {
        // Regulation goes through Gson as its enum name, so the body carries "CCPA".
        val log = mapOf(
            "consent" to consent, "tcString" to tcString, "acString" to acString,
            "usPrivacyString" to usPrivacyString, "regulation" to regulation
        )
        (URL(serverUrl + "log").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            // Writing the body opens the connection, and use closes the stream even if the write
            // throws.
            outputStream.use { it.write(Gson().toJson(log).toByteArray()) }
            // Reading responseCode makes the request finish and waits for the reply; its value is
            // not checked.
            responseCode
            disconnect()
        }
    }
}
