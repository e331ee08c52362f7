/*
 * Builds a queue, a listener slot and a cache entry by hand, feeds each to TaskRunnable, and
 * prints the counts that show what each job changed.
 */
package example

import app.task.ExpiringTask
import app.task.ResultHolder
import app.task.TaskQueue
import app.task.TaskRunnable
import app.task.TaskState
import cache.CacheOwner
import executor.ExecutorHolder
import java.util.concurrent.atomic.AtomicMarkableReference
import provider.ListenerSlot
import result.ResultCallback
import worker.TaskCompletion

/** Runs jobs 1, 3 and 9 through TaskRunnable and prints what each left behind. */
fun main() {
    val queue = TaskQueue()
    val task = ExpiringTask { println("job 1: a ready task finished") }
    // The completion has a result, so the task counts as ready and should leave pending without
    // joining active.
    task.state = TaskState({}, ResultHolder(TaskCompletion().apply { onResult("done") }), null)
    queue.pending.add(task)
    TaskRunnable(queue, task).run()
    println("job 1: pending ${queue.pending.size}, active ${queue.active.size}")

    val slot = ListenerSlot(null)
    TaskRunnable(3, slot, ResultCallback { "early" }).run()
    // The set appears only after the first provider was queued, so only the second provider's
    // value goes into it.
    slot.values = HashSet()
    TaskRunnable(3, slot, ResultCallback { "late" }).run()
    println("job 3: queued ${slot.pending.size} provider(s), values ${slot.values}")

    // The executor runs each task inline, so the write is done before the print.
    val entry = CacheOwner.Entry(AtomicMarkableReference(null, false), ExecutorHolder { it.run() })
    // As in the cache tests, the 2000-character value should be written as its first 1024
    // characters.
    TaskRunnable(9, CacheOwner(CacheOwner.Holder(entry)), "a".repeat(2000)).run()
    println("job 9: written ${entry.written?.length} characters, still marked: ${entry.marked.isMarked}")
}
