/*
 * Runs the example host under Robolectric: the activity starts the SDK against StubServer and the
 * test waits for onCmpLoaded. It then prints the stored IABTCF values and non-IAB data, opens the
 * CCPA screen, clicks its opt-out box and prints the US Privacy string on either side of the
 * click, then gives the done log time to reach the server.
 */
package com.inmobi.choice

import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.inmobi.choice.di.ServiceLocator
import com.inmobi.choice.stubs.StubServer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The example host app against the stand-in server: `mvn -q test -Dtest=ExampleHostRun`. */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRun {
    class HostActivity : AppCompatActivity(), ChoiceCmpCallback {
        /**
         * Released once by onCmpLoaded, so the test can wait for SDK setup.
         */
        val loaded = CountDownLatch(1)

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            ChoiceCmp.startChoice(application, this)
        }

        override fun onCmpLoaded(shouldShowCmp: Boolean) {
            println("Host: SDK ready, consent UI due: $shouldShowCmp")
            loaded.countDown()
        }

        override fun onCCPAConsentGiven(usPrivacyString: String) = println("Host: CCPA choice given: $usPrivacyString")
    }

    @Test
    fun run() {
        // Set before the activity is built, because its onCreate starts the SDK.
        System.setProperty(ServiceLocator.SERVER_URL, StubServer.url)
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        host.loaded.await(10, TimeUnit.SECONDS)
        val preferences = PreferenceManager.getDefaultSharedPreferences(host)
        println("Stored IABTCF values: " + preferences.all.filterKeys { it.startsWith("IABTCF_") }.toSortedMap())
        println("Non-IAB data: " + ChoiceCmp.getNonIABData())
        ChoiceCmp.showCCPAScreen(host)
        // Runs the pending work on the main looper so the dialog fragment from showCCPAScreen is
        // attached; single() below needs exactly one fragment.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = (host.supportFragmentManager.fragments.single() as DialogFragment).requireView()
        println("CCPA screen: " + screen.findViewById<TextView>(R.id.toolbar_title).text)
        println("Stored US Privacy string before the opt-out: " + preferences.getString("IABUSPrivacy_String", ""))
        screen.findViewById<CheckBox>(R.id.ccpa_opt_out).performClick()
        println("Stored US Privacy string after the opt-out: " + preferences.getString("IABUSPrivacy_String", ""))
        // Polls every 50 ms, up to about 5 seconds, while no done log has arrived.
        repeat(100) { if (StubServer.doneLogs.isEmpty()) Thread.sleep(50) }
    }
}
