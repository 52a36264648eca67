/*
 * Popup with email and password fields. Its validate button calls login on the session view model
 * shared with the activity, and the resulting session or error is observed there.
 */
package com.lanvavel.moonlight.fragments.session

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.CommonPopup
import com.lanvavel.moonlight.models.viewmodels.SessionViewModel
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class LoginFragment : CommonPopup(true) {
    /**
     * Shared with the hosting activity, so the activity receives both the session and the loading
     * state.
     */
    private val mSessionViewModel: SessionViewModel by sharedViewModel()

    override fun onCreateContent(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_login, container, false)
        val email = view.findViewById<EditText>(R.id.login_email)
        val password = view.findViewById<EditText>(R.id.login_password)
        view.findViewById<View>(R.id.login_validate).setOnSingleClickListener {
            // The values are read at tap time and sent exactly as typed, with no check for empty
            // values.
            mSessionViewModel.login(email.text.toString(), password.text.toString())
        }
        return view
    }
}
