package com.inmobi.choice.core.util

import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Truncates toward zero: 1.9 days gives 1, and a "to" before "from" gives a negative count.
 */
internal object DateUtil {
    /** Whole days from one epoch time in milliseconds to another. */
    fun getDaysDifference(from: Long, to: Long) = TimeUnit.MILLISECONDS.toDays(to - from)
}

/**
 * Lowercase hex of the UTF-8 bytes, always 32 characters; %02x turns a negative byte such as -1
 * into "ff".
 */
internal fun getMd5(text: String): String =
    MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
