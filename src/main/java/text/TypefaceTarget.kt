package text

import android.graphics.Typeface

/** Receives a loaded typeface. */
fun interface TypefaceTarget {
    /**
     * The test for types outside the named jobs expects the typeface here unchanged.
     */
    fun onTypefaceLoaded(typeface: Typeface)
}
