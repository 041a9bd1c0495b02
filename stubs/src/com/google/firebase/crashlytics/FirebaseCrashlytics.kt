// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), which no registry here
// serves: it takes the user id and custom keys that the app sets and sends nothing anywhere (no
// network).
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    fun setUserId(identifier: String) {
    }

    fun setCustomKey(key: String, value: String) {
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
