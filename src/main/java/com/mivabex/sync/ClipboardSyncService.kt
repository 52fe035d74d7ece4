/*
 * Keeps this device's clipboard mirrored with a per-user database node while running as a
 * foreground service. onStartCommand reads the pairing code into roll, posts the ongoing
 * notification, starts a repeating presence heartbeat, subscribes to remote clipboard writes and
 * registers a local clipboard listener. Both directions share lastClipboardText, so text placed on
 * the clipboard from the desktop is not sent back. onDestroy stops the heartbeat, removes the
 * listener and drops the subscription.
 */
package com.mivabex.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat

class ClipboardSyncService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "clipboard_sync"
        private const val PRESENCE_INTERVAL_MS = 15000L // Update presence every 15 seconds
        /**
         * Set true after startForeground in onStartCommand and false in onDestroy.
         */
        var isRunning = false
    }

    private lateinit var clipboardManager: ClipboardManager
    private lateinit var firebaseManager: FirebaseManager
    /**
     * Stays empty until onStartCommand reads a pairing code, and the heartbeat skips its write
     * while it is empty.
     */
    private var roll: String = ""
    /**
     * Holds the last text seen in either direction. When setPrimaryClip applies remote text,
     * clipListener fires with that same text and skips the upload.
     */
    private var lastClipboardText: String = ""

    // Handler for periodic presence updates
    private val presenceHandler = Handler(Looper.getMainLooper())
    /**
     * Writes presence and then reposts itself. One run() call therefore starts a chain every 15 s
     * that only removeCallbacks ends.
     */
    private val presenceRunnable = object : Runnable {
        override fun run() {
            if (roll.isNotEmpty()) {
                firebaseManager.updatePresence(roll)
            }
            presenceHandler.postDelayed(this, PRESENCE_INTERVAL_MS)
        }
    }

    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        val clip = clipboardManager.primaryClip
        if (clip != null && clip.itemCount > 0) {
            // Only the first item is read. A clip with no text yields an empty string, which the
            // check below ignores.
            val text = clip.getItemAt(0).text?.toString() ?: ""
            if (text != lastClipboardText && text.isNotEmpty()) {
                lastClipboardText = text
                firebaseManager.sendClipboard(roll, text)
                updateNotification("Synced to desktop")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        firebaseManager = FirebaseManager()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        roll = intent?.getStringExtra("PAIRING_CODE") ?: ""
        if (roll.isEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }

        val notification = createNotification("Connected - Roll: $roll")
        startForeground(NOTIFICATION_ID, notification)
        isRunning = true

        // Start periodic presence updates
        presenceHandler.removeCallbacks(presenceRunnable)
        // Clearing pending posts first means a repeated start restarts the chain instead of
        // running two. run() sends the first heartbeat at once.
        presenceRunnable.run()

        firebaseManager.connectToUserClipboard(roll, { text ->
            if (text != lastClipboardText && text.isNotEmpty()) {
                lastClipboardText = text
                val clip = ClipData.newPlainText("synced", text)
                clipboardManager.setPrimaryClip(clip)
                updateNotification("Synced from desktop")
            }
        }, { error ->
            updateNotification("Error: $error")
        })

        // Watch for local clipboard changes
        clipboardManager.removePrimaryClipChangedListener(clipListener)
        // Removing before adding keeps a single registration when onStartCommand runs more than
        // once.
        clipboardManager.addPrimaryClipChangedListener(clipListener)

        // If the system recreates the service with a null intent, roll becomes empty and the check
        // above stops it.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        presenceHandler.removeCallbacks(presenceRunnable)
        clipboardManager.removePrimaryClipChangedListener(clipListener)
        isRunning = false
        firebaseManager.disconnect()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Clipboard Sync",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Clipboard synchronization service"
            }
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun createNotification(message: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("MivaBex Sync")
            .setContentText(message)
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    /**
     * Reposting under NOTIFICATION_ID replaces the foreground notification's text instead of
     * adding a second notification.
     */
    private fun updateNotification(message: String) {
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(NOTIFICATION_ID, createNotification(message))
    }
}
