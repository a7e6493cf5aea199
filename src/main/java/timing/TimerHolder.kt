package timing

/** A timer that can be stopped only while it is active. */
class Timer(private var active: Boolean) {
    fun isActive() = active

    fun stop() {
        check(active) { "Timer is not active." }
        active = false
    }
}

class TimerHolder(val timer: Timer)
