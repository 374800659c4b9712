/*
 * Shows the CCPA privacy dialog: title and body, up to three links, an opt-out checkbox and a back
 * button. On first use, its view model is built from ServiceLocator's storage, callback, CCPA
 * translations, portal config and tracking. The view binds each widget to the view model once, in
 * onViewCreated. Ticking the box hands the choice to the view model, and the back button dismisses
 * the dialog.
 */
package com.inmobi.choice.presentation.ccpa

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.inmobi.choice.R
import com.inmobi.choice.di.ServiceLocator
import com.inmobi.choice.presentation.components.BaseFragment

internal class CCPAPrivacyFragment : BaseFragment() {

    /**
     * Lazy, so ServiceLocator is read only when the view first needs it. ViewModelProvider calls
     * the factory only when no CCPAPrivacyViewModel is already held for this fragment, so one
     * instance survives configuration changes.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            // The factory builds only CCPAPrivacyViewModel, so the cast to T holds for the one
            // class requested below.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>) = CCPAPrivacyViewModel(
                ServiceLocator.storage, ServiceLocator.callback, ServiceLocator.translations.ccpaScreen,
                ServiceLocator.viewModel?.portalConfig, ServiceLocator.tracking
            ) as T
        }).get(CCPAPrivacyViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_ccpa_privacy, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbarTitle?.text = viewModel.title
        view.findViewById<TextView>(R.id.ccpa_body).text = viewModel.body
        // The whole link area's visibility comes from one check, and each link below also has its
        // own.
        view.findViewById<View>(R.id.ccpa_links).visibility = visibility(viewModel.getCCPAContainerLinksVisibility())
        with(viewModel) {
            bindLink(view.findViewById(R.id.ccpa_delete_data_link), deleteDataLinkText, deleteDataLinkVisibility, deleteDataLink)
            bindLink(view.findViewById(R.id.ccpa_access_data_link), accessDataLinkText, accessDataLinkVisibility, accessDataLink)
            bindLink(
                view.findViewById(R.id.ccpa_privacy_policy_link), privacyPolicyLinkText, privacyPolicyLinkVisibility,
                privacyPolicyLink
            )
        }
        view.findViewById<CheckBox>(R.id.ccpa_opt_out).run {
            // isChecked is set before the listener is attached, so showing the stored state does
            // not itself call setIABUSPrivacyString.
            isChecked = viewModel.hasBeenConsentGiven()
            setOnCheckedChangeListener { _, checked -> viewModel.setIABUSPrivacyString(checked) }
        }
        view.findViewById<Button>(R.id.ccpa_back).run {
            // Without a translated back label, the layout's own text stays.
            viewModel.backLabel?.let { text = it }
            setOnClickListener { dismiss() }
        }
    }

    /**
     * The label, visibility and target come from the view model, and a click opens the URL with an
     * ACTION_VIEW intent.
     */
    private fun bindLink(link: TextView, label: String, visible: Boolean, url: String) {
        link.text = label
        link.visibility = visibility(visible)
        link.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    /**
     * Hidden views use GONE, so they take no space.
     */
    private fun visibility(visible: Boolean) = if (visible) View.VISIBLE else View.GONE
}
