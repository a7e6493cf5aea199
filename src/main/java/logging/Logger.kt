/*
 * Forwards warnings and info messages to android.util.Log under the caller's tag.
 */
package logging

import android.util.Log

object Logger {
    fun warn(tag: String, msg: String) = Log.w(tag, msg)

    fun info(tag: String, msg: String) = Log.i(tag, msg)
}
