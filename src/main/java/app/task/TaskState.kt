package app.task

/** The action, the result and the key of an [ExpiringTask]. */
class TaskState(@JvmField val action: Runnable, @JvmField val result: ResultHolder?, private val key: Any?) {
    /**
     * The key may be null, as the byKey map of TaskQueue allows it.
     */
    fun key(): Any? = key
}
