// Stand-in for Google Play services' Task: an already completed task holding its result.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T>(private val result: T) {
    /** The task is complete, so the listener runs at once with the result. */
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        listener.onSuccess(result)
        return this
    }
}
