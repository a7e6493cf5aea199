package audio

enum class AudioState { CONFIGURED, STARTED, RELEASED }

/** An audio source: its state, and whether it is reading. */
class AudioSourceHolder(private var current: AudioState) {
    val state get() = current
    var reading = false
    var pauseRequested = false

    fun setState(state: AudioState) {
        current = state
    }

    fun stopReading() {
        reading = false
    }

    fun pause() = stopReading()
}
