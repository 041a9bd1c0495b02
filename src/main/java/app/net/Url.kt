package app.net

/** An http or https URL: OkHttp's HttpUrl. */
typealias Url = okhttp3.HttpUrl
