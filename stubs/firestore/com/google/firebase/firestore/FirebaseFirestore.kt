// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served and no Firestore
// server can be had): an in-memory document store per FirebaseApp and database, with only the members
// the app calls. Objects become documents and back through Gson; calls return completed gms Tasks;
// snapshot listeners get the current state on registration and again after each write that changes it.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.IdentityHashMap
import java.util.TreeMap

private val gson = GsonBuilder().serializeNulls().create()

class FirebaseFirestore private constructor() {
    /** Documents by path ("collection/id"), in path order as Firestore orders by document id. */
    internal val documents = TreeMap<String, JsonObject>()
    private val watchers = mutableListOf<() -> Unit>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun write(path: String, change: (JsonObject?) -> JsonObject?): Task<Void> {
        val data = change(documents[path])
        if (data == null) documents.remove(path) else documents[path] = data
        // Every listener runs here on the writing thread before write returns, and the returned
        // Task is already complete. Real Firestore delivers snapshot events through the listener's
        // executor (the main thread by default) and completes a write's Task only once the backend
        // has committed it.
        watchers.toList().forEach { it() }
        return Tasks.forResult(null)
    }

    internal fun <T : Any> listen(read: () -> T, listener: EventListener<T>): ListenerRegistration {
        var last: T? = null
        val watcher = {
            val now = read()
            if (now != last) {
                last = now
                listener.onEvent(now, null)
            }
        }
        watchers += watcher
        // The first snapshot arrives synchronously inside addSnapshotListener, whereas real
        // Firestore delivers it later through the executor; the error argument here is always
        // null.
        watcher()
        return ListenerRegistration { watchers -= watcher }
    }

    companion object {
        private val instances = IdentityHashMap<FirebaseApp, MutableMap<String, FirebaseFirestore>>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseFirestore = getInstance(app, "(default)")

        @JvmStatic
        fun getInstance(app: FirebaseApp, database: String): FirebaseFirestore =
            instances.getOrPut(app) { HashMap() }.getOrPut(database) { FirebaseFirestore() }
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, JsonElement>> = emptyList(),
    private val max: Long = Long.MAX_VALUE
) {
    fun whereEqualTo(field: String, value: Any?) = Query(firestore, path, filters + (field to gson.toJsonTree(value)), max)

    fun limit(limit: Long) = Query(firestore, path, filters, limit)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) = firestore.listen(::snapshot, listener)

    private fun snapshot() = QuerySnapshot(
        firestore.documents.filterKeys { it.substringBeforeLast('/') == path }.values
            .filter { data -> filters.all { (field, value) -> data.get(field) == value } }
            .take(max.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            .map { DocumentSnapshot(it) }
    )
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Any): Task<Void> = firestore.write(path) { gson.toJsonTree(data).asJsonObject }

    /** SetOptions.merge(): the given fields replace their old values, the others stay; mergeFields: only the named ones. */
    fun set(data: Any, options: SetOptions): Task<Void> = firestore.write(path) { old ->
        (old?.deepCopy() ?: JsonObject()).apply {
            gson.toJsonTree(data).asJsonObject.entrySet().forEach { (field, value) ->
                if (options.fields == null || field in options.fields) add(field, value)
            }
        }
    }

    fun update(data: Map<String, Any?>): Task<Void> {
        if (path !in firestore.documents) return Tasks.forException(FirebaseFirestoreException("No document to update: $path"))
        return firestore.write(path) { old ->
            old!!.deepCopy().apply { data.forEach { (field, value) -> add(field, gson.toJsonTree(value)) } }
        }
    }

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun delete(): Task<Void> = firestore.write(path) { null }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) = firestore.listen(::snapshot, listener)

    private fun snapshot() = DocumentSnapshot(firestore.documents[path])
}

data class DocumentSnapshot internal constructor(private val data: JsonObject?) {
    fun exists() = data != null

    fun <T> toObject(valueClass: Class<T>): T? = data?.let { gson.fromJson(it, valueClass) }
}

data class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
}

class SetOptions private constructor(internal val fields: List<String>?) {
    companion object {
        @JvmStatic
        fun merge() = SetOptions(null)

        @JvmStatic
        fun mergeFields(vararg fields: String) = SetOptions(fields.toList())
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : FirebaseException(message)
