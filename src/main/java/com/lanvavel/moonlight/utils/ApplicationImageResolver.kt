/*
 * Looks up this build flavor's vampire avatar by resource name at run time instead of through a
 * fixed R id.
 */
package com.lanvavel.moonlight.utils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.lanvavel.moonlight.BuildConfig

/**
 * An unknown name yields id 0, for which getDrawable throws.
 */
object ApplicationImageResolver {
    /**
     * The avatar of this build's vampire, img_avatar_<vampire>_xml.
     */
    fun getApplicationVampireDrawable(context: Context): Drawable? = ContextCompat.getDrawable(
        context,
        context.resources.getIdentifier("img_avatar_${BuildConfig.FLAVOR_vampire}_xml", "drawable", context.packageName)
    )
}
