/*
 * Checks DownloadFileService from both ends. On one side, StoryActivity's music manager starts it
 * for missing music and skips it once the file exists. On the other, the service reports progress,
 * failures and completion over a Messenger while it runs in the foreground.
 */
package com.lanvavel.moonlight

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.lanvavel.moonlight.activities.StoryActivity
import com.lanvavel.moonlight.managers.MusicManager
import com.lanvavel.moonlight.models.entities.Music
import com.lanvavel.moonlight.models.entities.moments.DialogScene
import com.lanvavel.moonlight.services.ServiceState
import com.lanvavel.moonlight.services.file.DownloadFileService
import com.lanvavel.moonlight.services.file.DownloadFileService.DownloadFileRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket

class DownloadTest : AppTest() {
    private fun story() = start<StoryActivity>(
        Intent(app, StoryActivity::class.java).putExtra("storyType", DialogScene::class.java.name)
            .putExtra("story", DialogScene(1, Music(1, "moonlight", "intro")))
    )

    @Test
    fun storyMusicIsDownloadedOnce() {
        val activity = story()
        val updates = mutableListOf<Boolean>()
        activity.musicManager.observeUpdate(activity) { updates.add(it) }
        // Runs the service that the activity started on AppTest's created instance.
        download.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        waitUntil { activity.musicManager.isUpToDate() == true }
        // The manager first reports not up to date, then up to date once the file lands.
        assertEquals(listOf(false, true), updates)
        // The path under filesDir, intro/1-moonlight.mp3, is built from the scene's Music.
        assertEquals("ID3 music of the intro\n", File(app.filesDir, "intro/1-moonlight.mp3").readText())
        assertEquals(DownloadFileService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The activity unbound its one connection to the service.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        shadowOf(app).clearStartedServices()
        // With the file present, a second story is up to date and starts no service.
        assertEquals(true, story().musicManager.isUpToDate())
        assertNull(shadowOf(app).nextStartedService)
        MusicManager(app).updateMusicResources(Music(2, "night"))
        val requests = shadowOf(app).nextStartedService.getParcelableArrayListExtra<DownloadFileRequest>("DownloadFileService::DOWNLOAD_REQUESTS")
        // Music 2 "night" is requested from assets/sound/2-night.mp3 under the asset URL.
        assertEquals("http://localhost:8089/assets/sound/2-night.mp3", requests!!.single().url)
    }

    @Test
    fun downloadsRunInTheForegroundAndReportFailures() {
        val replies = mutableListOf<Message>()
        // Any message sent through the binder sets the reply channel, and idling then lets the
        // main-looper handler store it.
        Messenger(download.get().onBind(Intent())).send(Message.obtain().apply {
            replyTo = Messenger(Handler(Looper.getMainLooper()) { replies.add(Message.obtain(it)) })
        })
        shadowOf(Looper.getMainLooper()).idle()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The last request waits on a socket that never answers, until the test closes it.
        ServerSocket(0).use { silent ->
            val missing = DownloadFileRequest("http://localhost:8089/assets/live2d/ethan.model3.json", "${app.filesDir}/ethan")
            val present = DownloadFileRequest("http://localhost:8089/assets/live2d/aaron.model3.json", "${app.filesDir}/aaron")
            val waiting = DownloadFileRequest("http://localhost:${silent.localPort}/neil", "${app.filesDir}/neil")
            download.withIntent(
                Intent().putExtra("DownloadFileService::DOWNLOAD_REQUESTS", arrayListOf(missing, present, waiting))
                    .putExtra("DownloadFileService::DOWNLOAD_AUTO_START", true)
            ).startCommand(0, 1)
            // 66 is 100 × 2 / 3: two requests are done while the third still waits.
            waitUntil { notifications.getNotification(1)?.extras?.getString("android.text") == "66%" }
            // The service runs in the foreground with the aaron avatar as its small icon.
            assertEquals(R.drawable.img_avatar_aaron_xml, shadowOf(download.get()).lastForegroundNotification.smallIcon.resId)
            // So far there is one reply: FAILED carrying the missing request, and no FINISHED yet.
            assertEquals(missing, replies.single().data.getParcelable<DownloadFileRequest>(ServiceState.FAILED.name))
            assertEquals(true, File(present.path).exists())
        }
        // Closing the socket fails the last request, after which FINISHED is sent.
        waitUntil { replies.any { it.what == ServiceState.FINISHED.flag } }
        // stopSelf used the start id 1 that was passed to startCommand.
        assertEquals(1, shadowOf(download.get()).stopSelfId)
    }
}
