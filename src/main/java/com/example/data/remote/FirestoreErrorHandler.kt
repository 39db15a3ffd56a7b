/*
 * Logs a failed operation's name and exception, with stack trace, at error level.
 */
package com.example.data.remote

import android.util.Log

object FirestoreErrorHandler {
    private const val TAG = "FirestoreError"

    fun logError(operation: String, exception: Exception) {
        Log.e(TAG, "$operation failed: ${exception.message}", exception)
    }
}
