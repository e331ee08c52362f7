package registry

/** The shared instance, whose delegate's client takes the enabled flag. */
class SingletonHolder(@JvmField val delegate: Delegate) {
    /** Wraps the client. */
    class Delegate(@JvmField val client: Client)

    /** A client that is enabled or not. */
    class Client {
        @JvmField var enabled = false

        fun applyEnabled(enabled: Boolean) {
            this.enabled = enabled
        }
    }

    companion object {
        /**
         * Reading this before it is set throws UninitializedPropertyAccessException; the job 4
         * test sets it first.
         */
        lateinit var instance: SingletonHolder
    }
}
