package keeper

import java.util.concurrent.ExecutorService

/** Keeps an executor's threads until it is released. */
class ThreadKeeper(@JvmField val executor: ExecutorService) {
    fun release() {
        // Lets queued tasks finish and rejects new ones; it does not wait for them.
        executor.shutdown()
    }

    companion object {
        @JvmField val instances = HashMap<String, ThreadKeeper>()
    }
}
