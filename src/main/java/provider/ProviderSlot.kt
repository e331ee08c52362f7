package provider

import java.util.function.Consumer
import result.ResultCallback

/** A slot that is provided once and hands its provider to the waiting sink. */
class ProviderSlot(@JvmField var sink: Consumer<ResultCallback>?) {
    @JvmField var provider: ResultCallback = UNSET

    companion object {
        /**
         * Means not yet provided; a second provide throws IllegalStateException.
         */
        @JvmField val UNSET = ResultCallback { null }
    }
}
