/*
 * Checks the TaskRunnable job types built on the task, provider and result classes: running a
 * state's action before a task's callback, moving tasks between a queue's sets, providing a slot
 * once, queueing providers until a set exists, and handing a callable's outcome to a completion.
 * The two-argument TaskRunnable(queue, task) form is the one these tests call job 1.
 */
package app.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import provider.ListenerSlot
import provider.ProviderSlot
import result.ResultCallback
import worker.TaskCompletion
import java.util.concurrent.Callable

class TaskJobsTest {
    /**
     * Gives a holder whose completion is ready only when done is true; onResult(null) counts as
     * ready even though the value is null.
     */
    private fun ready(done: Boolean) = ResultHolder(TaskCompletion().apply { if (done) onResult(null) })

    @Test fun job0RunsActionInstallsStateThenRunsCallback() {
        val log = ArrayList<String>()
        val task = ExpiringTask { log.add("callback") }
        val state = TaskState({ log.add("action") }, null, null)
        TaskRunnable(0, task, state).run()
        // The action must run before the callback.
        assertEquals(listOf("action", "callback"), log)
        assertSame(state, task.state)
    }

    @Test fun job1MovesTaskToActiveAndKeepsKeyOnlyWhenReady() {
        // Three cases: no result holder, a result not yet ready, and a ready result; only the
        // ready one keeps its key and stays out of the active set.
        for ((result, kept) in listOf(null to false, ready(false) to false, ready(true) to true)) {
            val queue = TaskQueue()
            val task = ExpiringTask {}
            task.state = TaskState({}, result, "k")
            queue.pending.add(task)
            queue.byKey["k"] = task
            TaskRunnable(queue, task).run()
            // Every case removes the task from pending.
            assertFalse(task in queue.pending)
            assertEquals(kept, "k" in queue.byKey)
            assertEquals(!kept, task in queue.active)
        }
    }

    @Test fun job1FinishesReadyActiveTasksAndKeepsOthers() {
        val queue = TaskQueue()
        val finished = ArrayList<String>()
        // Built with a ready result, so processing finishes it and runs its callback.
        val done = ExpiringTask { finished.add("done") }.apply { state = TaskState({}, ready(true), null) }
        val waiting = ExpiringTask { finished.add("waiting") }.apply { state = TaskState({}, ready(false), null) }
        queue.active.addAll(listOf(done, waiting))
        val added = ExpiringTask {}
        // Adding a new task is expected to finish ready active tasks; the added task has no state,
        // so it stays active.
        TaskRunnable(queue, added).run()
        assertEquals(listOf("done"), finished)
        // The ready task has left active, while the waiting and the added task remain.
        assertEquals(setOf(waiting, added), queue.active)
    }

    @Test fun job2ProvidesOnceToTheSink() {
        var got: ResultCallback? = null
        val slot = ProviderSlot { got = it }
        val provider = ResultCallback { 7 }
        TaskRunnable(2, slot, provider).run()
        assertSame(provider, got)
        assertSame(provider, slot.provider)
        // A second provide on the same slot must throw IllegalStateException with this exact
        // message.
        val e = runCatching { TaskRunnable(2, slot, ResultCallback { 8 }).run() }.exceptionOrNull()
        assertTrue(e is IllegalStateException)
        assertEquals("provide() can be called only once.", e!!.message)
    }

    @Test fun job3QueuesProviderUntilValuesExist() {
        val slot = ListenerSlot(null)
        // The provider fails if asked, so queueing it proves get() is not called while values is
        // null.
        val provider = ResultCallback { throw AssertionError("get() called") }
        TaskRunnable(3, slot, provider).run()
        assertEquals(listOf(provider), slot.pending)
        slot.values = HashSet()
        TaskRunnable(3, slot, ResultCallback { "v" }).run()
        // Only "v" is in the set, so the earlier queued provider was not drained into it here; its
        // get() would have thrown.
        assertEquals(setOf("v"), slot.values)
    }

    @Test fun job6HandsResultOrExceptionToCompletion() {
        val holder = ResultHolder(TaskCompletion())
        TaskRunnable(6, Callable { 42 }, holder).run()
        assertEquals(42, holder.checker.result)
        // Giving a result also marks the completion ready.
        assertTrue(holder.checker.isReady())
        val failure = IllegalArgumentException()
        val failed = ResultHolder(TaskCompletion())
        TaskRunnable(6, Callable { throw failure }, failed).run()
        // A thrown exception is kept as the completion's error instead of escaping the run.
        assertSame(failure, failed.checker.error)
    }
}
