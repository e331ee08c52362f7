package dispatch

/** Takes a list to dispatch. */
fun interface ListDispatcher {
    /**
     * The test for job 17 expects the very list passed in.
     */
    fun dispatch(list: ArrayList<*>)
}
