package worker

import android.os.StrictMode

/** The priority and strict-mode policy that a thread runs with. */
class ThreadConfig(@JvmField val priority: Int, @JvmField val threadPolicy: StrictMode.ThreadPolicy?)
