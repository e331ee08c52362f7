/*
 * Checks the TaskRunnable job types that hand work to services and report the outcome: enqueueing
 * a database provider, releasing a thread keeper, performing named pending work, running a service
 * runner and handing a list to a dispatcher. Most of these jobs complete a TaskCompletionSource,
 * so the tests read its task for success or for the exact exception.
 */
package app.task

import background.DatabaseTask
import com.google.android.gms.tasks.TaskCompletionSource
import dispatch.ListDispatcher
import keeper.ThreadKeeper
import lookup.RegistryCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import priority.PriorityLevel
import runner.ServiceRunner
import service.ProviderHandle
import service.ServiceRegistry
import work.PendingWork
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ServiceJobsTest {
    /**
     * A fresh source per run is needed because a TaskCompletionSource can be completed only once.
     */
    private fun source() = TaskCompletionSource<Any?>()

    @Test fun job12EnqueuesAtHighestAndAlwaysCountsDown() {
        val queue = ServiceRegistry.instance().dispatcher.queue
        // The registry is a process-wide instance, so its queue is cleared before counting
        // entries.
        queue.clear()
        // The second provider is a plain String rather than a ProviderHandle; the latch must still
        // reach zero, but only the handle is enqueued.
        for (provider in listOf(ProviderHandle("db"), "not a handle")) {
            val latch = CountDownLatch(1)
            TaskRunnable(12, DatabaseTask(DatabaseTask.Holder(provider)), latch).run()
            assertEquals(0, latch.count)
        }
        // The handle is expected at HIGHEST priority with attempt 1.
        assertEquals(listOf(ProviderHandle("db", PriorityLevel.HIGHEST) to 1), queue)
    }

    @Test fun job14ReleasesKeeperAndClearsInstances() {
        val executor = Executors.newSingleThreadExecutor()
        val keeper = ThreadKeeper(executor)
        ThreadKeeper.instances["a"] = keeper
        val done = source()
        TaskRunnable(14, keeper, done).run()
        // The whole instances map is expected empty after success, not only the keeper's own key.
        assertTrue(executor.isShutdown && ThreadKeeper.instances.isEmpty() && done.task.isSuccessful)

        val failure = IllegalStateException()
        // An executor whose shutdown always throws drives the failure path.
        val broken = object : ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, LinkedBlockingQueue()) {
            override fun shutdown() = throw failure
        }
        ThreadKeeper.instances["b"] = ThreadKeeper(broken)
        val failed = source()
        // The failure must reach the source as the same exception object, and the instances map
        // keeps its entry.
        TaskRunnable(14, ThreadKeeper(broken), failed).run()
        assertSame(failure, failed.task.exception)
        assertEquals(setOf("b"), ThreadKeeper.instances.keys)
        // The map is static, so it is cleared to keep other tests unaffected.
        ThreadKeeper.instances.clear()
    }

    @Test fun job15PerformsNamedWorkIgnoringIllegalState() {
        val performed = ArrayList<String>()
        RegistryCache.cache["ok"] = PendingWork { performed.add("ok") }
        // This work throws IllegalStateException after recording itself, yet its source is still
        // expected to succeed.
        RegistryCache.cache["bad"] = PendingWork { performed.add("bad"); throw IllegalStateException() }
        for (name in listOf("ok", "bad")) {
            val done = source()
            TaskRunnable(15, name, done).run()
            assertTrue(done.task.isSuccessful)
        }
        // Both works ran, in the order they were requested.
        assertEquals(listOf("ok", "bad"), performed)
        val missing = source()
        TaskRunnable(15, "missing", missing).run()
        // No work is registered under this name, so the source fails with
        // IllegalArgumentException, the type PendingWork.of throws for an unknown name.
        assertTrue(missing.task.exception is IllegalArgumentException)
    }

    @Test fun job16CompletesWithRunnerOutcome() {
        var ran = false
        val done = source()
        TaskRunnable(16, ServiceRunner { ran = true }, done).run()
        assertTrue(ran && done.task.isSuccessful)
        val failure = Exception()
        val failed = source()
        // The runner's exception must reach the source as the same object.
        TaskRunnable(16, ServiceRunner { throw failure }, failed).run()
        assertSame(failure, failed.task.exception)
    }

    @Test fun job17HandsListToDispatcher() {
        val list = arrayListOf("a")
        var got: ArrayList<*>? = null
        TaskRunnable(17, ListDispatcher { got = it }, list).run()
        // The dispatcher must receive the same list instance, not a copy.
        assertSame(list, got)
    }
}
