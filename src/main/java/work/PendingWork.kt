package work

import lookup.RegistryCache

/** Work that waits to be performed. */
fun interface PendingWork {
    fun perform()

    companion object {
        // An unknown name throws IllegalArgumentException rather than yielding null.
        fun of(name: String): PendingWork =
            RegistryCache.cache[name] ?: throw IllegalArgumentException("No pending work named $name")
    }
}
