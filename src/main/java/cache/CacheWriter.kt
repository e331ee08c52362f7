package cache

/** Stores flags by key. */
class CacheWriter {
    @JvmField val values = HashMap<String, Boolean>()

    /**
     * A repeated key replaces the earlier flag.
     */
    fun store(key: String, value: Boolean) {
        values[key] = value
    }
}
