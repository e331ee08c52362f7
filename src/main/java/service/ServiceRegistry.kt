package service

/** The shared registry, whose dispatcher queues providers. */
class ServiceRegistry {
    @JvmField val dispatcher = Dispatcher()

    /** Queues each handle with its attempt. */
    class Dispatcher {
        @JvmField val queue = ArrayList<Pair<ProviderHandle, Int>>()

        fun enqueue(handle: ProviderHandle, attempt: Int) {
            queue.add(handle to attempt)
        }
    }

    companion object {
        /**
         * One process-wide instance, so its queue keeps entries across callers and tests clear it
         * first.
         */
        private val shared = ServiceRegistry()

        @JvmStatic fun instance() = shared
    }
}
