/*
 * Shared helpers: the 18-colour palette that LetterAvatarDrawable indexes by key hash,
 * RenderScript object release, settings reads that fall back to a Setting's own default, and a
 * lenient string read for JsonReader.
 */
package app.player2

import android.renderscript.BaseObj
import android.renderscript.RSRuntimeException
import android.util.JsonReader
import android.util.JsonToken
import app.secureprefs.SecurePreferences

object StationUtils {
    val avatarColors = intArrayOf(
        -12846, -476208, -1982745, -3029783, -3814679, -4464901, -4987396, -5051406, -5054501, -3610935,
        -2298424, -985917, -1596, -4941, -8014, -13124, -2634552, -3155748
    )

    /**
     * Null entries are skipped, and an RSRuntimeException from one destroy is swallowed so the
     * rest are still destroyed.
     */
    fun destroyAll(vararg objects: BaseObj?) {
        for (obj in objects) {
            if (obj != null) {
                try {
                    obj.destroy()
                } catch (e: RSRuntimeException) {
                    // Ignore
                }
            }
        }
    }

    fun getStringSetting(settings: SecurePreferences, setting: Setting): String {
        // setting.value must be a String here and a Boolean below; otherwise the cast throws.
        return settings.getStringOrDefault(setting.key, setting.value as String)
    }

    @JvmStatic
    fun getBooleanSetting(settings: SecurePreferences, setting: Setting): Boolean {
        return settings.getBooleanOrDefault(setting.key, setting.value as Boolean)
    }

    /**
     * Strings and numbers come back as text, so 42 gives "42". Null, booleans, objects and arrays
     * are skipped and give an empty string. Either way the reader ends past the value.
     */
    fun readNullableString(reader: JsonReader): String {
        var result: String? = null
        val token = reader.peek()
        if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
            result = reader.nextString()
        } else {
            reader.skipValue()
        }
        return result ?: ""
    }
}
