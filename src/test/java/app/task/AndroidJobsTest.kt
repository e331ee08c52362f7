/*
 * Checks under Robolectric the TaskRunnable job types that touch Android: thread priority and
 * strict-mode policy, job service completion, ending a view transition, registering a
 * configuration callback, a delayed profile write and typeface delivery. Each test builds a
 * TaskRunnable from a type number and its arguments, calls run() on the test thread, and then
 * reads the Robolectric shadows or the objects it passed in.
 */
package app.task

import android.app.job.JobParameters
import android.graphics.Typeface
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import androidx.profileinstaller.ProfileInstallerInitializer
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import config.ConfigurationSource
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import text.TypefaceTarget
import transition.TransitionState
import transition.ViewContainerHolder
import transition.ViewTransitionHost
import worker.ThreadConfig

@RunWith(RobolectricTestRunner::class)
class AndroidJobsTest {
    @Test fun job5AppliesPriorityAndPolicyBeforeRunning() {
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().build()
        var seen = listOf<Any>()
        // The probe records the thread's priority and policy at the moment the job runs it, so the
        // assertions see the settings in force during the run.
        val probe = Runnable {
            seen = listOf(Process.getThreadPriority(Process.myTid()), StrictMode.getThreadPolicy().toString())
        }
        TaskRunnable(5, ThreadConfig(Process.THREAD_PRIORITY_BACKGROUND, policy), probe).run()
        assertEquals(listOf(Process.THREAD_PRIORITY_BACKGROUND, policy.toString()), seen)
        // Both runs share the test thread, so a null policy leaves the first run's policy in place
        // and only the priority returns to the default.
        TaskRunnable(5, ThreadConfig(Process.THREAD_PRIORITY_DEFAULT, null), probe).run()
        assertEquals(listOf(Process.THREAD_PRIORITY_DEFAULT, policy.toString()), seen)
    }

    @Test fun job7FinishesJobWithoutReschedule() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        // JobParameters has no public constructor, so ReflectionHelpers builds an empty instance.
        TaskRunnable(7, service, ReflectionHelpers.callConstructor(JobParameters::class.java)).run()
        assertTrue(shadowOf(service).isJobFinished)
        // The job must report finished with no reschedule request.
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }

    @Test fun job11EndsTransitionThenThrows() {
        val ended = ArrayList<View?>()
        // The subclass records every view passed to endViewTransition.
        val group = object : FrameLayout(RuntimeEnvironment.getApplication()) {
            override fun endViewTransition(view: View?) {
                ended.add(view)
            }
        }
        // The job is expected to end the transition of a null view once and then throw
        // NullPointerException; runCatching captures that exception so it can be asserted.
        val e = runCatching { TaskRunnable(11, group, ViewContainerHolder(TransitionState())).run() }.exceptionOrNull()
        assertEquals(listOf(null), ended)
        assertTrue(e is NullPointerException)
    }

    @Test fun job13RegistersCallbackForSourceOnHost() {
        val host = ViewTransitionHost()
        val source = ConfigurationSource()
        TaskRunnable(13, host, source).run()
        // single() also proves exactly one callback was registered.
        val callback = host.configListener.callbacks.single()
        assertSame(source, callback.source)
        assertSame(host, callback.host)
    }

    @Test fun job18PostsProfileWriteFiveToSixSecondsLater() {
        val app = RuntimeEnvironment.getApplication()
        // The temp file gives the application a real APK path for the profile write to use.
        app.applicationInfo.sourceDir = File.createTempFile("app", ".apk").path
        // The time is read before the run, so the measured delay covers the whole post.
        val posted = SystemClock.uptimeMillis()
        TaskRunnable(18, ProfileInstallerInitializer(), app).run()
        val delay = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() - posted
        // Any delay from 5000 to 5999 ms passes.
        assertTrue("delay $delay", delay in 5000..5999)
        // No ProfileInstaller log yet shows the write has not run early.
        assertTrue(ShadowLog.getLogsForTag("ProfileInstaller").isEmpty())
        // Idling 6000 ms passes the latest allowed delay, so the posted write must have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000))
        assertFalse(ShadowLog.getLogsForTag("ProfileInstaller").isEmpty())
    }

    @Test fun otherTypesDeliverTypeface() {
        var got: Typeface? = null
        // Type 19 hands the given typeface straight to the target.
        TaskRunnable(19, TypefaceTarget { got = it }, Typeface.DEFAULT).run()
        assertSame(Typeface.DEFAULT, got)
    }
}
