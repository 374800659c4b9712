/*
 * Models the global vendor list as Gson fills it, keyed by id string. Vendor's purposes and
 * legIntPurposes are mutable sets, so code can move a purpose between them in place.
 */
package com.inmobi.choice.core.model.gvl

internal class GVL(
    var vendors: MutableMap<String, Vendor> = mutableMapOf(),
    val purposes: Map<String, Purpose> = emptyMap(),
    val specialFeatures: Map<String, Purpose> = emptyMap(),
    val vendorListVersion: Int = 0,
    val tcfPolicyVersion: Int = 0
)

/** A purpose or a special feature of the GVL. */
internal class Purpose(val id: Int = 0)

internal class Vendor(
    val id: Int = 0,
    val purposes: MutableSet<Int> = mutableSetOf(),
    val legIntPurposes: MutableSet<Int> = mutableSetOf(),
    val flexiblePurposes: Set<Int> = emptySet(),
    val specialPurposes: Set<Int> = emptySet(),
    val specialFeatures: Set<Int> = emptySet(),
    val deletedDate: String? = null
)
