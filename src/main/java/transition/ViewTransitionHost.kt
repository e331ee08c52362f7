package transition

import config.ConfigurationCallback

/** A host of view transitions, whose listener keeps configuration callbacks. */
class ViewTransitionHost {
    @JvmField val configListener = ConfigListener()

    /** Keeps the registered configuration callbacks. */
    class ConfigListener {
        @JvmField val callbacks = ArrayList<ConfigurationCallback>()

        fun register(callback: ConfigurationCallback) {
            // Duplicates are kept: registering the same callback twice adds it twice.
            callbacks.add(callback)
        }
    }
}
