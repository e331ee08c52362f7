package app.task

/** The pending and active tasks of a queue, and its tasks by key. */
class TaskQueue {
    @JvmField val pending = HashSet<ExpiringTask>()
    @JvmField val active = HashSet<ExpiringTask>()
    @JvmField val byKey = HashMap<Any?, ExpiringTask>()

    /** A task whose result is ready is finished: it leaves [active] and its callback runs. */
    fun process(task: ExpiringTask) {
        // A missing state, a missing result holder or an unfinished completion all count as not
        // ready, so the task stays in active.
        if (task.state?.result?.checker?.isReady() == true) {
            active.remove(task)
            task.callback.run()
        }
    }
}
