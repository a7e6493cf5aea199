package sequence

/** Runs its pending tasks in order once it is ready. */
class Sequencer {
    var ready = false
    val pending = ArrayDeque<Runnable>()

    fun flush() {
        while (ready && pending.isNotEmpty()) pending.removeFirst().run()
    }
}
