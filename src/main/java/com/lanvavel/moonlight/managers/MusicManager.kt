/*
 * Makes sure a music track's mp3 is present under the app's files directory, downloading it
 * through DownloadFileService when it is missing, and exposes the result as an observable
 * up-to-date flag. updateMusicResources sets the flag to false, then binds and starts the service
 * with the download request. On connection it sends the service a Messenger to reply to.
 * DownloadHandler receives status messages whose what field holds ServiceState bit flags: FINISHED
 * stops and unbinds the service and sets the flag to true, and FAILED logs the failed request.
 */
package com.lanvavel.moonlight.managers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.lanvavel.moonlight.models.entities.Music
import com.lanvavel.moonlight.services.ServiceState
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.services.file.DownloadFileService
import java.io.File
import org.koin.ext.getFullName

class MusicManager(private val mContext: Context) {
    companion object {
        /**
         * Nested in the companion but tied to one MusicManager, whose intent, connection and flag
         * it updates; it runs on the looper of the thread that creates it.
         */
        class DownloadHandler(private val musicManager: MusicManager) : Handler() {
            override fun handleMessage(msg: Message) {
                Log.d(DownloadHandler::class.getFullName(), "${msg.what} => ${msg.data}")
                // what is tested as a bit mask, so one message can carry both FINISHED and FAILED,
                // and then both branches run.
                if ((msg.what and ServiceState.FINISHED.flag) != 0) {
                    if (musicManager.downloadIntent != null) {
                        musicManager.mContext.stopService(musicManager.downloadIntent)
                        musicManager.downloadConnection?.let { musicManager.mContext.unbindService(it) }
                        // Nulling the intent and connection keeps a repeated FINISHED from stopping
                        // or unbinding the service again.
                        musicManager.downloadIntent = null
                        musicManager.downloadConnection = null
                    }
                    musicManager.setUpToDate(true)
                }
                if ((msg.what and ServiceState.FAILED.flag) != 0) {
                    // The failed request is read from the message data under the FAILED state's
                    // name; when that entry is missing, the state name is logged instead.
                    val request: DownloadFileService.DownloadFileRequest? = msg.data.getParcelable(ServiceState.FAILED.name)
                    Log.e(
                        DownloadHandler::class.getFullName(), request?.toString() ?: ServiceState.FAILED.name
                    )
                }
            }
        }
    }

    /**
     * It is written with value rather than postValue, so setUpToDate, reset and the handler must
     * run on the main thread.
     */
    private val isUpToDateHolder =  MutableLiveData<Boolean>()
    fun isUpToDate():  Boolean? {
        return isUpToDateHolder.value
    }
    fun setUpToDate(isUp : Boolean?) {
        this.isUpToDateHolder.value = isUp
    }

    fun observeUpdate(owner: LifecycleOwner, observer: Observer<in Boolean>) {
        // Removing the owner's earlier observers first keeps repeated calls from stacking
        // observers on the same owner.
        this.isUpToDateHolder.removeObservers(owner)
        this.isUpToDateHolder.observe(owner, observer)
    }

    fun reset() {
        this.isUpToDateHolder.value = true
    }

    internal var downloadIntent: Intent? = null
    internal var downloadConnection: ServiceConnection? = null
    /**
     * Handed to the service as replyTo, so the service's status messages reach DownloadHandler.
     */
    internal var mDownloadMessenger: Messenger = Messenger(DownloadHandler(this))

    fun updateMusicResources(music: Music) {
        downloadIntent = null
        // Files are grouped in a subdirectory named after music.type.
        val directory = File(mContext.filesDir, music.type ?: "")

        if (!directory.exists()) directory.mkdirs()

        val requests = ArrayList<DownloadFileService.DownloadFileRequest>()
        // For id 7, security s1 and type ambient, this gives 7-s1.mp3, fetched from
        // assetUrl/sound/ambient/7-s1.mp3 and saved under filesDir/ambient. Without a type, the
        // sound segment is followed directly by the file name.
        val fileName = "${music.id}-${music.security}.mp3"
        val file = File("$directory/$fileName")
        if(!file.exists()) {
            requests.add(
                DownloadFileService.DownloadFileRequest(
                    "${ApiService.assetUrl}/sound/${if (music.type != null) "${music.type}/" else ""}${fileName}",
                    "$directory/$fileName"
                )
            )
        }

        // An existing file counts as current without starting the service; its content is not
        // checked.
        if (requests.isEmpty()) {
            setUpToDate(true)
        } else {
            setUpToDate(false)
            downloadIntent = Intent(mContext, DownloadFileService::class.java)
            // The request list and the auto-start option are passed to the service under these
            // extra keys.
            downloadIntent!!.putExtra(
                "DownloadFileService::DOWNLOAD_REQUESTS",
                requests
            )
            downloadIntent!!.putExtra("DownloadFileService::DOWNLOAD_AUTO_START", true)

            mContext.bindService(
                downloadIntent,
                object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName, service: IBinder) {
                        // Sends a message with what set to -1 whose replyTo tells the service
                        // where to send its status.
                        val msg = Message.obtain(DownloadHandler(this@MusicManager), -1)
                        msg.replyTo = mDownloadMessenger
                        Messenger(service).send(msg)
                    }

                    override fun onServiceDisconnected(name: ComponentName?) {
                        // After a disconnect, replies go to a plain Handler that ignores them, so
                        // the flag is no longer updated.
                        mDownloadMessenger = Messenger(Handler())
                    }
                }.also { downloadConnection = it },
                Context.BIND_AUTO_CREATE
            )
            // Starting the service as well as binding it keeps it running until the handler stops
            // and unbinds it on FINISHED.
            mContext.startService(downloadIntent)
        }
    }
}
