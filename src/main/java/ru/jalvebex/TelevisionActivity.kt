/*
 * A TV entry screen that records the display density in a shared holder, adds the browse fragment
 * on first creation only, and starts syncing on every start.
 */
package ru.jalvebex

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.secureprefs.DensityHolder
import app.station.edit.MainBrowseFragment
import ru.jalvebex.core.sync.SyncService

class TelevisionActivity : FragmentActivity(R.layout.activity_television) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val displayMetrics = this.resources.displayMetrics
        DensityHolder.density = displayMetrics.density

        // After recreation the fragment manager restores the fragment, so adding it again would
        // create a duplicate.
        if (savedInstanceState == null) {
            val fragment = MainBrowseFragment()
            supportFragmentManager.beginTransaction()
                .add(R.id.main_browse_fragment, fragment, "i7.L")
                .commit()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, including returning from the background.
        SyncService.start(this, true)
    }
}
