// Stand-in for the RuStore SDKs' Task (the SDKs are not served here): a finished call with success and failure listeners.
package ru.rustore.sdk.core.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(throwable: Throwable)
}

class Task<T> private constructor(private val result: Result<T>) {

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        result.onSuccess { listener.onSuccess(it) }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        result.onFailure { listener.onFailure(it) }
        return this
    }

    companion object {
        /** Runs the store call; what it throws is the task's failure. */
        fun <T> of(call: () -> T): Task<T> = Task(runCatching(call))
    }
}
