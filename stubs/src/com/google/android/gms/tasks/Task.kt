// Stand-in for Play services' Task API (com.google.android.gms.tasks), which no registry here
// serves: a task that the sign-in and cloud-store stand-ins complete at once, in this process.
// Listeners added to a finished task run at once (through the executor, when one is given).
package com.google.android.gms.tasks

import java.util.concurrent.Executor

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

fun interface SuccessContinuation<T, R> {
    fun then(result: T): Task<R>
}

class Task<T> internal constructor(
    private val value: T?,
    private val error: Exception?
) {
    val isComplete: Boolean
        get() = true

    val isSuccessful: Boolean
        get() = error == null

    val isCanceled: Boolean
        get() = false

    val exception: Exception?
        get() = error

    @Suppress("UNCHECKED_CAST")
    val result: T
        get() {
            if (error != null) throw RuntimeExecutionException(error)
            return value as T
        }

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> =
        addOnSuccessListener(Executor { it.run() }, listener)

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in T>): Task<T> {
        if (error == null) executor.execute { (listener as OnSuccessListener<T>).onSuccess(value as T) }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> =
        addOnFailureListener(Executor { it.run() }, listener)

    fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<T> {
        if (error != null) executor.execute { listener.onFailure(error) }
        return this
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }

    fun <R> onSuccessTask(continuation: SuccessContinuation<in T, R>): Task<R> =
        onSuccessTask(Executor { it.run() }, continuation)

    @Suppress("UNCHECKED_CAST")
    fun <R> onSuccessTask(executor: Executor, continuation: SuccessContinuation<in T, R>): Task<R> {
        if (error != null) return Tasks.forException(error)
        return try {
            (continuation as SuccessContinuation<T, R>).then(value as T)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)

object Tasks {
    @JvmStatic
    fun <T> forResult(result: T): Task<T> = Task(result, null)

    @JvmStatic
    fun <T> forException(e: Exception): Task<T> = Task(null, e)
}
