package cache

import executor.ExecutorHolder
import java.util.concurrent.atomic.AtomicMarkableReference

/** Owns the holder of a cached entry. */
class CacheOwner(@JvmField val holder: Holder) {
    /** Holds the entry. */
    class Holder(@JvmField val entry: Entry)

    /** A value marked until it is written, and the executor that writes it. */
    class Entry(@JvmField val marked: AtomicMarkableReference<String?>, @JvmField val executor: ExecutorHolder) {
        /**
         * Stays null until a refresh finds the value marked; each later refresh overwrites it.
         */
        @JvmField var written: String? = null
    }
}
