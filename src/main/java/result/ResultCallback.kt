package result

/** Gives a value when asked. */
fun interface ResultCallback {
    /**
     * May return null, as ProviderSlot.UNSET always does.
     */
    fun get(): Any?
}
