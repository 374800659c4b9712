/*
 * Holds parsed colour ints for the tabs and the search bar, null where the stylesheet gives none.
 * Also holds the CCPA screen's title, body and back label from the translations document.
 */
package com.inmobi.choice.data.model

internal class ChoiceStyleSheet(
    val tabBackgroundColor: Int? = null,
    val tabTextColor: Int? = null,
    val searchBarBackgroundColor: Int? = null,
    val searchBarForegroundColor: Int? = null
)

internal class TranslationsText(val ccpaScreen: CCPAScreen = CCPAScreen())

internal class CCPAScreen(val title: String? = null, val body: List<String> = emptyList(), val backLabel: String? = null)
