/*
 * Fetches files with OkHttp inside a PriorityIntentService. A client binds and sends one message
 * whose replyTo becomes the reply channel, then starts the service with an intent carrying the
 * request list and the auto-start flag. Requests run in order, progress is notified after each
 * one, and a failed request does not stop the rest.
 */
package com.lanvavel.moonlight.services.file

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import com.lanvavel.moonlight.services.PriorityIntentService
import com.lanvavel.moonlight.services.ServiceState
import kotlinx.parcelize.Parcelize
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Downloads each request of "DownloadFileService::DOWNLOAD_REQUESTS" to its path, and reports
 * FAILED (with the request) and FINISHED to the messenger that the bound client sent as replyTo.
 */
class DownloadFileService : PriorityIntentService("DownloadFileService") {
    @Parcelize
    data class DownloadFileRequest(val url: String, val path: String) : Parcelable

    /**
     * Written by the main-looper handler and read by reply from whichever thread runs
     * onHandleIntent.
     */
    @Volatile
    private var mReplyTo: Messenger? = null
    /**
     * Only replyTo is kept; what and data are ignored, and the last sender replaces any earlier
     * one.
     */
    private val mMessenger = Messenger(Handler(Looper.getMainLooper()) { mReplyTo = it.replyTo; true })
    private val mClient = OkHttpClient()

    override fun onBind(intent: Intent): IBinder = mMessenger.binder

    override fun onHandleIntent(intent: Intent?) {
        // Without the flag, including for a null intent, the intent is ignored and nothing is
        // replied.
        if (intent?.getBooleanExtra("DownloadFileService::DOWNLOAD_AUTO_START", false) != true) return
        val requests = intent.getParcelableArrayListExtra<DownloadFileRequest>("DownloadFileService::DOWNLOAD_REQUESTS") ?: return
        requests.forEachIndexed { index, request ->
            try {
                download(request)
            } catch (e: IOException) {
                reply(ServiceState.FAILED.flag, Bundle().apply { putParcelable(ServiceState.FAILED.name, request) })
            }
            // Example: 3 requests report 33, 66 and then 100, since integer division rounds down.
            notifyProgress(100 * (index + 1) / requests.size, "Assets Download")
        }
        // Sent even when requests failed, and always after their FAILED replies.
        reply(ServiceState.FINISHED.flag, Bundle())
    }

    private fun download(request: DownloadFileRequest) {
        mClient.newCall(Request.Builder().url(request.url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("${response.code} ${request.url}")
            val file = File(request.path)
            // Missing parent folders are created, and an existing file is overwritten.
            file.parentFile?.mkdirs()
            file.outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
    }

    private fun reply(what: Int, data: Bundle) {
        // The reply is dropped when no client has sent a message yet.
        mReplyTo?.send(Message.obtain(null, what).also { it.data = data })
    }
}
