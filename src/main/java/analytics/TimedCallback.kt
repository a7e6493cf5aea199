/*
 * Fans out timed analytics events: notify passes the same time, event code and data to each
 * listener in turn, and the copy-on-write set lets listeners change while notify iterates.
 */
package analytics

import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArraySet

class ListenerEvent(val kind: Int)

fun interface EventListener {
    fun onEvent(time: Long, event: Int, data: ListenerEvent)
}

class ListenerSet : CopyOnWriteArraySet<EventListener>() {
    fun reset() = clear()
}

/** Sends timed analytics events to its listeners. */
class TimedCallback {
    val listeners = ListenerSet()

    fun eventTime() = SystemClock.elapsedRealtime()

    fun notify(time: Long, event: Int, data: ListenerEvent) {
        for (listener in listeners) listener.onEvent(time, event, data)
    }
}
