/*
 * Robolectric tests for DispatchRunnable. Each test builds the target that one kind number
 * expects, runs it directly on the test thread, and checks the result. It looks at the target's
 * fields, the logs, the main looper's queue or the shared results list. Posted work runs only when
 * idle advances the paused main-looper clock, so a test that needs a delayed task idles for that
 * task's exact delay.
 */
package app.dispatch

import analytics.TimedCallback
import android.app.*
import android.Manifest
import android.media.session.MediaSession
import android.net.Uri
import android.os.*
import android.support.v4.media.session.t_2
import androidx.lifecycle.*
import audio.*
import cache.*
import camera2.*
import com.micang.xiaoice.MainActivity
import com.ryanheise.audioservice.AudioService
import core.*
import emoji.EmojiRepo
import fontload.*
import futures.CancellableTask
import geocoding.*
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.*
import kotlinx.coroutines.Job
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.junit.Test
import org.robolectric.*
import org.robolectric.shadows.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import photo.PhotoRequest
import player.*
import plugin.PhotoCallback
import recording.RecorderHolder
import sequence.Sequencer
import session.*
import setup.SetupHolder
import stream.*
import timing.*
import v4.ConfigRef
import video.*

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private val app = RuntimeEnvironment.getApplication()
    // Collects whatever the callbacks, sinks and listeners receive. JUnit makes a new instance for
    // each test, so every test starts with this list empty.
    private val results = ArrayList<Any?>()

    // Calls run on the test thread, so inline effects are visible at once, while anything posted
    // needs idle.
    private fun run(kind: Int, target: Any?) = DispatchRunnable(kind, target).run()

    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    // Advances the paused main looper by ms and runs every task that falls due in that time, such
    // as postDelayed work.
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // Builds a tracker that holds one collected instance under id 7 and lets its first cleanup
    // run. The fake messenger records each message as a pair of the channel's last segment and the
    // decoded value, then answers with reply.
    private fun drain(reply: Any?, closed: Boolean = false): InstanceTracker {
        val codec = GeocodingHost.codec.value
        val messenger = BinaryMessenger { channel, message, callback ->
            results.add(channel.substringAfterLast('.') to codec.decodeMessage(message))
            // Answers only when the sender passed a callback. It encodes reply with the same
            // codec, so the sender can decode it.
            callback?.reply(codec.encodeMessage(reply))
        }
        // closed is set before idling, so the first cleanup already sees it.
        val tracker = InstanceTracker(lazy { GeocodingHost(messenger) }, 1000).apply { this.closed = closed }
        // The reference is registered on the tracker's queue, and its referent is an object that
        // nothing else holds.
        val ref = RefCleanup(Any(), tracker.queue)
        // Id 7 goes into all three maps, so a test can check that a drain empties each of them.
        tracker.map[ref] = 7
        tracker.strongRefs[7] = ref
        tracker.weakRefs[7] = ref
        // Enqueued by hand, so the test does not depend on when garbage collection runs.
        ref.enqueue()
        // 1000 ms matches the delay posted in init, so the first cleanup runs within this call.
        idle(1000)
        return tracker
    }

    // A font file with one table, tagged tag, that holds 42.
    private fun font(tag: String): Uri {
        // This is the layout MetadataReader reads. The table count, 1, sits at offset 4. The
        // record starts at 12 (12 + 16 * 0) with its 4-byte tag, followed by offset 28 at 20 and
        // length 4 at 24. The value 42 sits at 28, so read returns a 4-byte slice whose getInt(0)
        // is 42.
        val bytes = ByteBuffer.allocate(32).putShort(4, 1).put(12, tag.toByteArray())
            .putInt(20, 28).putInt(24, 4).putInt(28, 42).array()
        // A readable file uri, so fetchFonts reports result 0 for it.
        return Uri.fromFile(File.createTempFile("font", ".ttf").apply { writeBytes(bytes); deleteOnExit() })
    }

    @Test
    fun kind0CancelsAndClearsTheHandleOnce() {
        val request = PendingRequest(Job())
        // Kept before running, since the handle is expected to be null afterwards.
        val job = request.handle!!
        // The second run meets a null handle and must not throw.
        repeat(2) { run(0, request) }
        assertTrue(job.isCancelled && request.handle == null)
    }

    @Test
    fun kind1DeliversThePendingValueOnce() {
        val task = DelayedTask { results.add(it) }.apply { scheduled = Runnable {}; pending = "value" }
        // The second run must find nothing to deliver, so results keeps a single value.
        repeat(2) { run(1, task) }
        assertEquals(listOf("value"), results)
        assertTrue(task.scheduled == null && task.pending == null)
    }

    @Test
    fun kind2StopsTheSession() {
        val session = MediaSession(app, "test").apply { isActive = true }
        // SessionHolder.stop clears isActive and then releases the session.
        run(2, SessionHolder(session))
        assertFalse(session.isActive)
    }

    @Test
    fun kind3DrainsCollectedInstancesAndReschedules() {
        // A one-element reply is a success, because onReply warns only for lists longer than one,
        // so no log is expected.
        val tracker = drain(listOf(null))
        assertTrue(tracker.map.isEmpty() && tracker.strongRefs.isEmpty() && tracker.weakRefs.isEmpty())
        // The id goes out as a Long inside a list.
        assertEquals(listOf("removeStrongReference" to listOf(7L)), results)
        // hasCallbacks shows that the cleanup was posted again after it ran.
        assertTrue(tracker.handler.hasCallbacks(tracker.cleanupTask) && logged("InstanceTracker").isEmpty())
    }

    @Test
    fun kind3LogsAnErrorReplyAndStopsOnceClosed() {
        // Three elements exceed one, so onReply warns "Failed to remove strong reference 7:
        // [error, message, null]", which contains 7.
        drain(listOf("error", "message", null))
        assertTrue(logged("InstanceTracker").single().contains("7"))
        // With closed set, the entry for 7 is expected to stay in map, and cleanupTask is not
        // posted again.
        val closed = drain(null, closed = true)
        assertTrue(closed.map.size == 1 && !closed.handler.hasCallbacks(closed.cleanupTask))
    }

    @Test
    fun kind4ReleasesTheProcessorIfAny() {
        val handle = Semaphore(0)
        // One holder wraps a Processor and the other a null ref. The null case must not throw, and
        // a single permit shows the semaphore was released exactly once.
        run(4, ConfigHolder(ConfigRef(Processor(handle))))
        run(4, ConfigHolder(ConfigRef(null)))
        assertEquals(1, handle.availablePermits())
    }

    @Test
    fun kinds5And6CloseOrReopenOnlyInTheirStates() {
        // take(3) gives PENDING_OPEN, OPENING_WITH_ERROR and OPENED, so CLOSING and REOPENING can
        // only come from closeCamera and reopen.
        val cameras = CameraState.values().take(3).map { Camera(it) }
        for (camera in cameras) run(5, OpenCallback(camera))
        for (camera in cameras) run(6, OpenedCallback(camera))
        // Each camera gets kind 5 and then kind 6. The first two end CLOSING, so they were not
        // reopened, while OPENED ends REOPENING.
        assertEquals(listOf(CameraState.CLOSING, CameraState.CLOSING, CameraState.REOPENING), cameras.map { it.state })
    }

    @Test
    fun kinds7And18CancelATaskAndAWorker() {
        val task = CancellableTask {}
        val worker = Worker()
        // Neither the task nor the worker has run or completed, so one cancel each is enough to
        // make isCancelled true.
        run(7, task)
        run(18, worker)
        assertTrue(task.isCancelled && worker.completer.isCancelled)
    }

    // Runs kind 8 on a loader for uri. With a callback, results gets the EmojiRepo on a load, or
    // the error message on a failure.
    private fun load(uri: Uri, withCallback: Boolean = true) = FontRequestLoader(app, uri).apply {
        if (withCallback) callback = object : LoadCallback {
            override fun onLoaded(repo: EmojiRepo) { results.add(repo) }
            override fun onFailed(error: Throwable) { results.add(error.message) }
        }
        run(8, this)
    }

    @Test
    fun kind8LoadsTheEmojiFontMetadataForACallback() {
        // With no callback, no trace section is expected to be recorded.
        load(font("meta"), withCallback = false)
        assertTrue(ShadowTrace.getPreviousSections().isEmpty())
        // With a callback, the loader is expected to clear it afterwards, as finish does under
        // lock, and to pass on one EmojiRepo whose metadata is the slice holding 42.
        assertNull(load(font("meta")).callback)
        assertEquals(42, (results.single() as EmojiRepo).metadata.getInt(0))
    }

    @Test
    fun kind8FailsWithoutAFileOrAMetaTable() {
        // The missing file cannot be read, so fetchFonts gives resultCode 1, which shows up in the
        // first message.
        load(Uri.fromFile(File("/missing.ttf")))
        // A "head" tag is not the META table, so MetadataReader.read throws "Cannot read
        // metadata."
        load(font("head"))
        assertEquals(listOf("fetchFonts result is not OK. (1)", "Cannot read metadata."), results)
    }

    @Test
    fun kinds9And10FlushOrCloseAPipeline() {
        val pipeline = Pipeline { results.add(it) }.apply { pending.addAll(listOf(1, 2)) }
        // Pipeline.flush does nothing while open is false, its starting value, so kind 10 is what
        // gets 1 and 2 to the sink.
        run(10, pipeline)
        pipeline.pending.add(3)
        run(9, pipeline)
        // Expecting no 3 here shows that kind 9 left nothing to send, since Pipeline.close clears
        // pending and sets open to false.
        pipeline.flush()
        assertEquals(listOf(1, 2), results)
    }

    @Test
    fun kinds11And13ReleaseEveryStream() {
        val entries = List(3) { StreamEntry() }
        val holder = t_2()
        // The first run happens while p is still null, and it must not throw.
        run(11, holder)
        holder.p = EntryMap().apply { put("audio", entries[0]); put("video", entries[1]) }
        run(11, holder)
        run(13, MediaHolder(EntryMap().apply { put("audio", entries[2]) }))
        assertTrue(entries.all { it.released })
    }

    @Test
    fun kinds12And17RunASequenceAndFlushAPump() {
        val sequencer = Sequencer().apply { pending.addAll(listOf(Runnable { results.add(1) }, Runnable { results.add(2) })) }
        // Sequencer.flush runs nothing while ready is false, its starting value, yet both tasks
        // are expected to run in order.
        run(12, sequencer)
        // Pump.flush has no ready check and hands over every pending item.
        run(17, Pump { results.add(it) }.apply { pending.add(3) })
        assertEquals(listOf(1, 2, 3), results)
    }

    @Test
    fun kind14MergesThenEvictsTheGivenKeysOrAll() {
        val cache = Cache().apply { table["a"] = Entry("a", 1) }
        // Trace: the table {a} gains the staged b, giving {a, b}, and then a is evicted, leaving
        // {b}.
        run(14, Merger(cache, listOf("a")).apply { staged.add(Entry("b", 2)) })
        assertEquals(setOf("b"), cache.table.keys)
        // With keys null, c merges in to give {b, c}, and then every key is evicted, leaving the
        // table empty.
        run(14, Merger(cache, null).apply { staged.add(Entry("c", 3)) })
        assertTrue(cache.table.isEmpty())
    }

    @Test
    fun kind15LogsAndStopsOnlyWhereTheQuirkLoads() {
        val holder = RecorderHolder(Recorder(0)).apply { recorder.recording = true }
        // The quirk loads only when SDK_INT is 22 or lower. Here the test expects the runner's SDK
        // to be above that, so recording goes on and one Recorder line is logged.
        run(15, holder)
        assertTrue(holder.recorder.recording && logged("Recorder").size == 1)
        // DeviceQuirks.instance is rebuilt on every read, so an SDK_INT of 22 applies to the next
        // run and the quirk loads.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 22)
        run(15, holder)
        assertFalse(holder.recorder.recording)
    }

    @Test
    fun kind16RetriesUntilSetupIsDone() {
        val setup = VideoSetup(Recorder(100), "request", "output")
        // Each round runs kind 16 and then idles 100 ms, the Recorder's delay, so a task posted
        // through DelayedExecutor can run.
        repeat(2) { run(16, SetupHolder(setup)); idle(100) }
        assertEquals(listOf("Retry setupVideo #1"), logged("Recorder"))
        // attempt starts at 1 and each SetupTask.run adds one, so 2 means exactly one SetupTask
        // ran. With request and output both set, that run also set done.
        assertTrue(setup.done && setup.attempt == 2)
    }

    @Test
    fun kind19DispatchesPauseAndStopOnlyWithNoneResumed() {
        val owners = listOf(0, 1).map { ProcessLifecycleOwner().apply { resumedCounter = it } }
        for (owner in owners) run(19, owner)
        // The stub registry keeps only the last event's targetState. ON_STOP targets CREATED, and
        // INITIALIZED means no event arrived for the resumed owner.
        assertEquals(listOf(Lifecycle.State.CREATED, Lifecycle.State.INITIALIZED), owners.map { it.registry.state })
        assertEquals(listOf(true, false), owners.map { it.pauseSent && it.stopSent })
    }

    @Test
    fun kinds20And22StopOrPauseOnlyAStartedSource() {
        val states = listOf(AudioState.STARTED, AudioState.RELEASED, AudioState.STARTED, AudioState.CONFIGURED)
        val sources = states.map { AudioSourceHolder(it).apply { reading = true } }
        for (source in sources.take(2)) run(20, source)
        for (source in sources.drop(2)) run(22, Holder(source))
        // Only the STARTED sources stop reading. Kind 20 moves its STARTED source to CONFIGURED,
        // while kind 22 marks pauseRequested on both of its sources and leaves their states as
        // they were.
        assertEquals(listOf(AudioState.CONFIGURED, AudioState.RELEASED) + states.drop(2), sources.map { it.state })
        assertEquals(listOf(false, true, false, true), sources.map { it.reading })
        assertEquals(listOf(false, false, true, true), sources.map { it.pauseRequested })
        assertEquals(1, logged("AudioSource").size)
    }

    @Test
    fun kind21ChangesNothing() {
        val holder = SetupHolder("setup")
        // Built from a target and a Boolean rather than a kind number, and the test checks only
        // that the setup is unchanged.
        DispatchRunnable(holder, true).run()
        assertEquals("setup", holder.setup)
    }

    @Test
    fun kind23DeliversThePlayerMessageOrLogsAndRethrowsAPlayerException() {
        val player = PlayerInternal()
        val senders = listOf(1, -1).map { MessageSender(player, it, "payload") }
        DispatchRunnable(player, senders[0]).run()
        // Type -1 makes PlayerInternal.deliver throw PlayerException, which is expected back
        // wrapped in a RuntimeException after one log line.
        val error = assertThrows(RuntimeException::class.java) { DispatchRunnable(player, senders[1]).run() }
        // Both senders count as processed, including the one that failed.
        assertTrue(error.cause is PlayerException && senders.all { it.processed })
        assertEquals(mapOf(1 to "payload"), player.payloads)
        assertEquals(1, logged("ExoPlayerImplInternal").size)
    }

    @Test
    fun kind24RepostsTheNotificationOnlyWhenShown() {
        val service = Robolectric.buildService(AudioService::class.java).create().get().apply { title = "Song" }
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // No notification is expected while notificationCreated is false.
        run(24, service)
        assertEquals(0, manager.size())
        service.notificationCreated = true
        run(24, service)
        // The posted notification carries the title that buildNotification set through
        // setContentTitle.
        assertEquals("Song", manager.getNotification(1124).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun kind25AnnouncesReleaseThenDropsListeners() {
        val callback = TimedCallback()
        callback.listeners.add { time, event, data -> results.add(listOf(time, event, data.kind)) }
        run(25, callback)
        // A time read after the run still matches, because Robolectric's clock moves only when the
        // test advances it.
        assertEquals(listOf(listOf<Any>(SystemClock.elapsedRealtime(), 0x404, 29)), results)
        assertTrue(callback.listeners.isEmpty())
    }

    @Test
    fun kind26StopsAnActiveTimerOnce() {
        val holder = TimerHolder(Timer(true))
        // Timer.stop throws IllegalStateException when the timer is inactive, so the second run
        // passes only if it skips an inactive timer.
        repeat(2) { run(26, holder) }
        assertFalse(holder.timer.isActive())
    }

    @Test
    fun kind27CancelsEveryLoad() {
        val loads = List(2) { FutureTask {} }
        run(27, PhotoRequest(loads))
        assertTrue(loads.all { it.isCancelled })
    }

    @Test
    fun kind28AnswersWhetherImagesMayBeRead() {
        val callback = PhotoCallback(app) { results.add(it) }
        // Without READ_MEDIA_IMAGES granted the callback gets false, and after grantPermissions it
        // gets true.
        run(28, callback)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        run(28, callback)
        assertEquals(listOf(false, true), results)
    }

    @Test
    fun otherKindFinishesTheMainActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // -1 matches none of the tested kinds, and the activity is still finished.
        run(-1, activity)
        assertTrue(activity.isFinishing)
        // A ClassCastException for a String shows that this path casts its target to MainActivity.
        assertThrows(ClassCastException::class.java) { run(-1, "not an activity") }
    }
}
