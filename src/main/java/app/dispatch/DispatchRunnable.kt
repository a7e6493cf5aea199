/*
 * Defers one of many small jobs to whatever thread runs it, choosing the job by the integer kind
 * and acting on the single target object. Callers build it with a kind and a target whose type
 * matches that kind, then hand it to an executor or handler, where run reads kind once and
 * executes exactly one branch. The jobs include cancelling pending work, flushing pipelines,
 * releasing map entries, camera state checks, lifecycle events, emoji font loading and reposting a
 * notification. A target of the wrong type for its kind fails with ClassCastException at the cast
 * inside its branch.
 */
@file:Suppress("UNUSED_PARAMETER")

package app.dispatch

import analytics.ListenerEvent
import analytics.TimedCallback
import android.app.NotificationManager
import android.content.Context
import android.os.Trace
import android.support.v4.media.session.t_2
import androidx.camera.video.internal.compat.quirk.DeactivateEncoderSurfaceBeforeStopEncoderQuirk
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import audio.AudioSourceHolder
import audio.AudioState
import cache.Merger
import camera2.CameraState
import camera2.OpenCallback
import camera2.OpenedCallback
import com.fluttercandies.photo_manager.core.PhotoManager
import com.fluttercandies.photo_manager.core.PhotoManagerPlugin
import com.micang.xiaoice.MainActivity
import com.ryanheise.audioservice.AudioService
import core.ConfigHolder
import core.DelayedTask
import core.SessionHolder
import emoji.EmojiRepo
import encoding.SetupTask
import fontload.FontRequestLoader
import futures.CancellableTask
import geocoding.GeocodingHost
import geocoding.InstanceTracker
import geocoding.PigeonRelease
import geocoding.RefCleanup
import io.flutter.plugin.common.BasicMessageChannel
import logging.Logger
import media.MediaLog
import photo.PhotoRequest
import player.MessageSender
import player.PlayerException
import player.PlayerInternal
import plugin.PhotoCallback
import quirks.DeviceQuirks
import recording.RecorderHolder
import sequence.Sequencer
import session.MediaHolder
import session.Processor
import setup.SetupHolder
import stream.Closeable
import stream.EntryMap
import stream.Pipeline
import timing.TimerHolder
import typeface.TypefaceFactory
import util.FontFiles
import util.Lists
import util.MetadataReader
import util.TraceSections
import v4.ConfigRef
import video.Holder
import video.Pump
import video.Recorder
import video.VideoSetup
import video.Worker

/**
 * The meaning of target depends entirely on kind; every kind from 0 to 28 casts it to a different
 * type, and any other value is treated as an activity.
 */
