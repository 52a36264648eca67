/*
 * View binding for the login layout. inflate creates the view tree, and the private constructor
 * looks up the Facebook button, the login text and the vampire image once. Assigning vampireImage
 * both stores the drawable and puts it into the image view.
 */
package com.lanvavel.moonlight.databinding

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lanvavel.moonlight.R

/**
 * Binding of activity_login.xml.
 */
class ActivityLoginBinding private constructor(val root: View) {
    /**
     * These lookups run at construction; because the types are non-null, an id missing from the
     * layout fails right there.
     */
    val loginFacebook: View = root.findViewById(R.id.login_facebook)
    val loginLogin: TextView = root.findViewById(R.id.login_login)
    private val mVampireImage: ImageView = root.findViewById(R.id.vampire_image)

    var vampireImage: Drawable? = null
        set(value) {
            field = value
            // Setting null clears the image view.
            mVampireImage.setImageDrawable(value)
        }

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ActivityLoginBinding(inflater.inflate(R.layout.activity_login, parent, attachToParent))
    }
}
