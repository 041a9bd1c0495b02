// Stand-in for Play services' API errors (com.google.android.gms.common.api), which no registry
// here serves: the status code a failed sign-in carries (12501 = the user cancelled it).
package com.google.android.gms.common.api

import android.app.PendingIntent

class Status @JvmOverloads constructor(
    val statusCode: Int,
    val statusMessage: String? = null,
    val resolution: PendingIntent? = null
) {
    val isSuccess: Boolean
        get() = statusCode <= 0

    fun hasResolution(): Boolean = resolution != null

    companion object {
        @JvmField
        val RESULT_SUCCESS = Status(0)

        @JvmField
        val RESULT_INTERNAL_ERROR = Status(8)
    }
}

open class ApiException(val status: Status) : Exception("${status.statusCode}: ${status.statusMessage ?: ""}") {
    val statusCode: Int
        get() = status.statusCode
}

/** An error the user can resolve by starting [resolution]. */
class ResolvableApiException(status: Status) : ApiException(status) {
    val resolution: PendingIntent?
        get() = status.resolution
}
