/*
 * Keeps instances shared with Flutter under ids. Each instance has a RefCleanup weak reference
 * registered on queue, and each id maps to a strong and a weak reference. On construction the
 * tracker posts cleanupTask to the main looper, due intervalMs later. PigeonRelease checks the
 * replies to removeStrongReference messages and logs only error replies.
 */
package geocoding

import android.os.Handler
import android.os.Looper
import app.dispatch.DispatchRunnable
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import logging.Logger

/** Tracks the instances shared with Flutter and drains the collected ones every intervalMs. */
class InstanceTracker(val host: Lazy<Any>, val intervalMs: Long) {
    var closed = false
    /**
     * RefCleanup registers on this queue, so a reference can be polled from it once its referent
     * is collected or the reference is enqueued by hand.
     */
    val queue = ReferenceQueue<Any>()
    val map = HashMap<RefCleanup, Long>()
    val strongRefs = HashMap<Long, Any>()
    val weakRefs = HashMap<Long, RefCleanup>()
    val handler = Handler(Looper.getMainLooper())
    val cleanupTask = DispatchRunnable(3, this)

    init {
        // This is the only post made here; the tests expect each drain to post the task again
        // unless closed is set.
        handler.postDelayed(cleanupTask, intervalMs)
    }
}

class RefCleanup(instance: Any, queue: ReferenceQueue<Any>) : WeakReference<Any>(instance, queue)

class GeocodingHost(val messenger: BinaryMessenger) {
    companion object {
        val codec = lazy { StandardMessageCodec() }
    }
}

/** Handles the reply to a removeStrongReference message. */
class PigeonRelease(val kind: Int, val id: Long) {
    fun onReply(reply: Any?) {
        // A reply counts as an error only when it is a list of two or more elements: [null] logs
        // nothing, while [error, message, null] logs a warning.
        if (reply is List<*> && reply.size > 1) {
            Logger.warn("InstanceTracker", "Failed to remove strong reference $id: $reply")
        }
    }
}
