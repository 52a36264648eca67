/*
 * Launches the app through launch(), lets the main looper run its queued work, and then collects
 * the activity's window together with the window of each open dialog fragment. Each window's
 * visible text and image views are printed as an indented tree. All the windows are then drawn
 * onto one bitmap the size of the activity window, with each dialog centred over it, and the
 * bitmap is written as a PNG file.
 */
package com.lanvavel.moonlight

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * Not a test: starts the game-server stand-in, launches the app as the host does (AppApplication,
 * then the manifest's launcher), prints what the screen shows and saves it to target/screen.png.
 * Run it with `mvn test -Dtest=Example`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Example : AppTest() {
    @Test
    fun run() {
        val activity = launch()
        // Runs the work posted during launch, such as LiveData posts and fragment transactions, so
        // that dialogs shown by that work already exist when the windows are collected.
        shadowOf(Looper.getMainLooper()).idle()
        val windows = listOf(activity.window.decorView) +
            activity.supportFragmentManager.fragments.mapNotNull { (it as? DialogFragment)?.dialog?.window?.decorView }
        // The first window is always the activity's decor view, so it sets the size of the image.
        val screen = Bitmap.createBitmap(windows[0].width, windows[0].height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screen)
        windows.forEach {
            show(it, "")
            canvas.save()
            // Centres a smaller window: a dialog 600 pixels wide on a screen 1080 pixels wide is
            // shifted right by (1080 - 600) / 2 = 240.
            canvas.translate((screen.width - it.width) / 2f, (screen.height - it.height) / 2f)
            it.draw(canvas)
            canvas.restore()
        }
        FileOutputStream("target/screen.png").use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun show(view: View, indent: String) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // TextView is tested before ViewGroup, so buttons and edit texts print their text; a group
        // recurses with two more spaces of indent per level, and any other view prints nothing.
        when (view) {
            is TextView -> println("$indent${view.javaClass.simpleName}: ${view.text}")
            is ImageView -> println("${indent}ImageView: ${if (view.drawable != null) "image" else "empty"}")
            is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it), "$indent  ") }
        }
    }
}
