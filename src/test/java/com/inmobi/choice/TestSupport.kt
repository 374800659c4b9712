package com.inmobi.choice

import com.inmobi.choice.data.storage.SharedStorage
import com.inmobi.choice.data.storage.SharedStorageKeys
import com.inmobi.choice.di.ServiceLocator
import com.inmobi.choice.model.ChoiceFonts
import com.inmobi.choice.stubs.StubServer

import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A host that starts the SDK against the stand-in server, with the given values stored first. */
internal class TestHost(vararg stored: Pair<SharedStorageKeys, String>, fonts: ChoiceFonts? = null) : ChoiceCmpCallback {
    var shouldShowCmp: Boolean? = null
    var usPrivacyString: String? = null
    private val loaded = CountDownLatch(1)

    init {
        System.setProperty(ServiceLocator.SERVER_URL, StubServer.url)
        val storage = SharedStorage(RuntimeEnvironment.getApplication())
        // These values are stored before startChoice, so the SDK finds them at start.
        stored.forEach { storage.setStringPreference(it.first, it.second) }
        ServiceLocator.viewModel = null
        ChoiceCmp.startChoice(RuntimeEnvironment.getApplication(), this, fonts)
        // Construction fails if onCmpLoaded does not arrive within 10 s. Once constructed,
        // shouldShowCmp is set.
        assertTrue(loaded.await(10, TimeUnit.SECONDS))
    }

    override fun onCmpLoaded(shouldShowCmp: Boolean) {
        this.shouldShowCmp = shouldShowCmp
        loaded.countDown()
    }

    override fun onCCPAConsentGiven(usPrivacyString: String) {
        this.usPrivacyString = usPrivacyString
    }
}

/**
 * width is a minimum, and longer values are not cut. bits(2, 6) = "000010". Negative values give
 * 32 digits, so only non-negative values that fit give the intended width.
 */
internal fun bits(value: Int, width: Int): String = Integer.toBinaryString(value).padStart(width, '0')

/** Core segment fields before the vendor sections: CMP 10 version 3, policy version 2, non-standard
 * stacks, special feature 2, purposes 1 and 2 consented, purpose 3 LI, purpose one treatment, "DE". */
internal val tcCore = bits(2, 6) + bits(0, 72) + bits(10, 12) + bits(3, 12) + bits(0, 30) + bits(2, 6) + "01" +
    "010000000000" + "11" + bits(0, 22) + "001" + bits(0, 21) + "1" + bits(3, 6) + bits(4, 6)

/** Vendor consents 1, 3 and 5 and vendor LI 3, both as bit fields. */
internal val tcBitField = tcCore + bits(5, 16) + "0" + "10101" + bits(3, 16) + "0" + "001"

/**
 * Pads with trailing zeros to whole bytes, so 13 bits become 16. Then encodes URL-safe Base64
 * without '=' padding.
 */
internal fun tcString(bits: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(
    bits.padEnd((bits.length + 7) / 8 * 8, '0').chunked(8).map { it.toInt(2).toByte() }.toByteArray()
)
