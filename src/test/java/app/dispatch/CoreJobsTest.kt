package app.dispatch

import com.micang.xiaoice.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    @Test
    fun otherKindFinishesTheMainActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        DispatchRunnable(-1, activity).run()
        assertTrue(activity.isFinishing)
    }
}
