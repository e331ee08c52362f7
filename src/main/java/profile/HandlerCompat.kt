/*
 * Creates handlers on a looper whose posted messages skip synchronization barriers.
 */
package profile

import android.os.Handler
import android.os.Looper

/** Creates handlers. */
object HandlerCompat {
    fun createAsync(looper: Looper): Handler = Handler.createAsync(looper)
}
