package app.task

/** A task whose callback runs once it is finished; job 0 installs its state. */
class ExpiringTask(@JvmField val callback: Runnable) {
    /**
     * Stays null until job 0 installs it; a task without state never counts as ready in
     * TaskQueue.process.
     */
    @JvmField var state: TaskState? = null
}
