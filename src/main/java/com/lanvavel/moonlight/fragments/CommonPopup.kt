/*
 * Base class of the dialog popups. onCreateView inflates a shared frame, places the subclass's
 * content inside it and wires the close button to dismiss. alertSelf keeps a weak reference to the
 * activity and shows the popup under its class name; openNewPopup shows another popup on that same
 * activity. A callback set with setOnSelfClose runs after each dismissal.
 */
package com.lanvavel.moonlight.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.lanvavel.moonlight.R
import java.lang.ref.WeakReference

/**
 * A popup whose content sits in a frame with a close button.
 */
abstract class CommonPopup(private val cancelable: Boolean) : DialogFragment() {
    /**
     * Set only by alertSelf, so a popup shown any other way cannot open further popups.
     */
    var parentActivity: WeakReference<FragmentActivity>? = null
    private var mOnSelfClose: (() -> Unit)? = null

    abstract fun onCreateContent(inflater: LayoutInflater, container: ViewGroup?): View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Applied before the dialog appears; when false, back presses and outside taps do not
        // close it, but the close button still does.
        isCancelable = cancelable
        val view = inflater.inflate(R.layout.popup_common, container, false)
        val content = view.findViewById<ViewGroup>(R.id.popup_content)
        content.addView(onCreateContent(inflater, content))
        view.findViewById<View>(R.id.popup_close).setOnClickListener { dismiss() }
        return view
    }

    fun alertSelf(activity: FragmentActivity) {
        parentActivity = WeakReference(activity)
        // The tag is the class's simple name, so two popups of the same class share a tag.
        show(activity.supportFragmentManager, javaClass.simpleName)
    }

    fun openNewPopup(popup: CommonPopup) {
        // Does nothing once the activity has been collected, or if this popup was never shown
        // through alertSelf.
        parentActivity?.get()?.let { popup.alertSelf(it) }
    }

    fun setOnSelfClose(callback: () -> Unit) {
        mOnSelfClose = callback
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs for the close button, for a cancel when cancelable is true, and for a dismiss from
        // code alike.
        mOnSelfClose?.invoke()
    }

    protected fun messageView(message: CharSequence) = TextView(requireContext()).apply { text = message }
}
