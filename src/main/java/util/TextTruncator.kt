package util

/** Cuts text to a length. */
object TextTruncator {
    /**
     * A shorter text comes back whole, e.g. 1030 characters with limit 1024 give 1024; a negative
     * limit throws IllegalArgumentException.
     */
    fun truncate(limit: Int, text: String): String = text.take(limit)
}
