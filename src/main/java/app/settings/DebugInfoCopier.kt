package app.settings

import B3.p_2
import C.j_2
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.R
import app.delayed.DelayedTask
import app.playback.getPackageInfoCompat
import app.player2.TypefaceCache
import app.text.CustomTypefaceSpan
import r0.l_2
import r0.m_2
import r0.y_2

/**
 * kind 0 writes the music quality summary, and any other kind writes the download quality summary.
 */
class DebugInfoCopier(
    val preference: Preference,
    val fragment: SettingsFragment,
    val kind: Int
) : l_2, m_2 {
    override fun a(preference: Preference, newValue: Any) {
        if (kind == 0) {
            val listPreference = this.preference as ListPreference
            val name = newValue.toString().let {
                // Shows the entry label at the value's index, not the raw value.
                listPreference.X[listPreference.z(it)]
            }
            listPreference.w(fragment.u().getString(
                R.string.music_quality_summary, name
            ))
        } else {
            val listPreference = this.preference as ListPreference
            val summary = newValue.toString().let {
                listPreference.X[listPreference.z(it)]
            }
            listPreference.w(fragment.u().getString(
                R.string.download_quality, summary
            ))
        }
    }

    /**
     * Debug information box on Settings.
     */
    override fun b(preference: Preference) {
        // Copies the summary as it is before being rebuilt, so a click copies the previous text.
        // An empty summary copies nothing, but the info is still rebuilt.
        val c = this.preference.a

        val s = preference.f()
        if (!s.isNullOrEmpty()) {
            // Throws if no clipboard service is available.
            val clipboard = requireNotNull(j_2.f(c, ClipboardManager::class.java))
            clipboard.setPrimaryClip(
                ClipData.newPlainText(null, s)
            )

            when {
                // From API 33 on, the system shows its own copy confirmation.
                Build.VERSION.SDK_INT < 33 -> {
                    val view = fragment.Y()
                    p_2.f(view, view.resources.getText(R.string.copied_to_clipboard), -1).h()
                }
            }
        }

        // Falls back to "-" when no user_id is stored.
        val id = c.getSharedPreferences(y_2.a(c), 0).getString("user_id", "-")
        val abi = (if (Build.VERSION.SDK_INT >= 21) {
            // The first entry is the preferred ABI. "-" is used if the list is empty.
            Build.SUPPORTED_ABIS.firstOrNull()
        } else {
            Build.CPU_ABI
        }) ?: "-"

        val packageName = c.packageName
        val packageManager = c.packageManager
        val info = packageManager.getPackageInfoCompat(packageName)
        val name1 = info.versionName
        val code = if (Build.VERSION.SDK_INT >= 28) {
            info.longVersionCode
        } else {
            info.versionCode.toLong()
        }

        // The last digit of a long version code picks the ABI of the split build
        val abis = arrayOf("universal", "armeabi-v7a", "arm64-v8a", "x86", "x86_64")
        // For example, 123456782 has nine digits and ends in 2, giving " (arm64-v8a)". A last
        // digit of 0 or 5 to 9 gives no suffix.
        val nameSuffix = if (code.toString().length > 8) {
            val index = (code % 10).toInt()
            if (index > 0 && index < 5) " (${abis[index]})" else ""
        } else {
            "unknown"
        }

        val msg = """
                    ID: $id
                    ABI: $abi
                    VersionName: $name1
                    VersionCode: $code$nameSuffix
                """.trimIndent()

        SpannableStringBuilder().apply {
            val span = CustomTypefaceSpan(TypefaceCache.get(c, "fonts/RobotoMono-Light.ttf"))
            // start is 0, so the span covers the whole message.
            val start = length
            append(msg)
            setSpan(span, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }.run { preference.w(SpannedString(this)) }

        fragment.c0.post(DelayedTask(9, fragment, preference))
    }
}
