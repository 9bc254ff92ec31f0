package org.pelsavan.client

import android.content.Context

/**
 * Numele afișat al unui membru al familiei.
 */
object MemberProfileManager {

    /** The name that the caller has for the member, or its device id when that name is blank. */
    fun displayName(context: Context, deviceId: String, fallback: String): String =
        fallback.trim().ifBlank { deviceId }
}
