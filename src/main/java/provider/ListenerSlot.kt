package provider

import result.ResultCallback

/** A set of values that queues providers while it is not there yet. */
class ListenerSlot(@JvmField var values: MutableSet<Any?>?) {
    /**
     * Providers queued while values is null; their get is not called yet.
     */
    @JvmField val pending = ArrayList<ResultCallback>()
}
