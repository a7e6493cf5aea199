/*
 * Logs an error and its throwable through android.util.Log under the given tag.
 */
package media

import android.util.Log

object MediaLog {
    fun error(tag: String, msg: String, e: Throwable) = Log.e(tag, msg, e)
}
