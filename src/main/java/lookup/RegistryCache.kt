package lookup

import work.PendingWork

/** The pending work registered by name. */
object RegistryCache {
    /**
     * PendingWork.of throws IllegalArgumentException for any name missing here.
     */
    @JvmField val cache = HashMap<String, PendingWork>()
}
