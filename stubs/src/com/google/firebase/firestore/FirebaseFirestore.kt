// Stand-in for Cloud Firestore (com.google.firebase.firestore), which no registry here serves: a
// small document store kept in this process's memory. Documents are field maps held under their
// collection path (for example users/<uid>/stations), so each user's documents stay apart. It
// supports what the app uses: collection/document references, get, set, delete and batched writes.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    // collection path -> (document id -> fields), in insertion order
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun document(documentPath: String): DocumentReference {
        val slash = documentPath.lastIndexOf('/')
        return DocumentReference(this, documentPath.substring(0, slash), documentPath.substring(slash + 1))
    }

    fun batch(): WriteBatch = WriteBatch(this)

    fun runBatch(function: WriteBatch.Function): Task<Void?> {
        val batch = batch()
        function.apply(batch)
        return batch.commit()
    }

    internal fun read(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(collections) {
        collections[collectionPath]?.map { it.key to it.value }.orEmpty()
    }

    internal fun read(collectionPath: String, id: String): Map<String, Any?>? = synchronized(collections) {
        collections[collectionPath]?.get(id)
    }

    internal fun write(writes: List<Triple<DocumentReference, Map<String, Any?>?, Boolean>>) = synchronized(collections) {
        for ((ref, data, merge) in writes) {
            val documents = collections.getOrPut(ref.parentPath) { LinkedHashMap() }
            when {
                data == null -> documents.remove(ref.id)
                // This merge replaces top-level fields only. Real Firestore, with
                // SetOptions.merge, merges nested maps field by field.
                merge -> documents[ref.id] = documents[ref.id].orEmpty() + data
                else -> documents[ref.id] = HashMap(data)
            }
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

open class Query internal constructor(
    @JvmField internal val firestore: FirebaseFirestore,
    @JvmField internal val path: String
) {
    /**
     * These tasks are already complete when they are returned. Real Firestore completes them
     * asynchronously, and it returns a query's documents ordered by document id, not in insertion
     * order.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(
        QuerySnapshot(firestore.read(path).map { (id, data) ->
            QueryDocumentSnapshot(DocumentReference(firestore, path, id), data)
        })
    )
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    val id: String
        get() = path.substringAfterLast('/')

    fun getPath(): String = path

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, path, documentPath)

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document(java.util.UUID.randomUUID().toString().replace("-", "").take(20))
        return ref.set(data).onSuccessTask { Tasks.forResult(ref) }
    }
}

class DocumentReference internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val parentPath: String,
    val id: String
) {
    val path: String
        get() = "$parentPath/$id"

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, firestore.read(parentPath, id)))

    fun set(data: Map<String, Any?>): Task<Void?> = firestore.batch().set(this, data).commit()

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void?> = firestore.batch().set(this, data, options).commit()

    fun delete(): Task<Void?> = firestore.batch().delete(this).commit()
}

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val fields: Map<String, Any?>?
) {
    val id: String
        get() = reference.id

    fun exists(): Boolean = fields != null

    fun getData(): Map<String, Any?>? = fields?.let { HashMap(it) }

    fun contains(field: String): Boolean = fields?.containsKey(field) == true

    /**
     * The field name is looked up as a single key. Real Firestore also reads dotted paths such as
     * "a.b" as nested fields.
     */
    fun get(field: String): Any? = fields?.get(field)

    /** The field as [valueType]; a value of another type is an error, as in Firestore. */
    fun <T> get(field: String, valueType: Class<T>): T? {
        val value = fields?.get(field) ?: return null
        if (!valueType.isInstance(value)) {
            throw RuntimeException("Field '$field' is not a ${valueType.simpleName}")
        }
        return valueType.cast(value)
    }

    fun getString(field: String): String? = get(field, String::class.java)

    fun getLong(field: String): Long? = get(field, Number::class.java)?.toLong()
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Map<String, Any?>) :
    DocumentSnapshot(reference, fields) {
    override fun toString(): String = "QueryDocumentSnapshot(${reference.path})"
}

class QuerySnapshot internal constructor(val documents: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    val isEmpty: Boolean
        get() = documents.isEmpty()

    fun size(): Int = documents.size

    override fun iterator(): Iterator<QueryDocumentSnapshot> = documents.iterator()
}

/** Writes applied together on commit. */
class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    fun interface Function {
        fun apply(batch: WriteBatch)
    }

    private val writes = ArrayList<Triple<DocumentReference, Map<String, Any?>?, Boolean>>()

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch = apply {
        writes += Triple(documentRef, data, false)
    }

    fun set(documentRef: DocumentReference, data: Map<String, Any?>, options: SetOptions): WriteBatch = apply {
        writes += Triple(documentRef, data, options.merge)
    }

    fun delete(documentRef: DocumentReference): WriteBatch = apply {
        writes += Triple(documentRef, null, false)
    }

    /**
     * This batch can be committed more than once. Real Firestore throws on a second commit.
     */
    fun commit(): Task<Void?> {
        firestore.write(writes.toList())
        return Tasks.forResult<Void?>(null)
    }
}
