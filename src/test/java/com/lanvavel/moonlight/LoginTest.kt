/*
 * Walks the login screen against the local server. It covers the terms popup and its stored
 * agreement, registering through Play or Facebook, refused forms, e-mail login, Facebook logout on
 * back, the vampires menu, and downloading missing intro NPC models. Most flows end by waiting for
 * the activity to finish, then check the stored keys, the PlayerData in Koin, or the next activity
 * started.
 */
package com.lanvavel.moonlight

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.facebook.AccessToken
import com.lanvavel.moonlight.activities.HomeActivity
import com.lanvavel.moonlight.activities.LoginActivity
import com.lanvavel.moonlight.activities.StoryActivity
import com.lanvavel.moonlight.fragments.account.FirstnameFragment
import com.lanvavel.moonlight.fragments.alert.CguValidationFragment
import com.lanvavel.moonlight.fragments.session.LoginFragment
import com.lanvavel.moonlight.fragments.vampire.MenuVampiresDisconnectedFragment
import com.lanvavel.moonlight.models.entities.Npc
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.services.file.DownloadFileService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class LoginTest : AppTest() {
    /**
     * Waits for the first-name popup, fills it in and validates; both Play and Facebook sign-up
     * use it.
     */
    private fun FragmentActivity.register(firstName: String) {
        waitUntil { popup(this, FirstnameFragment::class.java) != null }
        popup(this, FirstnameFragment::class.java)!!.apply {
            type(R.id.firstname, firstName)
            click(R.id.firstname_validate)
        }
    }

    /**
     * Reads the text of the first view in content_frame, which the next-activity checks compare.
     */
    private fun FragmentActivity.content() = (findViewById<ViewGroup>(R.id.content_frame).getChildAt(0) as TextView).text.toString()

    @Test
    fun startShowsLoginScreenWithCguPopup() {
        val activity = launch()
        waitUntil { popup(activity, CguValidationFragment::class.java) != null }
        assertTrue(activity is LoginActivity)
        assertNotNull(activity.findViewById<ImageView>(R.id.vampire_image).drawable)
        // The bank button stays hidden before sign-in.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.header_bank).visibility)
        // The terms link is built from the server's base URL.
        assertEquals("http://localhost:8089/legal/conditions", popup(activity, CguValidationFragment::class.java)!!.text(R.id.cgu_link))
    }

    @Test
    fun acceptedCguIsNotAskedAgain() {
        val activity = launch()
        waitUntil { popup(activity, CguValidationFragment::class.java) != null }
        popup(activity, CguValidationFragment::class.java)!!.click(R.id.cgu_accept)
        // Accepting stores the agreement in preferences at once.
        assertTrue(prefs.getBoolean(Config.CGU_AGREEMENT_PREF, false))
        val again = launch()
        // Absence cannot be waited for, so the looper is idled once before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(popup(again, CguValidationFragment::class.java))
    }

    @Test
    fun playRegistersAndOpensTheStory() {
        val activity = launch()
        activity.window.decorView.withText("Play").performClick()
        activity.register("Mina")
        // Registration ends with this activity finishing before the story starts.
        waitUntil { activity.isFinishing }
        assertEquals("1", ApiService.storyLine)
        // Both session keys are persisted to preferences.
        assertEquals(ApiService.publicKey, prefs.getString(Config.publicKey, null))
        assertEquals(ApiService.privateKey, prefs.getString(Config.privateKey, null))
        // The session is also registered in Koin as PlayerData.
        assertEquals("Mina", GlobalContext.get().get<PlayerData>().session.user.firstName)
        // next builds the StoryActivity that this one started, and its content shows scene 1.
        assertEquals("SCENE 1", next<StoryActivity>(activity).content())
    }

    @Test
    fun refusalsShowTheServerMessageAndStay() {
        val activity = launch()
        activity.window.decorView.withText("Play").performClick()
        // An empty first name is refused, with the server's message shown as a toast.
        activity.register("")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Please tell us your first name" }
        activity.connect("sunlight")
        // A wrong password also shows the server's message, and the activity stays open.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Wrong e-mail or password" }
        assertFalse(activity.isFinishing)
    }

    private fun FragmentActivity.connect(password: String) {
        // Opens the login popup, then fills in the e-mail and password and validates.
        findViewById<View>(R.id.login_login).performClick()
        waitUntil { popup(this, LoginFragment::class.java) != null }
        popup(this, LoginFragment::class.java)!!.apply {
            type(R.id.login_email, "lea@example.com")
            type(R.id.login_password, password)
            click(R.id.login_validate)
        }
    }

    @Test
    fun connectOpensHomeWithTheSession() {
        val activity = launch()
        activity.connect("moonlight")
        waitUntil { activity.isFinishing }
        assertEquals(ApiService.publicKey, prefs.getString(Config.publicKey, null))
        // Home shows the logged-in player's first name.
        assertEquals("Léa", next<HomeActivity>(activity).content())
    }

    @Test
    fun facebookRegistersThenLogsIn() {
        val activity = launch()
        activity.findViewById<View>(R.id.login_facebook).performClick()
        // A Facebook token with no account asks for a first name and then opens the story.
        activity.register("Mina")
        waitUntil { activity.isFinishing }
        assertEquals(StoryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val again = launch()
        // The same token now logs in and opens home.
        again.findViewById<View>(R.id.login_facebook).performClick()
        waitUntil { again.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun backWithFacebookTokenAndAnonymousKeysLogsOut() {
        val activity = launch()
        activity.findViewById<View>(R.id.login_facebook).performClick()
        // Clicking the Facebook button sets a current access token.
        assertNotNull(AccessToken.getCurrentAccessToken())
        // With that token and anonymous keys, back logs out and clears the token.
        activity.onBackPressed()
        assertNull(AccessToken.getCurrentAccessToken())
    }

    @Test
    fun vampiresShowsTheirNames() {
        val activity = launch()
        activity.window.decorView.withText("Vampires").performClick()
        waitUntil { popup(activity, MenuVampiresDisconnectedFragment::class.java) != null }
        // The names sit in one TextView, one per line, which is found by searching for one of
        // them.
        assertEquals("vladimir\nbeliath\nraphael\nethan\naaron\nivan\nneil",
            popup(activity, MenuVampiresDisconnectedFragment::class.java)!!.withText("aaron").text)
    }

    @Test
    fun missingIntroNpcModelsAreDownloaded() {
        File(app.filesDir, "live2d").mkdirs()
        // This model is already on disk, so it must not be requested again.
        File(app.filesDir, "live2d/neil.model3.json").writeText("{}")
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The two intro NPCs come in the launch intent's introNpcs extra.
        start<LoginActivity>(intent.putParcelableArrayListExtra("introNpcs", arrayListOf(Npc(10), Npc(17))))
        // peek leaves the intent queued for the nextStartedService call below.
        val requests = shadowOf(app).peekNextStartedService().getParcelableArrayListExtra<DownloadFileService.DownloadFileRequest>("DownloadFileService::DOWNLOAD_REQUESTS")!!
        // Only one of the two models is requested.
        assertEquals(listOf("http://localhost:8089/assets/live2d/aaron.model3.json"), requests.map { it.url })
        val service = download.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1).get()
        // Waits until the service stops itself after its requests.
        waitUntil { shadowOf(service).isStoppedBySelf }
        // The model file is written from the server's response body.
        assertEquals("{\"Version\": 3, \"Name\": \"aaron\"}\n", File(app.filesDir, "live2d/aaron.model3.json").readText())
    }
}
