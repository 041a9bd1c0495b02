package app.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.core.content.ContextCompat
import ru.jalvebex.core.sync.SyncService

class ConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val connectivityManager = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
        // activeNetworkInfo is null when there is no active network, and then no sync is started.
        val info = connectivityManager?.activeNetworkInfo
        if (info != null && info.isConnected) {
            SyncService.start(context, false)
        }
    }
}
