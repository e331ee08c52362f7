package util

/** Stores lists by key. */
class ListStore {
    @JvmField val lists = HashMap<String, List<*>>()

    fun put(key: String, list: List<*>) {
        // Stores the list itself; a later put under the same key replaces it.
        lists[key] = list
    }
}
