package tasks

import android.app.Activity

object TaskHelper {
    /** Finishes the activity and removes its task from recents (API 21+). */
    fun finishAndRemove(activity: Activity) = activity.finishAndRemoveTask()
}
