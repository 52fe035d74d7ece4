/*
 * A single form, built in code, that signs a roll in through FirebaseManager and starts or stops
 * ClipboardSyncService. Connect starts the service in the foreground, with the roll as
 * PAIRING_CODE, only when sign-in succeeds and the add-on expiry lies in the future, and only then
 * stores the roll. Send uses that stored roll rather than the field, and Disconnect leaves it set.
 */
package com.mivabex.sync

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class MainActivity : Activity() {

    private val firebaseManager = FirebaseManager()
    private lateinit var rollInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var textInput: EditText
    private lateinit var statusText: TextView
    /**
     * Empty until a connect succeeds; send() refuses while it is empty.
     */
    private var roll: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rollInput = EditText(this).apply { hint = "Roll" }
        passwordInput = EditText(this).apply {
            hint = "Password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        textInput = EditText(this).apply { hint = "Text to send" }
        statusText = TextView(this)
        statusText.text = if (ClipboardSyncService.isRunning) "Sync is running" else "Sync is stopped"

        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        listOf(rollInput, passwordInput, button("Connect", ::connect), button("Disconnect", ::disconnect),
            textInput, button("Send", ::send), statusText).forEach(layout::addView)
        setContentView(layout)
    }

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply { text = label; setOnClickListener { onClick() } }

    private fun connect() {
        val roll = rollInput.text.toString()
        firebaseManager.authenticate(roll, passwordInput.text.toString(), { name, expiry ->
            // The expiry is in seconds since the epoch
            if (expiry <= System.currentTimeMillis() / 1000) {
                // An expiry equal to the current second counts as ended: at 1000.9 s the integer
                // division gives 1000, so an expiry of 1000 is refused.
                statusText.text = "Sync add-on is not active."
            } else {
                this.roll = roll
                // Android requires a service started this way to call startForeground soon after
                // it starts.
                startForegroundService(Intent(this, ClipboardSyncService::class.java).putExtra("PAIRING_CODE", roll))
                statusText.text = "Welcome, $name"
            }
        }, { error -> statusText.text = error })
    }

    private fun disconnect() {
        stopService(Intent(this, ClipboardSyncService::class.java))
        statusText.text = "Disconnected"
    }

    private fun send() {
        if (roll.isEmpty()) {
            statusText.text = "Connect first."
            return
        }
        // The status is set straight away, without waiting on the write.
        firebaseManager.sendManualClipboard(roll, textInput.text.toString())
        statusText.text = "Sent to desktop"
    }
}
