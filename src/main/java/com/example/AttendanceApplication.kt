/*
 * Initializes Firebase once when the Android process starts. The call is skipped if an app
 * instance already exists, and any failure is logged rather than rethrown.
 */
package com.example

import android.app.Application
import android.util.Log
import com.google.firebase.FirebaseApp

class AttendanceApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        try {
            // getApps is checked first so that initializeApp is not called again for an
            // already-created default app.
            if (FirebaseApp.getApps(this).isEmpty()) {
                val app = FirebaseApp.initializeApp(this)
                Log.d("AttendanceApp", "Firebase initialized: ${app?.name}")
            } else {
                Log.d("AttendanceApp", "Firebase already initialized")
            }
        } catch (e: Exception) {
            Log.e("AttendanceApp", "Error initializing Firebase: ${e.message}", e)
        }
    }
}
