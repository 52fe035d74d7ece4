/*
 * Seeds and inspects the process-wide database by slash-separated path.
 */
package com.mivabex.sync

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/** Reads and writes the in-memory database, as the desktop and the admin do. */
object TestDatabase {
    fun write(path: String, value: Any?) = FirebaseDatabase.getInstance().getReference(path).setValue(value)

    /**
     * Returns the value only because the stub calls the listener before
     * addListenerForSingleValueEvent returns; with asynchronous delivery it would return null.
     */
    fun read(path: String): Any? {
        var result: Any? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { result = snapshot.getValue(Any::class.java) }
            override fun onCancelled(error: DatabaseError) {}
        })
        return result
    }

    /**
     * Expiry defaults to one hour ahead, in seconds since the epoch; the password is always pw.
     */
    fun account(roll: String, expiry: Long = System.currentTimeMillis() / 1000 + 3600, suspended: Boolean = false) =
        write("users/$roll", mapOf("password" to "pw", "name" to "Asha", "suspended" to suspended,
            "active_addons" to mapOf("sync_app_expiry" to expiry)))
}