class DispatchRunnable(
    val kind: Int,
    val target: Any?,
) : Runnable {

    // Secondary constructor: kind 21 on a setup holder
    constructor(holder: SetupHolder, flag: Boolean) : this(21, holder)

    // Secondary constructor: kind 23 delivering a player message
    constructor(player: PlayerInternal, message: MessageSender) : this(
        23,
        message,
    )

    /**
     * Runs only if the loader still has a callback, and ends by calling loader.finish() on both
     * the success and the failure path. Any throwable from fetching, building or reading is passed
     * to onFailed instead of escaping run.
     */
    private fun loadEmojiFont() {
        val loader = target as FontRequestLoader
        synchronized(loader.lock) {
            // The callback is checked under the loader lock and read again under the lock before
            // each report. A callback cleared after this check therefore receives nothing, because
            // of the ?. calls.
            if (loader.callback == null) return
        }

        try {
            val font = loader.fetchFonts()
            val fetchResult = font.resultCode
            if (fetchResult == 2) {
                synchronized(loader.lock) {
                }
            }
            // A result code of 2 still reaches this check and throws, so every code except 0 ends
            // in onFailed.
            if (fetchResult != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($fetchResult)")
            }

            val emojiRepo = try {
                // Each beginSection is closed in a finally block, so the trace stays balanced even
                // when typeface creation or metadata reading throws.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                Trace.beginSection(TraceSections.name("TypefaceCompat.createFromFontInfo"))
                val typeface = try {
                    TypefaceFactory.impl.create(loader.context, arrayOf(font), 0)
                } finally {
                    Trace.endSection()
                }

                val buffer = FontFiles.map(loader.context, font.uri)
                // Both the mapped buffer and the typeface are required; if either is null, the
                // exception is caught below and reported as a failure.
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                Trace.beginSection("EmojiCompat.MetadataRepo.create")
                try {
                    EmojiRepo(typeface, MetadataReader.read(buffer))
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }
            synchronized(loader.lock) {
                loader.callback?.onLoaded(emojiRepo)
            }
            loader.finish()
        } catch (e: Throwable) {
            synchronized(loader.lock) {
                loader.callback?.onFailed(e)
            }
            loader.finish()
        }
    }

    /**
     * Reads kind once per run; kinds with no matching branch fall through to the last branch.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Cancels the handle at most once: clearing it after cancel makes a second run of
                // the same request a no-op.
                val pending = target as PendingRequest
                val cancellable = pending.handle
                if (cancellable != null) {
                    cancellable.cancel(null)
                    pending.handle = null
                }
            }
            1 -> {
                val task = target as DelayedTask
                // The pending value is cleared before deliver, so it is delivered once even if
                // this runnable runs again. The lock is still held while deliver runs.
                synchronized(task.lock) {
                    task.scheduled = null
                    val pending = task.pending
                    if (pending != null) {
                        task.pending = null
                        task.deliver(pending)
                    }
                }
            }
            2 -> (target as SessionHolder).stop()
            3 -> {
                val tracker = target as InstanceTracker
                if (!tracker.closed) {
                    // Drains every reference queued so far. For each one that still maps to an id,
                    // the strong and weak entries are removed and the Dart side is told to drop
                    // its strong reference; references with no id are skipped.
                    var ref = tracker.queue.poll() as RefCleanup?
                    while (ref != null) {
                        val id = tracker.map.remove(ref)
                        if (id != null) {
                            tracker.strongRefs.remove(id)
                            tracker.weakRefs.remove(id)

                            val api = tracker.host.value as GeocodingHost
                            val pigeonResult = PigeonRelease(0, id)
                            BasicMessageChannel(api.messenger,
                                "dev.flutter.pigeon.geocoding_android.PigeonInternalInstanceManager.removeStrongReference",
                                GeocodingHost.codec.value
                            ).send(Lists.of(id)) { pigeonResult.onReply(it) }
                        }
                        ref = tracker.queue.poll() as RefCleanup?
                    }
                    // Reschedules the cleanup after intervalMs. A closed tracker skips both the
                    // drain and this call, so the periodic loop stops.
                    tracker.handler.postDelayed(tracker.cleanupTask, tracker.intervalMs)
                }
            }
            4 -> {
                val holder = target as ConfigHolder
                val env = holder.config as ConfigRef
                val inner = env.value as Processor?
                if (inner != null) inner.handle.release()
            }
            5 -> {
                val cb = target as OpenCallback
                // Closes only when opening is pending or has errored; a camera in any other state
                // is left untouched.
                if (cb.camera.state === CameraState.PENDING_OPEN ||
                    cb.camera.state === CameraState.OPENING_WITH_ERROR
                )
                    cb.camera.closeCamera(false)
            }
            6 -> {
                val cb = target as OpenedCallback
                if (cb.camera.state === CameraState.OPENED) cb.camera.reopen()
            }
            7 -> (target as CancellableTask).cancel(true)
            8 -> loadEmojiFont()
            9 -> (target as Closeable).close()
            10 -> {
                val p = target as Pipeline
                // The flag is set before flush, so the flush already sees the pipeline as open;
                // kind 12 follows the same order for the sequencer.
                p.open = true
                p.flush()
            }
            11 -> {
                val holder = target as t_2
                // A null map is a no-op; otherwise every entry is released, in the map's iteration
                // order.
                val map = holder.p as EntryMap?
                if (map != null) {
                    for (entry in map.values) {
                        entry.release()
                    }
                }
            }
            12 -> {
                val s = target as Sequencer
                s.ready = true
                s.flush()
            }
            13 -> {
                val holder = target as MediaHolder
                val map = holder.streams as EntryMap?
                if (map != null) {
                    for (entry in map.values) {
                        entry.release()
                    }
                }
            }
            14 -> {
                val merger = target as Merger
                merger.prepare()

                // Remove the entries of the given keys, or of all keys when none are given
                val toEvict = merger.keys
                val cacheLock = merger.lock
                synchronized(cacheLock.guard) {
                    // When keys is null, every key in the table is evicted. Keys that are not in
                    // the table are skipped by the containsKey check.
                    val keys = toEvict ?: cacheLock.table.keys
                    for (key in keys) {
                        if (cacheLock.table.containsKey(key)) {
                            cacheLock.remove(cacheLock.table[key])
                        }
                    }
                }
            }
            15 -> {
                val holder = target as RecorderHolder
                // The warning is always logged, but recording is stopped only on devices that
                // report the encoder-surface quirk.
                Logger.warn("Recorder", "The source didn't become non-streaming before timeout. Waited 1000ms")
                if (DeviceQuirks.instance.get(
                        DeactivateEncoderSurfaceBeforeStopEncoderQuirk::class.java
                    ) != null
                ) {
                    Recorder.stopRecording(holder)
                }
            }
            16 -> {
                val videoSetup = (target as SetupHolder).setup as VideoSetup
                // Retries only while setup is incomplete, queueing a new SetupTask on the
                // recorder's executor after recorder.delay.
                if (!videoSetup.done) {
                    Logger.warn("Recorder", "Retry setupVideo #${videoSetup.attempt}")
                    val request = videoSetup.request
                    val output = videoSetup.output
                    val recorder = videoSetup.recorder
                    recorder.executor().execute(SetupTask(videoSetup, request, output, 8), recorder.delay)
                }
            }
            17 -> (target as Pump).flush()
            18 -> (target as Worker).completer.cancel(null)
            19 -> {
                val owner = target as ProcessLifecycleOwner
                val lifecycle = owner.registry
                // The pause step runs first: if it sets pauseSent, the stop step can fire in the same run.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            20 -> {
                val holder = target as AudioSourceHolder
                val state = holder.state
                // Branches on the ordinal: 1 moves the state back to CONFIGURED before reading
                // stops, 2 only logs, and any other ordinal does nothing.
                when (state.ordinal) {
                    1 -> {
                        holder.setState(AudioState.CONFIGURED)
                        holder.stopReading()
                    }
                    2 -> Logger.info("AudioSource", "AudioSource is released. Calling stop() is a no-op.")
                }
            }
            21 -> target as SetupHolder
            22 -> {
                val holder = target as Holder
                val source = holder.audioSource
                // The pause request is recorded in every state, but pause() is called only while
                // the source is STARTED.
                source.pauseRequested = true
                if (source.state === AudioState.STARTED) {
                    source.pause()
                }
            }
            23 -> {
                val sender = target as MessageSender
                try {
                    synchronized(sender) { }
                    try {
                        // markProcessed(true) runs in finally, so the message is marked processed
                        // even when delivery throws.
                        sender.target.deliver(sender.type, sender.payload)
                    } finally {
                        sender.markProcessed(true)
                    }
                } catch (e: PlayerException) {
                    // A PlayerException is logged and then rethrown wrapped in a RuntimeException,
                    // so it still surfaces on the running thread.
                    MediaLog.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e)
                    throw RuntimeException(e)
                }
            }
            24 -> {
                val service = target as AudioService
                // The notification with id 1124 is reposted only when notificationCreated is true.
                if (service.notificationCreated) {
                    val manager = service.getSystemService(Context.NOTIFICATION_SERVICE)
                        as NotificationManager
                    manager.notify(1124, service.buildNotification())
                }
            }
            25 -> {
                val callback = target as TimedCallback
                // Listeners are reset only after the notify call returns; if notify throws, the
                // reset is skipped.
                callback.notify(callback.eventTime(), 0x404,
                    ListenerEvent(29))
                callback.listeners.reset()
            }
            26 -> {
                val holder = target as TimerHolder
                // Stopping is skipped when the timer is not active, so repeated runs do no harm.
                if (holder.timer.isActive()) holder.timer.stop()
            }
            27 -> {
                val request = target as PhotoRequest
                PhotoManager.a(request)
            }
            28 -> {
                PhotoManagerPlugin.a(target as PhotoCallback)
            }
            else -> {
                // Any kind outside 0 to 28, including negative values, ends up here and needs a
                // MainActivity target.
                val activity = target as MainActivity
                MainActivity.finishReferrerAsTemporary(activity)
            }
        }
    }
}
