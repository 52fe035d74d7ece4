/*
 * Drives MainActivity's form under Robolectric and checks which service intents it sends and what
 * status it shows. Accounts are seeded straight into the in-memory database with
 * TestDatabase.account, and each test uses its own roll since that database persists for the whole
 * process. Each assertion follows its click directly, with no idling.
 */
package com.mivabex.sync

import android.view.ViewGroup
import android.widget.TextView
import com.mivabex.sync.TestDatabase.account
import com.mivabex.sync.TestDatabase.read
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = shadowOf(activity.application)
    /**
     * The content view's only child is the form layout; casting every child to TextView holds
     * because Button and EditText both extend it.
     */
    private val views = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
        .let { group -> (0 until group.childCount).map { group.getChildAt(it) as TextView } }
    private val status get() = views.last().text.toString()

    /** The view whose label or hint is [name]. */
    private fun view(name: String) = views.first { it.text.toString() == name || it.hint?.toString() == name }

    private fun connect(roll: String, password: String = "pw") {
        view("Roll").text = roll
        view("Password").text = password
        view("Connect").performClick()
    }

    @Test
    fun connectStartsTheSyncWithTheRoll() {
        account("m1")
        connect("m1")
        // Taking the intent removes it from the shadow's queue.
        val started = app.nextStartedService
        assertEquals(ClipboardSyncService::class.java.name, started.component!!.className)
        assertEquals("m1", started.getStringExtra("PAIRING_CODE"))
        assertEquals("Welcome, Asha", status)
    }

    @Test
    fun refusedSignInsStartNothing() {
        account("m2")
        account("m3", suspended = true)
        // An expiry equal to the current second is refused.
        account("m4", expiry = System.currentTimeMillis() / 1000)
        for ((roll, password, message) in listOf(
            Triple("nobody", "pw", "Account not found."),
            Triple("m2", "wrong", "Incorrect password."),
            Triple("m3", "pw", "Account suspended. Contact admin."),
            Triple("m4", "pw", "Sync add-on is not active.")
        )) {
            connect(roll, password)
            assertEquals(message, status)
            // Checked per case, so a start queued by any one attempt would show up at its own
            // iteration.
            assertNull(app.nextStartedService)
        }
    }

    @Test
    fun sendWritesAManualClipAfterConnect() {
        account("m5")
        connect("m5")
        view("Text to send").text = "hello"
        view("Send").performClick()
        assertEquals("hello", read("users/m5/clipboard/text"))
        assertEquals("android_manual", read("users/m5/clipboard/source"))
    }

    @Test
    fun disconnectStopsTheSync() {
        // Stop is issued even without a prior connect.
        view("Disconnect").performClick()
        assertEquals(ClipboardSyncService::class.java.name, app.nextStoppedService.component!!.className)
    }
}
