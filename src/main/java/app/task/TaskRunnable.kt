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
import config.BootstrapConfig
import config.ConfigurationCallback
import config.ConfigurationSource
import profile.ContextDelayTask
import profile.HandlerCompat
import text.TypefaceTarget
import cache.CacheOwner
import cache.CacheWriter
import entry.CacheEntryHolder
import util.TextTruncator
import util.ListStore
import executor.ExecutorHolder
import registry.KeyHolder
import registry.SingletonHolder
import binding.BindingRecord
import provider.ProviderSlot
import provider.ListenerSlot
import result.ResultCallback
import worker.ThreadConfig
import worker.TaskCompletion
import transition.ViewContainerHolder
import transition.TransitionState
import background.DatabaseTask
import priority.PriorityLevel
import service.ProviderHandle
import service.ServiceRegistry
import keeper.ThreadKeeper
import lookup.RegistryCache
import work.PendingWork
import runner.ServiceRunner
import dispatch.ListDispatcher
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.Random
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicMarkableReference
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
        val task = target
        when (taskType) {
            /*
             * Run the state's action, install the state on the task, then
             * run the task's callback.
             */
            0 -> {
                val perform = task as ExpiringTask
                perform.javaClass
                val workerResult = argument as TaskState
                workerResult.action.run()
                perform.state = workerResult
                perform.callback.run()
            }

            /*
             * Move the task from the pending set into the active set, drop
             * its keyed entry unless its result is ready, then reprocess it
             * and every previously active task.
             */
            1 -> {
                val addTq = argument as TaskQueue
                val task2 = task as ExpiringTask
                synchronized(addTq) {
                    // The copy is taken before the task joins the active set, so the loop below
                    // reprocesses only tasks that were already active and the new task is
                    // processed once.
                    val prevSet = HashSet(addTq.active as HashSet<ExpiringTask>)
                    (addTq.pending as HashSet<ExpiringTask>).remove(task2)
                    (addTq.active as HashSet<ExpiringTask>).add(task2)
                    val relState = task2.state
                    // The keyed entry is kept only when a result exists and its checker reports
                    // ready; a missing state, a missing result or a not-ready check all drop it.
                    if (relState?.result == null || !(relState.result.checker as ReadinessCheck).isReady()) {
                        if (task2.state?.key() != null) {
                            (addTq.byKey as HashMap<Any?, Any?>).remove(task2.state?.key())
                        }
                    }
                    // Processing happens inside the lock on the queue, so pending, active and
                    // byKey are never seen half-updated by another thread synchronized on it.
                    addTq.process(task2)
                    for (prev in prevSet) {
                        addTq.process(prev)
                    }
                }
            }

            /*
             * Provide the slot's value; this can happen only once. The
             * waiting sink receives the provided value.
             */
            2 -> {
                val provider = argument as ResultCallback
                val providerSlot = task as ProviderSlot
                // The check runs before the lock, so two threads that both see UNSET can each
                // enter; only the first to take the lock finds a sink, and the second then reaches
                // the non-null assertion with a cleared sink.
                if (providerSlot.provider === ProviderSlot.UNSET) {
                    val flush =
                        synchronized(providerSlot) {
                            val res = providerSlot.sink
                            providerSlot.sink = null
                            providerSlot.provider = provider
                            res
                        }
                    // The sink is called outside the lock so its callback cannot hold the slot's
                    // monitor while running.
                    flush!!.accept(provider)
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
                val addValue = argument as ResultCallback
                val valueQueue = task as ListenerSlot
                synchronized(valueQueue) {
                    val q = valueQueue.values
                    // A null value set means values are not available yet; the provider is queued
                    // in pending rather than read, and get() is called only once the set exists.
                    if (q == null) {
                        valueQueue.pending.add(addValue)
                    } else {
                        q.add(addValue.get())
                    }
                }
            }

            /*
             * Apply the record's flag to the shared singleton's client.
             */
            4 -> {
                val loadTask = argument as BindingRecord
                val startup = (task as Map.Entry<*, *>).key as KeyHolder
                startup.javaClass
                val singleton = loadTask.config.enabled
                // Locking on the holder class keeps the read of the shared instance and the call
                // on its client together against other threads locking on the same class.
                synchronized(SingletonHolder::class.java) {
                    val trigger = SingletonHolder.instance
                    Preconditions.checkNotNull(trigger)
                    trigger.delegate.client.applyEnabled(singleton)
                }
            }

            /*
             * Apply the configured thread priority and strict-mode policy,
             * then run the wrapped task.
             */
            5 -> {
                val thread = task as ThreadConfig
                Process.setThreadPriority(thread.priority)
                // The policy is applied only when one is configured; with none, the thread keeps
                // whatever policy it already had.
                thread.threadPolicy?.let { StrictMode.setThreadPolicy(it) }
                val configuredThread = argument as Runnable
                configuredThread.run()
            }

            /*
             * Call the callable and hand its result or failure to the
             * completer.
             */
            6 -> {
                val performTask = argument as ResultHolder
                val triggerTask = task as Callable<*>
                val completer = performTask.checker as TaskCompletion
                // Only Exception is caught, so an Error thrown by the callable escapes run()
                // instead of reaching the completer.
                try {
                    completer.onResult(triggerTask.call())
                } catch (e: Exception) {
                    completer.onError(e)
                }
            }

            /*
             * Complete a stopped job without rescheduling it.
             */
            7 -> {
                (task as JobInfoSchedulerService).jobFinished(
                    argument as JobParameters,
                    false,
                )
            }

            /*
             * Store FALSE for the given key.
             */
            8 ->
                (task as CacheWriter).store(
                    (argument as String),
                    java.lang.Boolean.FALSE,
                )

            /*
             * Truncate the requested value; if it differs from the stored
             * one, store it marked and enqueue a refresh task.
             */
            9 -> {
                val refresh = task as CacheOwner
                val refreshKey = argument as String
                val targetRefresh = refresh.holder.entry
                targetRefresh.javaClass
                // The key is cut to 1024 characters before comparing, so two keys that differ only
                // past that length count as equal and trigger no refresh.
                val refreshObject = TextTruncator.truncate(1024, refreshKey)
                val inProgress = targetRefresh.marked as AtomicMarkableReference<String?>
                // The compare and the set are done under one lock so that concurrent callers with
                // the same value enqueue at most one refresh.
                synchronized(inProgress) {
                    if (refreshObject == inProgress.getReference()) {
                        return
                    }
                    // The mark set to true flags the value as not yet written; the refresh task is
                    // enqueued after the lock is released.
                    inProgress.set(refreshObject, true)
                }
                (targetRefresh.executor as ExecutorHolder).pool.execute(
                    CacheRefreshTask(targetRefresh, 5),
                )
            }

            /*
             * Pass the list to the holder's store under its key.
             */
            10 -> {
                val snapshotUpdate = task as CacheEntryHolder
                (
                    snapshotUpdate.listStore as ListStore
                ).put(
                    snapshotUpdate.key as String,
                    argument as List<*>,
                )
            }

            /*
             * End the view transition on the container, then fail with a
             * NullPointerException.
             */
            11 -> {
                val endType =
                    argument as ViewContainerHolder
                val endTarget = task as ViewGroup
                endTarget.endViewTransition(null)
                val transitionState: TransitionState = endType.state
                throw NullPointerException()
            }

            /*
             * Enqueue the holder's provider at highest priority, ignoring
             * failures, then release the latch.
             */
            12 -> {
                val queue = task as DatabaseTask
                queue.javaClass
                // Any failure while building or enqueuing the job is swallowed so that the latch
                // below is always counted down and a waiting thread is never left blocked.
                try {
                    val runJob =
                        (queue.holder.provider as ProviderHandle).forPriority(
                            PriorityLevel.HIGHEST,
                        )

                    // The second argument is passed to the dispatcher as given; its meaning
                    // depends on the dispatcher.
                    ServiceRegistry.instance().dispatcher.enqueue(runJob, 1)
                } catch (e: Exception) {
                }
                (argument as CountDownLatch).countDown()
            }

            /*
             * Register a configuration callback for the source on the host.
             */
            13 -> {
                val version = BootstrapConfig.version
                val visibility = argument as ConfigurationSource
                val passedView = task as ViewTransitionHost
                val listenerCell =
                    ConfigurationCallback(
                        visibility,
                        passedView,
                    )

                passedView.configListener.register(listenerCell)
            }

            /*
             * Release the keeper, clear the shared map and complete the task.
             */
            14 -> {
                val display = argument as TaskCompletionSource<Any?>
                val resultOutput = ThreadKeeper.instances
                val result = task as ThreadKeeper
                result.javaClass
                // Release and clearing share one try, so if release throws the shared map is left
                // as it was and the task is completed with that exception.
                try {
                    result.release()
                    ThreadKeeper.instances.clear()
                    display.setResult(null)
                } catch (e: Exception) {
                    display.setException(e)
                }
            }

            /*
             * Look up the named work and perform it, ignoring
             * IllegalStateException, then complete the task.
             */
            15 -> {
                val heap = argument as TaskCompletionSource<Any?>
                val taskReference = task as String
                val activationStore = RegistryCache.cache
                try {
                    val setRun = PendingWork.of(taskReference)
                    // IllegalStateException from perform() still leads to a null result; any other
                    // failure, including one from the lookup, completes the task with that
                    // exception.
                    try {
                        setRun.perform()
                    } catch (e: IllegalStateException) {
                    }
                    heap.setResult(null)
                } catch (e: Exception) {
                    heap.setException(e)
                }
            }

            /*
             * Run the service and complete the task with its outcome.
             */
            16 -> {
                val drawRead = argument as TaskCompletionSource<Any?>
                val runner = task as ServiceRunner
                try {
                    // The task gets a null result only after execute() returns normally; any
                    // Exception it throws becomes the task's failure.
                    runner.execute()
                    drawRead.setResult(null)
                } catch (e: Exception) {
                    drawRead.setException(e)
                }
            }

            /*
             * Hand the list to the dispatcher.
             */
            17 -> {
                val listenerSet = argument as ArrayList<*>
                (task as ListDispatcher).dispatch(listenerSet)
            }

            /*
             * Post the context task to the main looper after a randomized
             * delay of 5000 to 5999 ms.
             */
            18 -> {
                val downloadState = argument as Context
                val profileInstallerInitializer = task as ProfileInstallerInitializer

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
                val pendingPeriod = Random().nextInt(max(1000, 1))
                val compileTimeoutMs = 5000 +
                    pendingPeriod
                mainHandler.postDelayed(
                    ContextDelayTask(downloadState, 0),
                    compileTimeoutMs.toLong(),
                )
            }

            /*
             * Deliver the loaded typeface to its target.
             */
            else -> {
                // Every taskType not listed above, including negative values, ends here, so an
                // unexpected type fails with a ClassCastException when its argument is not a
                // Typeface.
                val f = argument as Typeface
                val updated = task as TypefaceTarget
                updated.onTypefaceLoaded(f)
            }
        }
    }
}
