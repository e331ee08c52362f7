// Stand-in: no package holds this class; job 4 calls g() as a null check.
package com.google.android.gms.common.internal

/** Checks references. */
object H_2 {
    fun <T> g(reference: T?): T = reference ?: throw NullPointerException()
}
