package app.common

import app.player2.Setting
import app.player2.StationUtils
import app.secureprefs.SecurePreferences

/** The stored value of a boolean [setting], or its default when nothing is stored. */
fun SecurePreferences.isSettingEnabled(setting: Setting): Boolean =
    StationUtils.getBooleanSetting(this, setting)
