// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), which no registry here
// serves: it only records the user id and custom keys in this process; nothing is written out or
// sent (no network).
package com.google.firebase.crashlytics

import java.util.concurrent.ConcurrentHashMap

class FirebaseCrashlytics private constructor() {
    @Volatile
    var userId: String? = null
        private set

    val customKeys: MutableMap<String, String> = ConcurrentHashMap()

    fun setUserId(identifier: String) {
        userId = identifier
    }

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
