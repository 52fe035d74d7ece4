/*
 * Runs ClipboardSyncService under Robolectric against the in-memory database, checking both sync
 * directions, the presence heartbeat and shutdown. Each test uses its own roll, s1 to s5, because
 * the database is one instance for the whole process and keeps data between tests. Desktop writes
 * go through TestDatabase, whose listeners fire during the write, so each assertion follows its
 * write directly; the heartbeat is driven by idling the main looper.
 */
package com.mivabex.sync

import android.app.Notification.EXTRA_TEXT
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import com.mivabex.sync.TestDatabase.read
import com.mivabex.sync.TestDatabase.write
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildService
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ClipboardSyncServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val clipboard = context.getSystemService(ClipboardManager::class.java)

    /**
     * Builds, creates and starts the service with flags 0 and start id 1, returning the service
     * instance.
     */
    private fun start(roll: String?) = buildService(ClipboardSyncService::class.java,
        Intent(context, ClipboardSyncService::class.java).putExtra("PAIRING_CODE", roll)).create().startCommand(0, 1).get()

    private fun notice() = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(1)
        .extras.getString(EXTRA_TEXT)
    private fun clip() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()
    private fun copy(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("", text))
    /**
     * Null once the presence node has been removed; read back as Long because the stub stores
     * whole numbers as Long.
     */
    private fun lastSeen(roll: String) = read("users/$roll/presence/last_seen") as Long?
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun fromDesktop(roll: String, text: String, source: String = "desktop") =
        write("users/$roll/clipboard", mapOf("text" to text, "timestamp" to 1L, "source" to source))

    @Test
    fun startGoesForegroundOnlyWithAPairingCode() {
        val notification = shadowOf(start("s1")).lastForegroundNotification
        assertEquals("Connected - Roll: s1", notification.extras.getString(EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertTrue(ClipboardSyncService.isRunning)

        // Both a null and an empty code must make the service return START_NOT_STICKY and stop
        // itself; each case gets a fresh instance.
        for (roll in listOf(null, "")) {
            val service = buildService(ClipboardSyncService::class.java).create().get()
            assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Intent().putExtra("PAIRING_CODE", roll), 0, 1))
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
    }

    @Test
    fun desktopTextReachesThePhoneClipboard() {
        start("s2")
        fromDesktop("s2", "from pc")
        assertEquals("from pc", clip())
        assertEquals("Synced from desktop", notice())
        // Still desktop, so applying the text did not write it back as a phone copy.
        assertEquals("desktop", read("users/s2/clipboard/source"))

        // Writes marked as from android, or with empty text, must leave the clipboard unchanged.
        fromDesktop("s2", "mine", source = "android")
        fromDesktop("s2", "")
        assertEquals("from pc", clip())
    }

    @Test
    fun phoneCopyIsSentToTheDesktop() {
        start("s3")
        val before = System.currentTimeMillis()
        copy("from phone")
        assertEquals("from phone", read("users/s3/clipboard/text"))
        assertEquals("android", read("users/s3/clipboard/source"))
        // This timestamp is in milliseconds, while last_seen is in seconds.
        assertTrue(read("users/s3/clipboard/timestamp") as Long >= before)
        assertEquals("Synced to desktop", notice())
    }

    @Test
    fun presenceIsWrittenEveryFifteenSeconds() {
        start("s4")
        assertEquals(System.currentTimeMillis() / 1000.0, lastSeen("s4")!!.toDouble(), 2.0)
        write("users/s4/presence", null)
        // With the presence node removed, 14 s of idling must bring no write and the 15th second
        // one.
        idle(14)
        assertNull(lastSeen("s4"))
        idle(1)
        assertNotNull(lastSeen("s4"))
    }

    @Test
    fun stopEndsBothDirectionsAndTheHeartbeat() {
        // A second start command before onDestroy checks that a repeated start leaves no heartbeat
        // or listener running after destroy.
        start("s5").apply { onStartCommand(Intent().putExtra("PAIRING_CODE", "s5"), 0, 2) }.onDestroy()
        assertFalse(ClipboardSyncService.isRunning)
        write("users/s5/presence", null)
        idle(15)
        assertNull(lastSeen("s5"))

        fromDesktop("s5", "late")
        assertNotEquals("late", clip())
        copy("after stop")
        assertEquals("late", read("users/s5/clipboard/text"))
    }
}
