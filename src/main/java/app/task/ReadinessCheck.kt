package app.task

/** Tells whether a result is ready. */
interface ReadinessCheck {
    fun isReady(): Boolean
}
