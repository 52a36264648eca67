/*
 * Base for the Robolectric tests. Before each test it starts the local game server and creates a
 * DownloadFileService whose binder answers bindService. After each test it stops the server and
 * Koin and resets BillingClient.purchaseState. Helpers start activities, pump the main looper
 * until a condition holds, and find popups and views by tag, id or text.
 */
package com.lanvavel.moonlight

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.lanvavel.moonlight.services.file.DownloadFileService
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.server.GameServer

/**
 * Runs the app under Robolectric against the game-server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server object.
     */
    val server = GameServer()
    val app get() = AppApplication.instance!!
    val prefs get() = app.getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE)

    /** The download service, bound as the host binds it. */
    lateinit var download: ServiceController<DownloadFileService>

    @Before
    fun startServer() {
        server.start()
        download = Robolectric.buildService(DownloadFileService::class.java).create()
        // Binding to DownloadFileService reaches this created instance, so tests can drive it with
        // startCommand and read its replies.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, DownloadFileService::class.java), download.get().onBind(Intent())
        )
    }

    @After
    fun stopAll() {
        server.stop()
        // Koin's global context must be stopped, or the next test's application start would find
        // it already running.
        stopKoin()
        // Keeps a PURCHASED state set by one test from leaking into the next.
        BillingClient.purchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE
    }

    /** Starts the manifest's launcher activity, as the host does. */
    fun launch(): FragmentActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(intent)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** Starts the activity that this one asked for. */
    fun <T : Activity> next(activity: Activity): T = start(shadowOf(activity).nextStartedActivity)

    fun waitUntil(condition: () -> Boolean) {
        // 250 rounds of idling plus a 20 ms sleep allow a little over five seconds before the test
        // fails.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    fun popup(activity: FragmentActivity, type: Class<out Fragment>): View? =
        activity.supportFragmentManager.findFragmentByTag(type.simpleName)?.view

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun View.click(id: Int) = findViewById<View>(id).performClick()

    fun View.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    /**
     * first throws when no view shows the text.
     */
    fun View.withText(text: String): TextView =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first() as TextView
}
