/*
 * Decodes a TC string into a new TCModel by reading most-significant-bit-first fields in TCF
 * core-segment order. All reads move one shared cursor, so each read must come in exactly the
 * order the fields are laid out.
 */
package com.inmobi.choice.core.model

import java.util.Base64

/**
 * Reads the core segment of a TCF v2 TC string, up to the vendor legitimate-interest section.
 */
internal object TCString {
    fun decode(tcString: String): TCModel {
        // Only the text before the first '.' is decoded, so any further segments are ignored.
        val bytes = Base64.getUrlDecoder().decode(tcString.substringBefore('.'))
        var position = 0
        fun int(bits: Int): Int {
            var value = 0L
            repeat(bits) {
                // Bits come from the high end of each byte: with byte 0b10100000, positions 0, 1
                // and 2 give 1, 0 and 1. A string too short for the fields throws once position
                // passes the last byte.
                val bit = (bytes[position / 8].toInt() shr (7 - position % 8)) and 1
                value = value shl 1 or bit.toLong()
                position++
            }
            return value.toInt()
        }
        fun bool() = int(1) == 1
        fun bitField(length: Int) = Vector().apply {
            for (id in 1..length) if (bool()) set(id) else unset(id)
        }
        fun vendors(): Vector {
            val maxVendorId = int(16)
            // The flag after maxVendorId picks a bit field (0) or ranges (1). A bit field records
            // every id up to maxVendorId, set or unset, while ranges record only the set ids.
            if (!bool()) return bitField(maxVendorId)
            return Vector().apply {
                repeat(int(12)) {
                    val isRange = bool()
                    val start = int(16)
                    for (id in start..(if (isRange) int(16) else start)) set(id)
                }
            }
        }
        return TCModel().apply {
            // Read only to move the cursor past these fields; the value is discarded.
            int(6 + 36 + 36) // version, created, last updated
            cmpId = int(12)
            cmpVersion = int(12)
            int(6 + 12 + 12) // consent screen, consent language, vendor list version
            policyVersion = int(6)
            int(1) // is service specific
            useNonStandardStacks = bool()
            specialFeatureOptions.set(bitField(12))
            purposeConsents.set(bitField(24))
            purposeLegitimateInterests.set(bitField(24))
            purposeOneTreatment = bool()
            // Each letter is an offset from 'A': values 20 and 18 give 'U' and 'S', so "US".
            publisherCountryCode = "${'A' + int(6)}${'A' + int(6)}"
            // Vector.set(vector) copies only set ids, so the model's vectors keep no unset entries
            // from the string.
            vendorConsents.set(vendors())
            vendorLegitimateInterests.set(vendors())
        }
    }
}
