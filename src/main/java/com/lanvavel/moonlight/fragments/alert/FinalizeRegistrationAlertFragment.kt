/*
 * Popup that asks a player without an account to finalize registration, with separate wording for
 * a payment error. When it was created with closePopups, its dismissal also dismisses every dialog
 * fragment in the same fragment manager.
 */
package com.lanvavel.moonlight.fragments.alert

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.CommonPopup

/**
 * Asks a player without an account to finalize his registration; with closePopups, closing it
 * closes the other popups too.
 */
class FinalizeRegistrationAlertFragment : CommonPopup(true) {
    /**
     * Set only through newInstance; both fields default to false.
     */
    private var mIsPaymentError = false
    private var mClosePopups = false

    companion object {
        fun newInstance(isPaymentError: Boolean, closePopups: Boolean) = FinalizeRegistrationAlertFragment().apply {
            mIsPaymentError = isPaymentError
            mClosePopups = closePopups
        }
    }

    override fun onCreateContent(inflater: LayoutInflater, container: ViewGroup?): View = messageView(
        getString(if (mIsPaymentError) R.string.finalize_registration_payment_error else R.string.finalize_registration)
    )

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The list includes this fragment as well as the others, and each dismissed popup runs its
        // own self-close callback.
        if (mClosePopups) parentFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach { it.dismiss() }
    }
}
