/*
 * Robolectric tests of the CCPA dialog, each opening it in a fresh FragmentActivity after a
 * TestHost is created. They check the shown texts and links, and that opting out stores and
 * reports the US Privacy string and sends one done log. They also check the toolbar's colours and
 * fonts, the search bar's fallback tint in day and night modes, and which links show for each
 * config.
 */
package com.inmobi.choice

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.inmobi.choice.core.model.portalconfig.CoreConfig
import com.inmobi.choice.core.model.portalconfig.PortalConfig
import com.inmobi.choice.core.model.portalconfig.PremiumUiLabels
import com.inmobi.choice.core.model.tracking.Tracking
import com.inmobi.choice.data.model.CCPAScreen
import com.inmobi.choice.data.model.ChoiceStyleSheet
import com.inmobi.choice.data.storage.SharedStorage
import com.inmobi.choice.data.storage.SharedStorageKeys
import com.inmobi.choice.di.ServiceLocator
import com.inmobi.choice.model.ChoiceFonts
import com.inmobi.choice.presentation.ccpa.CCPAPrivacyViewModel
import com.inmobi.choice.stubs.StubServer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CCPAPrivacyScreenTest {
    /**
     * Set by openScreen so tests can inspect activities started from it.
     */
    private lateinit var activity: FragmentActivity

    private fun openScreen(): View {
        // A new activity each call, so reopening the screen starts from an empty fragment manager.
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        ChoiceCmp.showCCPAScreen(activity)
        // DialogFragment.show commits a fragment transaction that runs later. Idling the main
        // looper runs it, so the view exists.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails unless exactly one fragment was added.
        return (activity.supportFragmentManager.fragments.single() as DialogFragment).requireView()
    }

    /**
     * Gives null for a view that isn't shown, so a hidden link appears as null in the compared
     * lists.
     */
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).run { if (isShown) text.toString() else null }

    @Test
    fun screenShowsTheTextsLinksAndStoredChoice() {
        TestHost()
        val view = openScreen()
        // Title, body and back label all come from the loaded CCPA translations.
        assertEquals(
            listOf("Your privacy choices", "We sell some personal information to partners. You can opt out of that sale here.", "Done"),
            listOf(R.id.toolbar_title, R.id.ccpa_body, R.id.ccpa_back).map { text(view, it) }
        )
        assertEquals(
            listOf("Delete my data", "Access my data", "Privacy policy"),
            listOf(R.id.ccpa_delete_data_link, R.id.ccpa_access_data_link, R.id.ccpa_privacy_policy_link).map { text(view, it) }
        )
        // Expects the box to start unchecked for the string the start stored.
        assertFalse(view.findViewById<CheckBox>(R.id.ccpa_opt_out).isChecked)
        view.findViewById<View>(R.id.ccpa_access_data_link).performClick()
        // The click fires the link's ACTION_VIEW intent. Robolectric records the intent instead of
        // launching it, so its URI can be checked.
        assertEquals(Uri.parse("https://example.com/access"), shadowOf(activity).nextStartedActivity.data)
        view.findViewById<Button>(R.id.ccpa_back).performClick()
        // Dismissal also goes through a fragment transaction, so the looper is idled before the
        // test checks that the manager is empty.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun optOutIsStoredToldToTheHostAndLogged() {
        val host = TestHost()
        // Cleared first, so logs left by other tests don't break the single() check below.
        StubServer.doneLogs.clear()
        // performClick toggles the box to checked, which is the opt-out.
        openScreen().findViewById<CheckBox>(R.id.ccpa_opt_out).performClick()
        // "1YYN" reads as version 1, notice Y, opt-out of sale Y and LSPA N, the layout
        // setUSPrivacyPreference builds.
        assertEquals("1YYN", ServiceLocator.storage.getStringPreference(SharedStorageKeys.PRIVACY_STRING))
        assertEquals("1YYN", host.usPrivacyString)
        // The done log can arrive after the click returns. The test therefore polls up to 100
        // times at 50 ms each, about 5 seconds, before checking.
        repeat(100) { if (StubServer.doneLogs.isEmpty()) Thread.sleep(50) }
        // Expects exactly one log, whose JSON holds the string and the CCPA regulation.
        assertTrue(StubServer.doneLogs.single().let { it.contains("\"usPrivacyString\":\"1YYN\"") && it.contains("CCPA") })
    }

    @Test
    fun toolbarTakesTheStyleSheetColoursAndHostFonts() {
        // The bold and regular fonts get distinct typefaces, so each assertion can tell which one
        // a view received.
        TestHost(fonts = ChoiceFonts(Typeface.DEFAULT_BOLD, Typeface.MONOSPACE))
        val view = openScreen()
        val title = view.findViewById<TextView>(R.id.toolbar_title)
        val search = view.findViewById<SearchView>(R.id.toolbar_search)
        val searchText = search.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
        // Expected colours are the stylesheet's values run through Color.parseColor, the same
        // parse the repository applies.
        assertEquals(Color.parseColor("#1565C0"), (view.findViewById<View>(R.id.toolbar).background as ColorDrawable).color)
        assertEquals(Color.WHITE, title.currentTextColor)
        assertEquals(Color.WHITE, view.findViewById<ImageView>(R.id.toolbar_icon).imageTintList!!.defaultColor)
        assertEquals(Color.parseColor("#0D47A1"), search.backgroundTintList!!.defaultColor)
        assertEquals(Color.parseColor("#FFEB3B"), searchText.currentTextColor)
        // The bold font goes to the title and the regular one to the search text.
        assertSame(Typeface.DEFAULT_BOLD, title.typeface)
        assertSame(Typeface.MONOSPACE, searchText.typeface)
    }

    @Test
    fun searchBarTakesTheSystemTintWithoutStyleSheetColours() {
        TestHost()
        // Empties the style sheet before each open, so no configured colour overrides the system
        // tint.
        fun tint(): Int {
            ServiceLocator.styleSheet = ChoiceStyleSheet()
            return openScreen().findViewById<SearchView>(R.id.toolbar_search).backgroundTintList!!.defaultColor
        }
        val app = RuntimeEnvironment.getApplication()
        assertEquals(ContextCompat.getColor(app, R.color.search_bar_light_color), tint())
        // Adds the night qualifier, so resources resolve to their night variants on the next open.
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(ContextCompat.getColor(app, R.color.search_bar_dark_color), tint())
    }

    @Test
    fun linksShowOnlyWithLabelAndUrlUnlessSuppressed() {
        // Builds the view model directly from a chosen config. The URL goes in as the delete link,
        // and the label as the first PremiumUiLabels field, uspDeleteDataLinkText.
        fun visibility(suppress: Boolean?, label: String, url: String) = CCPAPrivacyViewModel(
            SharedStorage(RuntimeEnvironment.getApplication()), null, CCPAScreen(),
            PortalConfig(coreConfig = CoreConfig(suppressCcpaLinks = suppress, uspDeleteDataLink = url), premiumUiLabels = PremiumUiLabels(label)),
            Tracking(StubServer.url)
        ).run { listOf(getCCPAContainerLinksVisibility(), deleteDataLinkVisibility) }
        // Only suppressCcpaLinks true hides the link area; false and null keep it.
        assertEquals(listOf(false, true), visibility(true, "Delete", "https://example.com"))
        assertEquals(listOf(true, true), visibility(false, "Delete", "https://example.com"))
        assertEquals(listOf(true, true), visibility(null, "Delete", "https://example.com"))
        // A link needs both a non-empty label and a non-empty URL. Dropping either hides the link,
        // while the area itself stays.
        assertEquals(listOf(true, false), visibility(null, "", "https://example.com"))
        assertEquals(listOf(true, false), visibility(null, "Delete", ""))
    }
}
