package app.jalvebex.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import com.bumptech.glide.manager.s_2
import com.bumptech.glide.manager.t_2
import engine.HandlerHolder
import fragment.effects.FragmentOpsBase
import guard.ThreadGuard
import player.DatabaseHolder
import player.NetworkTypeCallback
import player.Platform
import ru.jalvebex.core.service.PlaybackService
import tasks.PostedTask

/**
 * One receiver type serves several registrations. kind picks the branch, and target must be the
 * type that branch casts to, or onReceive throws ClassCastException.
 */
class BroadcastHandler(val target: Any, val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (kind) {
            0 -> {
                // Kind 0 ignores every other action delivered to it.
                if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                    val service = target as PlaybackService
                    with(service) {
                        log("onAudioBecomingNoisy()")
                        ThreadGuard.check()
                        // Pauses only while playing. The setting counts as on when it has never
                        // been stored.
                        if (player.value.isPlaying && settings.value.getBooleanOrDefault("AUDIO_BECOMING_NOISY", true)) {
                            player.value.pause2()
                        }
                    }
                }
            }
            1 -> {
                val monitor = target as t_2
                t_2.g.execute(s_2(monitor, 2))
            }
            2 -> {
                (target as FragmentOpsBase).onStartReceiving()
            }
            3 -> {
                val observer = target as DatabaseHolder
                // The nullable cast lets a missing service leave networkType at 0 rather than
                // throw.
                val connectivityManager: ConnectivityManager? = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                // 0 stays when the network state cannot be read
                var networkType = 0
                run {
                    if (connectivityManager == null) {
                        return@run
                    }
                    val networkInfo: NetworkInfo?
                    try {
                        networkInfo = connectivityManager.activeNetworkInfo
                    } catch (e: SecurityException) {
                        return@run
                    }
                    // No active network, or one not connected, is reported as 1.
                    if (networkInfo == null || !networkInfo.isConnected) {
                        networkType = 1
                        return@run
                    }
                    val type: Int = networkInfo.type
                    networkType =
                        when (type) {
                            ConnectivityManager.TYPE_WIFI -> 2
                            ConnectivityManager.TYPE_MOBILE,
                            ConnectivityManager.TYPE_MOBILE_DUN,
                            ConnectivityManager.TYPE_MOBILE_HIPRI,
                            ->
                                when (networkInfo.subtype) {
                                    TelephonyManager.NETWORK_TYPE_GPRS,
                                    TelephonyManager.NETWORK_TYPE_EDGE,
                                    ->
                                        3
                                    TelephonyManager.NETWORK_TYPE_UMTS,
                                    TelephonyManager.NETWORK_TYPE_CDMA,
                                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                                    TelephonyManager.NETWORK_TYPE_1xRTT,
                                    TelephonyManager.NETWORK_TYPE_HSDPA,
                                    TelephonyManager.NETWORK_TYPE_HSUPA,
                                    TelephonyManager.NETWORK_TYPE_HSPA,
                                    TelephonyManager.NETWORK_TYPE_IDEN,
                                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                                    TelephonyManager.NETWORK_TYPE_EHRPD,
                                    TelephonyManager.NETWORK_TYPE_HSPAP,
                                    TelephonyManager.NETWORK_TYPE_TD_SCDMA,
                                    ->
                                        4
                                    TelephonyManager.NETWORK_TYPE_LTE -> 5
                                    // IWLAN is reported the same as Wi-Fi (2).
                                    TelephonyManager.NETWORK_TYPE_IWLAN -> 2
                                    // NR gives 9 only on API 29 and above. Below that it falls
                                    // back to 0.
                                    TelephonyManager.NETWORK_TYPE_NR ->
                                        if (Platform.sdkInt >= 29) {
                                            9
                                        } else {
                                            0
                                        }

                                    else -> 6
                                }
                            ConnectivityManager.TYPE_WIMAX -> 5
                            ConnectivityManager.TYPE_ETHERNET -> 7
                            else ->
                                8
                        }
                }
                // On API 31 and above, an LTE reading (5) is not reported here.
                // NetworkTypeCallback, given the observer, is registered instead. If registering
                // throws, 5 is reported directly.
                if (Platform.sdkInt >= 31 && networkType == 5) {
                    try {
                        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        val callback = NetworkTypeCallback(observer)

                        tm.registerTelephonyCallback(context.mainExecutor, callback)
                        tm.unregisterTelephonyCallback(callback)
                    } catch (ex: RuntimeException) {
                        DatabaseHolder.updateNetworkType(observer, 5)
                    }
                } else {
                    // Every other type, and LTE below API 31, is reported as computed.
                    DatabaseHolder.updateNetworkType(observer, networkType)
                }
            }
            else -> {
                // Any kind above 3 expects a HandlerHolder and posts the work to its handler
                // rather than running it in onReceive.
                with(target as HandlerHolder) {
                    handler.post(PostedTask(this, 23))
                }
            }
        }
    }
}
