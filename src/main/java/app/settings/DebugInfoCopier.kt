/*
 * Fills in and reacts to settings rows. The change handler rewrites a list row's summary from the
 * picked option's label, and the kind chooses the template. The click handler first copies the
 * row's current summary to the clipboard. It then replaces that summary with a monospaced block of
 * user ID, ABI, version name and version code, and scrolls to the row.
 */
package app.settings

import com.google.android.material.snackbar.Snackbar
import androidx.core.content.ContextCompat
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import androidx.preference.ListPreference
import androidx.preference.Preference
import ru.jalvebex.R
import app.playback.getPackageInfoCompat
import app.player2.TypefaceCache
import app.station.edit.CustomTypefaceSpan
import androidx.preference.Preference.OnPreferenceChangeListener
import androidx.preference.Preference.OnPreferenceClickListener
import androidx.preference.PreferenceManager

/**
 * kind 0 writes the span count summary, and any other kind writes the landscape span count summary.
 */
class DebugInfoCopier(
    val preference: Preference,
    val fragment: SettingsFragment,
    val kind: Int
) : OnPreferenceChangeListener, OnPreferenceClickListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        if (kind == 0) {
            val listPreference = this.preference as ListPreference
            val name = newValue.toString().let {
                // The new value must be one of the list's entry values; the label at that same
                // index goes into the template.
                listPreference.entries[listPreference.findIndexOfValue(it)]
            }
            listPreference.summary = (fragment.resources.getString(
                R.string.span_count_summary_template, name
            ))
        } else {
            val listPreference = this.preference as ListPreference
            val summary = newValue.toString().let {
                listPreference.entries[listPreference.findIndexOfValue(it)]
            }
            listPreference.summary = (fragment.resources.getString(
                R.string.span_count_landscape_summary_template, summary
            ))
        }
        return true
    }

    /**
     * Debug information box on Settings.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        val c = this.preference.context

        // The summary is read before it is overwritten below, so the first click copies the old
        // summary and later clicks copy the debug block.
        val s = preference.summary
        if (!s.isNullOrEmpty()) {
            val clipboard = requireNotNull(ContextCompat.getSystemService(c, ClipboardManager::class.java))
            clipboard.setPrimaryClip(
                ClipData.newPlainText(null, s)
            )

            when {
                // From API 33 the system shows its own copy confirmation, so the snackbar only
                // appears on older versions.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> {
                    val view = fragment.requireView()
                    Snackbar.make(view, view.resources.getText(R.string.copied_to_clipboard), Snackbar.LENGTH_SHORT).show()
                }
            }
        }

        // The ID shows as "-" when no user_id is stored.
        val id = PreferenceManager.getDefaultSharedPreferences(c).getString("user_id", "-")
        val abi = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Build.SUPPORTED_ABIS.firstOrNull()
        } else {
            Build.CPU_ABI
        }) ?: "-"

        val packageName = c.packageName
        val packageManager = c.packageManager
        val info = packageManager.getPackageInfoCompat(packageName)
        val versionName = info.versionName
        // longVersionCode exists only from API 28; older versions widen the int code.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            info.versionCode.toLong()
        }

        // The last digit of a long version code picks the ABI of the split build
        val abis = arrayOf("universal", "armeabi-v7a", "arm64-v8a", "x86", "x86_64")
        // For example, code 123456782 has nine digits, and 123456782 % 10 = 2 gives "
        // (arm64-v8a)". A last digit of 0 or 5 to 9 gives no suffix. A code of eight digits or
        // fewer gets "unknown" with no space, as in "42unknown".
        val nameSuffix = if (code.toString().length > 8) {
            val index = (code % 10).toInt()
            if (index > 0 && index < 5) " (${abis[index]})" else ""
        } else {
            "unknown"
        }

        // trimIndent drops the leading and trailing blank lines and the shared indentation, so
        // each field starts its own line.
        val msg = """
                    ID: $id
                    ABI: $abi
                    VersionName: $versionName
                    VersionCode: $code$nameSuffix
                """.trimIndent()

        SpannableStringBuilder().apply {
            val span = CustomTypefaceSpan(TypefaceCache.get(c, "fonts/RobotoMono-Light.ttf"))
            val start = length
            append(msg)
            // The builder starts empty, so start is 0 and the span covers the whole message.
            setSpan(span, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }.run { preference.summary = (SpannedString(this)) }

        // Brings the grown row into view once the list has laid it out again.
        fragment.requireView().post { fragment.scrollToPreference(preference) }
        return true
    }
}
