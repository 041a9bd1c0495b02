/*
 * Configuration screen for one home-screen widget, whose id comes from the launching intent. Two
 * switches are loaded from the "widget" preferences under per-widget keys, defaulting to on. Apply
 * writes them back, asks the WidgetController to redraw the widget, refreshes its list data when
 * the list is enabled, and returns RESULT_OK. On API 23 and above the window draws edge to edge,
 * with bar icons matching the day or night theme.
 */
package ru.jalvebex.widget

import androidx.appcompat.app.AppCompatActivity as CompatActivity
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import databinding.WidgetConfigurationBinding
import injection.KoinLookup
import androidx.core.view.ViewCompat
import ru.jalvebex.R
import app.widget.SystemBarsPadding
import app.widget.WidgetController
import app.widget.WidgetKeys
import androidx.core.view.WindowCompat

class WidgetConfigurationActivity : CompatActivity() {

    private lateinit var binding: WidgetConfigurationBinding
    private lateinit var preferences: SharedPreferences
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no id extra, and the preference
     * keys are then built from that value.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * Resolved through KoinLookup for this activity on first access only; later reads reuse the
     * same controller.
     */
    private val widgetController by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        KoinLookup.scope(this).get(null, null, WidgetController::class) as WidgetController
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WidgetConfigurationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.widget_configuration_background)))
        // The edge-to-edge layout and bar styling run only on API 23 and above; older versions
        // keep the default window fitting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            ViewCompat.setOnApplyWindowInsetsListener(binding.layout, SystemBarsPadding)

            window.statusBarColor = Color.TRANSPARENT

            // Light system bars unless the night theme is active
            val flags          = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            // Any mode other than UI_MODE_NIGHT_YES, including undefined, counts as light and gets
            // dark bar icons.
            val isLightTheme   = flags != Configuration.UI_MODE_NIGHT_YES
            val insetsControl  = WindowInsetsControllerCompat(window, window.decorView)
            insetsControl.isAppearanceLightStatusBars = isLightTheme
            insetsControl.isAppearanceLightNavigationBars = isLightTheme
        }

        preferences   = getSharedPreferences("widget", Context.MODE_PRIVATE)
        widgetId      = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID)

        // Cancelled until the configuration is applied
        val resultIntent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // Reporting cancellation up front means that leaving by back, by the home button or any
        // way other than Apply tells the host the widget was not configured.
        setResult(Activity.RESULT_CANCELED, resultIntent)

        setSupportActionBar(binding.toolbar)
        // Defaulting to true turns both options on for a widget that has never been saved.
        binding.switchA.isChecked = preferences.getBoolean(WidgetKeys.statusKey(widgetId), true)
        binding.switchB.isChecked = preferences.getBoolean(WidgetKeys.listKey(widgetId), true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.widget_configuration, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Finishing here keeps the RESULT_CANCELED set in onCreate.
            android.R.id.home -> finish()
            R.id.action_apply -> {
                val statusEnabled = binding.switchA.isChecked
                val listEnabled = binding.switchB.isChecked

                val editor = preferences.edit()
                editor.putBoolean(WidgetKeys.statusKey(widgetId), statusEnabled)
                editor.putBoolean(WidgetKeys.listKey(widgetId), listEnabled)
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply()

                val manager = ContextCompat.getSystemService(widgetController.context, AppWidgetManager::class.java)
                if (manager != null) {
                    widgetController.updateWidget(manager, widgetId)
                }

                // The collection bound to R.id.list is told to reload only when the list option is
                // on.
                if (listEnabled) {
                    val dataManager = ContextCompat.getSystemService(widgetController.context, AppWidgetManager::class.java)
                    dataManager?.notifyAppWidgetViewDataChanged(widgetId, R.id.list)
                }

                val resultIntent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }

            else -> return super.onOptionsItemSelected(item)
        }

        // Both handled items report the event as consumed; unknown items returned earlier through
        // the superclass.
        return true
    }
}
