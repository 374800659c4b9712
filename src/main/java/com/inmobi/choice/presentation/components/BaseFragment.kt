/*
 * Gives the library's dialog screens a shared toolbar with a title, an icon and a search view. It
 * sets a no-title dialog style whose theme depends on the API level, and applies colours and fonts
 * from the stylesheet and fonts held by ServiceLocator. The view passed to onViewCreated must
 * contain these ids. onViewCreated finds the views, loads the resources and then styles them, in
 * that order. The protected fields stay available to subclasses afterwards.
 */
package com.inmobi.choice.presentation.components

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.inmobi.choice.R
import com.inmobi.choice.data.model.ChoiceStyleSheet
import com.inmobi.choice.di.ServiceLocator

internal open class BaseFragment : DialogFragment() {

    /**
     * Each view field is null until onViewCreated fills it, and stays null where the layout lacks
     * the id.
     */
    protected var toolbarTitle: TextView? = null
    protected var toolbarIcon: ImageView? = null
    protected var toolbar: Toolbar? = null
    protected var boldFont: Typeface? = null
    protected var regularFont: Typeface? = null
    /**
     * Filled by loadResources; when ServiceLocator has no stylesheet this is null, and only the
     * system search-bar tint is applied.
     */
    protected var styles: ChoiceStyleSheet? = null

    protected var toolbarContainer: ConstraintLayout? = null

    protected var toolbarSearch: SearchView? = null
    protected var etToolbarSearch: EditText? = null
    protected var ivToolbarSearch: ImageView? = null
    protected var ivToolbarSearchClose: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From Android 10 (API 29) the device DayNight theme follows the system dark mode; older
        // versions use a fixed light Material theme.
        setStyle(
            DialogFragment.STYLE_NO_TITLE,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) android.R.style.Theme_DeviceDefault_DayNight
            else android.R.style.Theme_Material_Light_DarkActionBar
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        toolbarTitle = view.findViewById(R.id.toolbar_title)
        toolbarIcon = view.findViewById(R.id.toolbar_icon)
        toolbarContainer = view.findViewById(R.id.toolbar_container)
        toolbarSearch = view.findViewById<SearchView>(R.id.toolbar_search).also {
            etToolbarSearch = it.findViewById(androidx.appcompat.R.id.search_src_text)
            ivToolbarSearch = it.findViewById(androidx.appcompat.R.id.search_mag_icon)
            ivToolbarSearchClose = it.findViewById(androidx.appcompat.R.id.search_close_btn)
        }

        // Resources must load before styling, since setUpStyles and setUpFonts read only the
        // fields that loadResources fills.
        loadResources()
        setUpStyles()
        setUpFonts()
    }

    private fun setUpStyles() {
        // Set only when a custom search foreground colour exists; otherwise the system tint is
        // applied at the end.
        var themeFlag = false
        styles?.run {
            tabBackgroundColor?.let {
                toolbar?.setBackgroundColor(it)
                toolbarContainer?.setBackgroundColor(it)
            }
            tabTextColor?.let {
                toolbarIcon?.imageTintList = ColorStateList.valueOf(it)
                toolbarTitle?.setTextColor(it)
            }
            searchBarBackgroundColor?.let {
                toolbarSearch?.backgroundTintList = ColorStateList.valueOf(it)
            } ?: run {
                applySystemTheme()
            }
            searchBarForegroundColor?.let {
                etToolbarSearch?.setTextColor(it)
                etToolbarSearch?.setHintTextColor(it)
                ivToolbarSearch?.imageTintList = ColorStateList.valueOf(it)
                ivToolbarSearchClose?.imageTintList = ColorStateList.valueOf(it)
                themeFlag = true // USE custom colors
            }
        }
        // Runs even when a custom background tint was set, so a stylesheet with a background
        // colour but no foreground colour ends with the system tint.
        if (themeFlag.not()) {
            applySystemTheme()
        }
    }

    private fun applySystemTheme() {
        toolbarSearch?.run {
            // Masks uiMode down to the night bits; only NIGHT_YES picks the dark colour, while
            // NIGHT_NO and the undefined value both use the light one.
            when (this.context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES ->
                    backgroundTintList = ContextCompat.getColorStateList(
                        this.context, R.color.search_bar_dark_color
                    )

                else ->
                    backgroundTintList = ContextCompat.getColorStateList(
                        this.context, R.color.search_bar_light_color
                    )
            }

        }
    }

    /**
     * A null font leaves the view's current typeface unchanged.
     */
    private fun setUpFonts() {
        boldFont?.let {
            toolbarTitle?.typeface = it
        }
        regularFont?.let {
            etToolbarSearch?.typeface = it
        }
    }

    private fun loadResources() {
        boldFont = ServiceLocator.getChoiceFonts()?.bold
        regularFont = ServiceLocator.getChoiceFonts()?.regular
        styles = ServiceLocator.getChoiceStyleSheet()
    }
}
