package app.task

import transition.ViewTransitionHost
import android.app.job.JobParameters
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.view.ViewGroup
import androidx.profileinstaller.ProfileInstallerInitializer
import config.ConfigurationCallback
import config.ConfigurationSource
import profile.ContextDelayTask
import profile.HandlerCompat
import text.TypefaceTarget
import cache.CacheOwner
import cache.CacheWriter
import entry.CacheEntryHolder
import util.TextTruncator
import registry.KeyHolder
import registry.SingletonHolder
import binding.BindingRecord
import provider.ProviderSlot
import provider.ListenerSlot
import result.ResultCallback
import worker.ThreadConfig
import transition.ViewContainerHolder
import transition.TransitionState
import background.DatabaseTask
import priority.PriorityLevel
import service.ProviderHandle
import service.ServiceRegistry
import keeper.ThreadKeeper
import work.PendingWork
import runner.ServiceRunner
import dispatch.ListDispatcher
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.Random
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import kotlin.math.max

/**
 * Tagged runnable. The [taskType] field tells us which statement of [run]
 * executes; the remaining fields are reinterpreted per case. This is the
 * low-level equivalent of a lambda/Runnable object.
 */
class TaskRunnable(
    @JvmField val taskType: Int,
    @JvmField val target: Any,
    @JvmField val argument: Any,
) : Runnable {

    /** Queue-processing task (type 1). */
    constructor(taskQueue: TaskQueue, expiringTask: ExpiringTask) :
        this(1, expiringTask, taskQueue)

    override fun run() {
        /*
         * The statement to execute is selected by [taskType].
         */
        when (taskType) {
            /*
             * Run the state's action, install the state on the task, then
             * run the task's callback.
             */
            0 -> {
                val expiringTask = target as ExpiringTask
                val taskState = argument as TaskState
                taskState.action.run()
                expiringTask.state = taskState
                expiringTask.callback.run()
            }

            /*
             * Move the task from the pending set into the active set, drop
             * its keyed entry unless its result is ready, then reprocess it
             * and every previously active task.
             */
            1 -> {
                val taskQueue = argument as TaskQueue
                val expiringTask = target as ExpiringTask
                synchronized(taskQueue) {
                    // The copy is taken before the task joins the active set, so the loop below
                    // reprocesses only tasks that were already active and the new task is
                    // processed once.
                    val prevSet = HashSet(taskQueue.active)
                    taskQueue.pending.remove(expiringTask)
                    taskQueue.active.add(expiringTask)
                    val taskState = expiringTask.state
                    // The keyed entry is kept only when a result exists and its checker reports
                    // ready; a missing state, a missing result or a not-ready check all drop it.
                    if (taskState?.result == null || !taskState.result.checker.isReady()) {
                        if (expiringTask.state?.key() != null) {
                            taskQueue.byKey.remove(expiringTask.state?.key())
                        }
                    }
                    // Processing happens inside the lock on the queue, so pending, active and
                    // byKey are never seen half-updated by another thread synchronized on it.
                    taskQueue.process(expiringTask)
                    for (prev in prevSet) {
                        taskQueue.process(prev)
                    }
                }
            }

            /*
             * Provide the slot's value; this can happen only once. The
             * waiting sink receives the provided value.
             */
            2 -> {
                val provider = argument as ResultCallback
                val providerSlot = target as ProviderSlot
                // The check runs before the lock, so two threads that both see UNSET can each
                // enter; only the first to take the lock finds a sink, and the second then reaches
                // the non-null assertion with a cleared sink.
                if (providerSlot.provider === ProviderSlot.UNSET) {
                    val sink =
                        synchronized(providerSlot) {
                            val waitingSink = providerSlot.sink
                            providerSlot.sink = null
                            providerSlot.provider = provider
                            waitingSink
                        }
                    // The sink is called outside the lock so its callback cannot hold the slot's
                    // monitor while running.
                    sink!!.accept(provider)
                    return
                }
                throw IllegalStateException(
                    "provide() can be called only once.",
                )
            }

            /*
             * Queue the provider while the slot has no value set yet,
             * otherwise add the provider's value to the set.
             */
            3 -> {
                val provider = argument as ResultCallback
                val listenerSlot = target as ListenerSlot
                synchronized(listenerSlot) {
                    val values = listenerSlot.values
                    // A null value set means values are not available yet; the provider is queued
                    // in pending rather than read, and get() is called only once the set exists.
                    if (values == null) {
                        listenerSlot.pending.add(provider)
                    } else {
                        values.add(provider.get())
                    }
                }
            }

            /*
             * Apply the record's flag to the shared singleton's client.
             */
            4 -> {
                val bindingRecord = argument as BindingRecord
                val keyHolder = (target as Map.Entry<*, *>).key as KeyHolder
                keyHolder.javaClass
                val enabled = bindingRecord.config.enabled
                // Locking on the holder class keeps the read of the shared instance and the call
                // on its client together against other threads locking on the same class.
                synchronized(SingletonHolder::class.java) {
                    val instance = SingletonHolder.instance
                    Preconditions.checkNotNull(instance)
                    instance.delegate.client.applyEnabled(enabled)
                }
            }

            /*
             * Apply the configured thread priority and strict-mode policy,
             * then run the wrapped task.
             */
            5 -> {
                val threadConfig = target as ThreadConfig
                Process.setThreadPriority(threadConfig.priority)
                // The policy is applied only when one is configured; with none, the thread keeps
                // whatever policy it already had.
                threadConfig.threadPolicy?.let { StrictMode.setThreadPolicy(it) }
                val wrapped = argument as Runnable
                wrapped.run()
            }

            /*
             * Call the callable and hand its result or failure to the
             * completer.
             */
            6 -> {
                val resultHolder = argument as ResultHolder
                val callable = target as Callable<*>
                val completer = resultHolder.checker
                // Only Exception is caught, so an Error thrown by the callable escapes run()
                // instead of reaching the completer.
                try {
                    completer.onResult(callable.call())
                } catch (e: Exception) {
                    completer.onError(e)
                }
            }

            /*
             * Complete a stopped job without rescheduling it.
             */
            7 -> {
                (target as JobInfoSchedulerService).jobFinished(
                    argument as JobParameters,
                    false,
                )
            }

            /*
             * Store FALSE for the given key.
             */
            8 ->
                (target as CacheWriter).store(
                    argument as String,
                    java.lang.Boolean.FALSE,
                )

            /*
             * Truncate the requested value; if it differs from the stored
             * one, store it marked and enqueue a refresh task.
             */
            9 -> {
                val cacheOwner = target as CacheOwner
                val key = argument as String
                val entry = cacheOwner.holder.entry
                // The key is cut to 1024 characters before comparing, so two keys that differ only
                // past that length count as equal and trigger no refresh.
                val truncated = TextTruncator.truncate(1024, key)
                val marked = entry.marked
                // The compare and the set are done under one lock so that concurrent callers with
                // the same value enqueue at most one refresh.
                synchronized(marked) {
                    if (truncated == marked.getReference()) {
                        return
                    }
                    // The mark set to true flags the value as not yet written; the refresh task is
                    // enqueued after the lock is released.
                    marked.set(truncated, true)
                }
                entry.executor.pool.execute(
                    CacheRefreshTask(entry, 5),
                )
            }

            /*
             * Pass the list to the holder's store under its key.
             */
            10 -> {
                val entryHolder = target as CacheEntryHolder
                entryHolder.listStore.put(
                    entryHolder.key,
                    argument as List<*>,
                )
            }

            /*
             * End the view transition on the container, then fail with a
             * NullPointerException.
             */
            11 -> {
                val containerHolder =
                    argument as ViewContainerHolder
                val container = target as ViewGroup
                container.endViewTransition(null)
                val transitionState: TransitionState = containerHolder.state
                throw NullPointerException()
            }

            /*
             * Enqueue the holder's provider at highest priority, ignoring
             * failures, then release the latch.
             */
            12 -> {
                val databaseTask = target as DatabaseTask
                // Any failure while building or enqueuing the job is swallowed so that the latch
                // below is always counted down and a waiting thread is never left blocked.
                try {
                    val handle =
                        (databaseTask.holder.provider as ProviderHandle).forPriority(
                            PriorityLevel.HIGHEST,
                        )

                    // The second argument is passed to the dispatcher as given; its meaning
                    // depends on the dispatcher.
                    ServiceRegistry.instance().dispatcher.enqueue(handle, 1)
                } catch (e: Exception) {
                }
                (argument as CountDownLatch).countDown()
            }

            /*
             * Register a configuration callback for the source on the host.
             */
            13 -> {
                val source = argument as ConfigurationSource
                val host = target as ViewTransitionHost
                val callback =
                    ConfigurationCallback(
                        source,
                        host,
                    )

                host.configListener.register(callback)
            }

            /*
             * Release the keeper, clear the shared map and complete the task.
             */
            14 -> {
                val completion = argument as TaskCompletionSource<Any?>
                val keeper = target as ThreadKeeper
                // Release and clearing share one try, so if release throws the shared map is left
                // as it was and the task is completed with that exception.
                try {
                    keeper.release()
                    ThreadKeeper.instances.clear()
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }

            /*
             * Look up the named work and perform it, ignoring
             * IllegalStateException, then complete the task.
             */
            15 -> {
                val completion = argument as TaskCompletionSource<Any?>
                val name = target as String
                try {
                    val work = PendingWork.of(name)
                    // IllegalStateException from perform() still leads to a null result; any other
                    // failure, including one from the lookup, completes the task with that
                    // exception.
                    try {
                        work.perform()
                    } catch (e: IllegalStateException) {
                    }
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }

            /*
             * Run the service and complete the task with its outcome.
             */
            16 -> {
                val completion = argument as TaskCompletionSource<Any?>
                val runner = target as ServiceRunner
                try {
                    // The task gets a null result only after execute() returns normally; any
                    // Exception it throws becomes the task's failure.
                    runner.execute()
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }

            /*
             * Hand the list to the dispatcher.
             */
            17 -> {
                val list = argument as ArrayList<*>
                (target as ListDispatcher).dispatch(list)
            }

            /*
             * Post the context task to the main looper after a randomized
             * delay of 5000 to 5999 ms.
             */
            18 -> {
                val context = argument as Context
                val profileInstallerInitializer = target as ProfileInstallerInitializer

                profileInstallerInitializer.javaClass
                // From API level P an asynchronous handler is used so the posted message is not
                // held behind synchronization barriers on the main looper; older levels fall back
                // to a plain handler.
                val mainHandler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    HandlerCompat.createAsync(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                // max(1000, 1) is always 1000, so nextInt yields 0 to 999 and the delay below
                // falls between 5000 and 5999 ms; for example, a draw of 250 posts after 5250 ms.
                val randomDelay = Random().nextInt(max(1000, 1))
                val delayMs = 5000 +
                    randomDelay
                mainHandler.postDelayed(
                    ContextDelayTask(context, 0),
                    delayMs.toLong(),
                )
            }

            /*
             * Deliver the loaded typeface to its target.
             */
            else -> {
                // Every taskType not listed above, including negative values, ends here, so an
                // unexpected type fails with a ClassCastException when its argument is not a
                // Typeface.
                val typeface = argument as Typeface
                val typefaceTarget = target as TypefaceTarget
                typefaceTarget.onTypefaceLoaded(typeface)
            }
        }
    }
}
