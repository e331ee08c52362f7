package runner

/** Runs a service. */
fun interface ServiceRunner {
    /**
     * An exception thrown here becomes the failure of job 16's task.
     */
    fun execute()
}
