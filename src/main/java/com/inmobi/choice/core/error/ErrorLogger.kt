/*
 * Writes a ChoiceError's enum name to the Android error log under the tag ChoiceCmp.
 */
package com.inmobi.choice.core.error

import android.util.Log

import com.inmobi.choice.model.ChoiceError

internal object ErrorLogger {
    fun log(error: ChoiceError) {
        Log.e("ChoiceCmp", error.name)
    }
}
