package video

import android.os.Handler
import android.os.Looper
import audio.AudioSourceHolder
import kotlinx.coroutines.CompletableDeferred
import recording.RecorderHolder

/** Records video; its tasks run on the main looper after a delay. */
class Recorder(val delay: Long) {
    var recording = false

    fun executor() = DelayedExecutor()

    companion object {
        fun stopRecording(holder: RecorderHolder) {
            holder.recorder.recording = false
        }
    }
}

/** Posts tasks on the main looper after a delay. */
class DelayedExecutor {
    private val handler = Handler(Looper.getMainLooper())

    fun execute(task: Runnable, delayMs: Long) {
        handler.postDelayed(task, delayMs)
    }
}

class VideoSetup(val recorder: Recorder, val request: Any?, val output: Any?) {
    var done = false
    var attempt = 1
}

/** Hands all pending items to the sink. */
class Pump(private val sink: (Any) -> Unit) {
    val pending = ArrayDeque<Any>()

    fun flush() {
        while (pending.isNotEmpty()) sink(pending.removeFirst())
    }
}

class Worker {
    val completer = CompletableDeferred<Unit>()
}

class Holder(val audioSource: AudioSourceHolder)
