/*
 * Holds one user's consent state: the CMP identity, policy flags, the publisher's restriction ids
 * and one Vector per consent kind. The vectors are vals, so every change is made in place through
 * Vector's methods.
 */
package com.inmobi.choice.core.model

import com.inmobi.choice.core.model.gvl.GVL

internal class PublisherRestrictions(
    var consentRestrictionIds: List<Int> = emptyList(),
    var liRestrictionIds: List<Int> = emptyList()
)

internal class TCModel(var cmpId: Int = 0, var cmpVersion: Int = 0) {
    var gvl: GVL? = null
    var policyVersion = 0
    var purposeOneTreatment = false
    var useNonStandardStacks = false
    var publisherCountryCode = ""
    val publisherRestrictions = PublisherRestrictions()
    val purposeConsents = Vector()
    val purposeLegitimateInterests = Vector()
    val specialFeatureOptions = Vector()
    val vendorConsents = Vector()
    val vendorLegitimateInterests = Vector()
    val googleVendorConsents = Vector()
    val nonIabVendorConsents = Vector()
    val nonIabVendorLegitimateInterests = Vector()

    /**
     * Keeps policyVersion equal to the new GVL's TCF policy version.
     */
    fun updateGvl(gvl: GVL) {
        this.gvl = gvl
        policyVersion = gvl.tcfPolicyVersion
    }
}
