// Stand-in for the Firebase Realtime Database client, whose server is Google's cloud: an in-memory
// tree shared by the whole process, with only the members FirebaseManager calls.
package com.google.firebase.database

import java.lang.reflect.Modifier

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val message: String)

class FirebaseDatabase private constructor() {
    private var root: Any? = null
    private val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()

    /**
     * No path check here, unlike the library, which rejects '.', '#', '$', '[' and ']'.
     */
    fun getReference(path: String) = DatabaseReference(this, path.split("/").filter { it.isNotEmpty() })

    internal fun read(keys: List<String>) = DataSnapshot(keys.fold(root) { node, key -> (node as? Map<*, *>)?.get(key) })

    internal fun write(keys: List<String>, value: Any?) {
        root = put(root, keys, toTree(value))
        listeners.toList().filter { (at, _) -> at.take(keys.size) == keys.take(at.size) }
            .forEach { (at, listener) -> listener.onDataChange(read(at)) }
    }

    internal fun listen(keys: List<String>, listener: ValueEventListener) {
        listeners += keys to listener
        listener.onDataChange(read(keys))
    }

    internal fun unlisten(listener: ValueEventListener) = listeners.removeAll { it.second == listener }

    private fun put(node: Any?, keys: List<String>, value: Any?): Any? {
        if (keys.isEmpty()) return value
        val map = (node as? Map<*, *>)?.mapKeys { it.key.toString() }?.toMutableMap() ?: mutableMapOf()
        val child = put(map[keys[0]], keys.drop(1), value)
        if (child == null) map.remove(keys[0]) else map[keys[0]] = child
        return map.ifEmpty { null }
    }

    private fun toTree(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Double, is Float -> value
        is Number -> value.toLong()
        is Map<*, *> -> value.entries.associate { it.key.toString() to toTree(it.value) }
            .filterValues { it != null }.ifEmpty { null }
        else -> value.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
            .associate { it.isAccessible = true; it.name to toTree(it.get(value)) }
    }

    companion object {
        private val instance = FirebaseDatabase()
        @JvmStatic fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val keys: List<String>) {
    /**
     * Writes and fires matching listeners before returning, with no Task, unlike the library's
     * setValue, which returns a Task and fires events asynchronously.
     */
    fun setValue(value: Any?) = db.write(keys, value)
    fun addValueEventListener(listener: ValueEventListener) = db.listen(keys, listener)
    fun addListenerForSingleValueEvent(listener: ValueEventListener) = listener.onDataChange(db.read(keys))
    /**
     * Drops the listener from every path, unlike the library, which removes it only at this
     * reference.
     */
    fun removeEventListener(listener: ValueEventListener) { db.unlisten(listener) }
}

class DataSnapshot internal constructor(private val value: Any?) {
    fun exists() = value != null
    fun child(name: String) = DataSnapshot((value as? Map<*, *>)?.get(name))

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getValue(type: Class<T>): T? = when {
        type.kotlin.javaObjectType.isInstance(value) -> value as T
        value !is Map<*, *> -> null
        else -> type.getDeclaredConstructor().newInstance().also { obj ->
            type.declaredFields.filter { value.containsKey(it.name) }.forEach { field ->
                child(field.name).getValue(field.type)?.let { field.isAccessible = true; field.set(obj, it) }
            }
        }
    }
}
