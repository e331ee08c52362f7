package worker

/** Keeps a call's result or its exception; ready once either came. */
class TaskCompletion {
    @JvmField var result: Any? = null
    @JvmField var error: Exception? = null
    private var done = false

    fun onResult(value: Any?) {
        result = value
        done = true
    }

    fun onError(e: Exception) {
        error = e
        done = true
    }

    /**
     * True after either callback; neither result nor error is cleared, so both may end up set.
     */
    fun isReady() = done
}
