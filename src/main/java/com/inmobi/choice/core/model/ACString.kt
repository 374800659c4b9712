package com.inmobi.choice.core.model

/**
 * Google's Additional Consent string: "1~1.35.41", or "2~1.35~dv.9.21" where the ids after "dv."
 * were disclosed without consent. Gives the consented provider ids.
 */
internal object ACString {
    /**
     * "2~1.35~dv.9.21" gives {1, 35}; a string without '~' gives an empty set, and non-numeric
     * pieces are dropped.
     */
    fun decode(acString: String): Set<Int> =
        acString.split('~').getOrNull(1)?.split('.')?.mapNotNull { it.toIntOrNull() }?.toSet().orEmpty()
}
