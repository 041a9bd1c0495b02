/*
 * Produces a value for owner chosen by kind: 0 the default user agent, 1 the one from
 * userAgentProvider, 2 the value of stateLazy, and any other kind pauses playback if playing and
 * returns Unit.
 */
package app.playback

import providers.UserAgentProvider
import android.os.Build
import android.webkit.WebSettings
import kotlin.jvm.internal.Lambda

class ValueLambda (
	@JvmField val owner: PlaybackController,
	@JvmField val kind: Int
) : Lambda<Any?> (0), Function0<Any?> {
	override fun invoke () : Any? {
		when (kind) {
			0 -> {
				val context = owner.context

				if (Build.VERSION.SDK_INT >= 17) {
					try {
						// An empty result, a RuntimeException or an API level below 17 falls
						// through to the http.agent property, and then to an empty string.
						val defaultUserAgent = WebSettings.getDefaultUserAgent(context) ?: ""

						if (defaultUserAgent.length > 0)
							return defaultUserAgent
					}
					catch (e: RuntimeException) {
						// fall back to the system property
					}
				}

				return System.getProperty("http.agent") ?: ""
			}

			1 ->
				return (owner.userAgentProvider as UserAgentProvider).getUserAgent()

			2 ->
				return (owner.stateLazy as Lazy<String>).value

			else -> {
				if (owner.isPlaying())
					owner.pause2()

				return Unit
			}
		}
	}
}
