package com.inmobi.choice.core.model.encoder

import com.inmobi.choice.core.model.Vector

internal object BinaryStringEncoder {
    /** "0110" gives ids 2 and 3 set and ids 1 and 4 unset. */
    fun getVector(binaryString: String) = Vector().apply {
        // Any character other than '1' counts as unset; an empty string gives an empty vector.
        binaryString.forEachIndexed { index, bit -> if (bit == '1') set(index + 1) else unset(index + 1) }
    }
}
