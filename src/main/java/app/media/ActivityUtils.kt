package app.media

import android.app.Activity

/**
 * Checks isFinishing as well as isDestroyed, because finish() sets the first well before destroy.
 */
object ActivityUtils {

    /** An activity that is finishing or destroyed can no longer take an answer. */
    fun isAvailable(activity: Activity): Boolean = !activity.isFinishing && !activity.isDestroyed
}
