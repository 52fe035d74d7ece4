/*
 * Wraps the users/<roll> database paths the app uses. These are a one-shot credential read, a
 * persistent clipboard listener, whole-node clipboard overwrites and a presence heartbeat. Only
 * one clipboard subscription is held, in currentRef and listener. connectToUserClipboard calls
 * disconnect first, so switching roll drops the old subscription. Each clipboard write stores a
 * source tag, and listeners use it to tell desktop writes from their own.
 */
package com.mivabex.sync

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class FirebaseManager {

    private val database: FirebaseDatabase = FirebaseDatabase.getInstance()
    private var currentRef: DatabaseReference? = null
    private var listener: ValueEventListener? = null

    /**
     * The default values provide the no-argument constructor that
     * getValue(ClipboardData::class.java) needs to map a snapshot.
     */
    data class ClipboardData(
        val text: String = "",
        val timestamp: Long = 0,
        val source: String = ""
    )

    // ──────────────────────────────────────────────────────
    // AUTHENTICATE: Validates roll + password + suspension
    // ──────────────────────────────────────────────────────
    fun authenticate(
        roll: String,
        pass: String,
        onSuccess: (name: String, expiry: Long) -> Unit,
        onError: (String) -> Unit
    ) {
        val userRef = database.getReference("users/$roll")

        /**
         * The callbacks fire once, and the listener is not kept afterwards.
         */
        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (!snapshot.exists()) {
                    onError("Account not found.")
                    return
                }

                val storedPassword = snapshot.child("password").getValue(String::class.java)
                // Missing fields default to not suspended and an expiry of 0. An account without
                // them therefore succeeds with expiry 0.
                val isSuspended = snapshot.child("suspended").getValue(Boolean::class.java) ?: false
                val expiry = snapshot.child("active_addons").child("sync_app_expiry").getValue(Long::class.java) ?: 0L

                // A password mismatch is checked before suspension, so the suspension message only
                // appears after a correct password.
                when {
                    storedPassword != pass -> onError("Incorrect password.")
                    isSuspended -> onError("Account suspended. Contact admin.")
                    else -> {
                        // Falls back to the roll when no name is stored.
                        val userName = snapshot.child("name").getValue(String::class.java) ?: roll
                        onSuccess(userName, expiry)
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                onError(error.message)
            }
        })
    }

    // ──────────────────────────────────────────────────────
    // LISTEN: Real-time clipboard from desktop
    // ──────────────────────────────────────────────────────
    fun connectToUserClipboard(
        roll: String,
        onDataChange: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            disconnect()
            currentRef = database.getReference("users/$roll/clipboard")

            listener = object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val data = snapshot.getValue(ClipboardData::class.java)
                    // This device writes source "android" or "android_manual", so only writes
                    // tagged "desktop" with non-empty text reach the callback.
                    if (data != null && data.text.isNotEmpty() && data.source == "desktop") {
                        onDataChange(data.text)
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    onError(error.message)
                }
            }
            // addValueEventListener also delivers the current value at once, so text already
            // stored by the desktop is applied on connect.
            currentRef?.addValueEventListener(listener!!)
        } catch (e: Exception) {
            // Setup failures are reported through onError instead of being thrown to the caller.
            onError(e.message ?: "Unknown error")
        }
    }

    // ──────────────────────────────────────────────────────
    // WRITE: Send local clipboard to desktop
    // ──────────────────────────────────────────────────────
    fun sendClipboard(roll: String, text: String) {
        val ref = database.getReference("users/$roll/clipboard")
        // Overwrites the whole clipboard node, replacing whatever the desktop last wrote, and
        // stamps it in milliseconds.
        ref.setValue(ClipboardData(text, System.currentTimeMillis(), "android"))
    }

    fun sendManualClipboard(roll: String, text: String) {
        val ref = database.getReference("users/$roll/clipboard")
        ref.setValue(ClipboardData(text, System.currentTimeMillis(), "android_manual"))
    }

    // ──────────────────────────────────────────────────────
    // PRESENCE: Heartbeat — writes the last-seen time in seconds
    // ──────────────────────────────────────────────────────
    fun updatePresence(roll: String) {
        val ref = database.getReference("users/$roll/presence")
        // The value is whole seconds, so 12345678 ms is stored as 12345.
        ref.setValue(mapOf("last_seen" to (System.currentTimeMillis() / 1000)))
    }

    fun disconnect() {
        // Detaches only from the reference the listener was added to. The listener object stays
        // until the next connect replaces it.
        listener?.let { currentRef?.removeEventListener(it) }
        currentRef = null
    }
}
