/*
 * Queues each start intent onto one background HandlerThread with a chosen priority, where
 * subclasses handle the intents one at a time in onHandleIntent while the service stays in the
 * foreground. onCreate must run before onStartCommand, because it sets the lateinit looper and
 * handler. Each start posts a message that carries its startId, then shows the notification and
 * enters the foreground. After handling, the handler leaves the foreground and calls stopSelf with
 * that id. notifyProgress posts under the same notification id, so it replaces the start
 * notification on the shared channel.
 */
package com.lanvavel.moonlight.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

abstract class PriorityIntentService(val name: String,
                                     private val priority: Int = Process.THREAD_PRIORITY_DEFAULT) : Service() {
    /**
     * Set in onCreate; reading either field before that throws
     * UninitializedPropertyAccessException.
     */
    @Volatile
    private lateinit var mServiceLooper: Looper
    @Volatile
    private lateinit var mServiceHandler: ServiceHandler

    companion object {
        private const val CHANNEL_ID = "Service Notifications"
        private const val NOTIFICATION_ID = 1
    }

    /**
     * Runs on the HandlerThread's looper, so onHandleIntent executes off the main thread, one
     * message at a time in arrival order.
     */
    private inner class ServiceHandler(looper: Looper): Handler(looper) {
        override fun handleMessage(msg: Message) {
            (msg.obj as? Intent)?.let { onHandleIntent(it) }
            // Runs after every message, even when obj is null or not an Intent, so each message
            // ends foreground state; the service stops only once no later start is queued.
            stopForeground(true)
            stopSelf(msg.arg1)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val thread = HandlerThread("IntentService[$name]", priority)
        thread.start()

        // The thread must be started first, since getLooper on an unstarted thread returns null
        // instead of waiting for the looper.
        mServiceLooper = thread.looper
        mServiceHandler = ServiceHandler(mServiceLooper)
    }

    /**
     * With START_STICKY, a system restart can deliver a null intent, so the message obj is null
     * and the handler skips onHandleIntent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        mServiceHandler.obtainMessage().also { msg ->
            msg.arg1 = startId
            msg.obj = intent
            mServiceHandler.sendMessage(msg)
        }

        // Creates the channel when it is missing or set to IMPORTANCE_NONE; below O the check
        // reflects app-level settings and creation does nothing.
        if( !isNotificationChannelEnabled() )
            createNotificationChannel()

        // The icon is looked up by resource name; getIdentifier returns 0 if no such drawable
        // exists.
        val id = resources.getIdentifier("img_avatar_aaron_xml", "drawable", packageName)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Assets Download")
            .setSmallIcon(id)
            .build()

        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification)
        startForeground(NOTIFICATION_ID, notification)

        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Stops the worker looper; messages still queued at that point are discarded.
     */
    override fun onDestroy() {
        mServiceLooper.quit()
    }

    /**
     * Replaces the notification under NOTIFICATION_ID with a determinate bar out of 100, so
     * progress 40 shows a bar 40% full and the text "40%". setOnlyAlertOnce keeps repeated updates
     * silent.
     */
    fun notifyProgress(progress: Int, message: String) {
        val id = resources.getIdentifier("img_avatar_aaron_xml", "drawable", packageName)
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(message)
            .setContentText("$progress%")
            .setSmallIcon(id)
            .setVibrate(null)
            .setOnlyAlertOnce(true)

        NotificationManagerCompat.from(this).apply {
            builder.setProgress(100, progress, false)
            notify(NOTIFICATION_ID, builder.build())
        }
    }

    protected abstract fun onHandleIntent(intent: Intent?)

    private fun createNotificationChannel() {
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW)
            channel.description = "Notifications for internal services"
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * On O and above, true only if the channel exists and its importance is not NONE; below O,
     * whether the app's notifications are enabled.
     */
    private fun isNotificationChannelEnabled(): Boolean {
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (!TextUtils.isEmpty(CHANNEL_ID)) {
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channel = notificationManager.getNotificationChannel(CHANNEL_ID)
                if (channel != null)
                    return channel.importance != NotificationManager.IMPORTANCE_NONE
            }
            return false
        } else {
            return NotificationManagerCompat.from(this).areNotificationsEnabled()
        }
    }
}
