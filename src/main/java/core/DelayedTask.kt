package core

import android.media.session.MediaSession

/** Hands a pending value to its consumer when the scheduled delivery runs. */
class DelayedTask(private val consumer: (Any) -> Unit) {
    val lock = Any()
    var scheduled: Runnable? = null
    var pending: Any? = null

    fun deliver(value: Any) = consumer(value)
}

/** Holds a media session until it is stopped. */
class SessionHolder(val session: MediaSession) {
    fun stop() {
        session.isActive = false
        session.release()
    }
}

class ConfigHolder(val config: Any)
