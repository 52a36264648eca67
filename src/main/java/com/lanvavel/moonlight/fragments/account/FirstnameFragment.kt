/*
 * Popup that asks for a first name. The button label depends on whether a story has already
 * started. Tapping the button calls fastRegister on the session view model shared with the hosting
 * activity, and passes Facebook ids only when newInstance was given isFacebook. The resulting
 * session arrives through that view model's sessionData, not through this popup.
 */
package com.lanvavel.moonlight.fragments.account

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.CommonPopup
import com.lanvavel.moonlight.models.entities.FacebookInfo
import com.lanvavel.moonlight.models.viewmodels.SessionViewModel
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Asks the first name of a new player and registers him, with his Facebook ids when given.
 */
class FirstnameFragment : CommonPopup(true) {
    /**
     * The activity's instance, so an observer on the activity receives the registration result.
     */
    private val mSessionViewModel: SessionViewModel by sharedViewModel()
    private var mStoryStarted = false
    private var mFacebook: FacebookInfo? = null

    companion object {
        fun newInstance(storyStarted: Boolean, isFacebook: Boolean = false, facebook: FacebookInfo? = null) =
            FirstnameFragment().apply {
                mStoryStarted = storyStarted
                // facebook is kept only when isFacebook is true: newInstance(true, false, info)
                // registers without Facebook ids.
                mFacebook = facebook.takeIf { isFacebook }
            }
    }

    override fun onCreateContent(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_firstname, container, false)
        val firstname = view.findViewById<EditText>(R.id.firstname)
        view.findViewById<Button>(R.id.firstname_validate).apply {
            setText(if (mStoryStarted) R.string.resume else R.string.play)
            // The name is read at tap time and sent exactly as typed, even when it is empty.
            setOnSingleClickListener { mSessionViewModel.fastRegister(firstname.text.toString(), mFacebook) }
        }
        return view
    }
}
