/*
 * Runs a block and logs, instead of rethrowing, any Exception it throws, tagged with the label.
 */
package org.pelsavan.client

import android.util.Log

object SafetyGuards {
    private const val TAG = "SafetyGuards"

    fun runSafe(label: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            Log.w(TAG, "$label: ${e.message}", e)
        }
    }
}
