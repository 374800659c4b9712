/*
 * Checks TCString, ACString and Vector; TC strings are built from the bits, tcCore, tcBitField and
 * tcString helpers, so each expected value traces to a written field.
 */
package com.inmobi.choice

import com.inmobi.choice.core.model.ACString
import com.inmobi.choice.core.model.TCString
import com.inmobi.choice.core.model.Vector
import com.inmobi.choice.core.model.encoder.BinaryStringEncoder

import org.junit.Assert.assertEquals
import org.junit.Test

class CoreModelTest {
    @Test
    fun tcStringReadsCoreFieldsAndBitFieldVendors() {
        val model = TCString.decode(tcString(tcBitField) + ".YAAAAAAAAAA")
        assertEquals(listOf(10, 3, 2), listOf(model.cmpId, model.cmpVersion, model.policyVersion))
        assertEquals(listOf(true, true, "DE"), listOf(model.useNonStandardStacks, model.purposeOneTreatment, model.publisherCountryCode))
        assertEquals(mapOf(2 to true), model.specialFeatureOptions.map)
        assertEquals(mapOf(1 to true, 2 to true), model.purposeConsents.map)
        assertEquals(mapOf(3 to true), model.purposeLegitimateInterests.map)
        // Max vendor 5 and bit field 10101 give vendors 1, 3 and 5; LI max 3 with bits 001 gives
        // vendor 3.
        assertEquals(mapOf(1 to true, 3 to true, 5 to true), model.vendorConsents.map)
        assertEquals(mapOf(3 to true), model.vendorLegitimateInterests.map)
    }

    @Test
    fun tcStringReadsRangeVendors() {
        // Consents: max vendor 20, range flag 1 and two entries, a range 3 to 5 and the single id
        // 20. LI: max vendor 0 with an empty bit field.
        val range = tcCore + bits(20, 16) + "1" + bits(2, 12) + "1" + bits(3, 16) + bits(5, 16) + "0" + bits(20, 16) +
            bits(0, 16) + "0"
        val model = TCString.decode(tcString(range))
        assertEquals(setOf(3, 4, 5, 20), model.vendorConsents.map.keys)
        assertEquals(emptyMap<Int, Boolean>(), model.vendorLegitimateInterests.map)
    }

    @Test
    fun acStringGivesConsentedIdsOfEachVersion() {
        assertEquals(setOf(1, 35, 41), ACString.decode("1~1.35.41"))
        // Version 2 strings yield ids only from the segment after the first tilde.
        assertEquals(setOf(1, 35), ACString.decode("2~1.35~dv.9.21"))
        assertEquals(emptySet<Int>(), ACString.decode(""))
    }

    @Test
    fun vectorKeepsUnsetIdsAndOwnedItemRulesTouchOnlyHeldIds() {
        val vector = BinaryStringEncoder.getVector("0110")
        assertEquals(mapOf(1 to false, 2 to true, 3 to true, 4 to false), vector.map)
        vector.unsetAllOwnedItems()
        // Only ids 1 to 4 are held, so 9 is not added and 4 turns true.
        vector.setOwnedItems(Vector().apply { set(4); set(9); unset(1) })
        assertEquals(mapOf(1 to false, 2 to false, 3 to false, 4 to true), vector.map)
    }
}
