/*
 * Holds a looked-up country and region, and checks a country code against a fixed set after
 * upper-casing it, so "de" matches and null gives false.
 */
package com.inmobi.choice.core.model.geo

internal class GeoIP(val country: String = "", val region: String = "")

internal object EUCountries {
    private val countries = setOf(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU",
        "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO"
    )

    fun isEUCountry(country: String?) = country?.uppercase() in countries
}
