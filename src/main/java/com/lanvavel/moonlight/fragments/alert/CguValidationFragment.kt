/*
 * Popup that shows the terms URL. Back presses and outside taps do not close it; the close button
 * still dismisses it without storing anything. The accept button stores CGU_AGREEMENT_PREF as true
 * through AppManager and then closes the popup.
 */
package com.lanvavel.moonlight.fragments.alert

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.CommonPopup
import com.lanvavel.moonlight.managers.AppManager
import com.lanvavel.moonlight.services.api.ApiService
import org.koin.android.ext.android.inject

/**
 * Shows the terms of use and stores the player's agreement.
 */
class CguValidationFragment : CommonPopup(false) {
    private val mAppManager: AppManager by inject()

    override fun onCreateContent(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_cgu_validation, container, false)
        view.findViewById<TextView>(R.id.cgu_link).text = ApiService.cguUrl
        view.findViewById<View>(R.id.cgu_accept).setOnClickListener {
            // Stored before dismiss, so a self-close callback that reads the preference already
            // sees true, because apply updates memory at once.
            mAppManager.setPref(Config.CGU_AGREEMENT_PREF, true)
            dismiss()
        }
        return view
    }
}
