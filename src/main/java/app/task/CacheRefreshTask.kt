package app.task

import cache.CacheOwner

/** Tagged runnable for a cache entry; type 5 writes the entry's marked value. */
class CacheRefreshTask(@JvmField val entry: CacheOwner.Entry, @JvmField val taskType: Int) : Runnable {
    override fun run() {
        if (taskType != 5) return
        val marked = entry.marked
        // Checking and clearing the mark under one lock lets only one refresh write a given marked
        // value.
        synchronized(marked) {
            if (marked.isMarked) {
                entry.written = marked.reference
                marked.set(marked.reference, false)
            }
        }
    }
}
