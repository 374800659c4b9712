/*
 * Holds Google partners keyed by id string, and the approved CMP list. mapToVendor makes a GVL
 * Vendor whose purposes are a mutable copy of the partner's.
 */
package com.inmobi.choice.core.model

import com.inmobi.choice.core.model.gvl.Vendor

internal class GoogleVendorList(var googleVendorsInfoList: MutableMap<String, GoogleVendor> = mutableMapOf())

internal class GoogleVendor(val provider_id: Int = 0, val purposes: Set<Int> = emptySet()) {
    fun mapToVendor() = Vendor(id = provider_id, purposes = purposes.toMutableSet())
}

internal class IabApprovedCmpList(val cmpInfoMap: Map<String, Any> = emptyMap())
