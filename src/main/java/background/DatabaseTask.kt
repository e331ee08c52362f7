package background

/** A database task and the holder of its provider. */
class DatabaseTask(@JvmField val holder: Holder) {
    /** Holds the provider to enqueue. */
    class Holder(@JvmField val provider: Any)
}
