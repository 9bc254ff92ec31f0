package org.pelsavan.client

import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object FamilyDateTime {
    private val displayFmt = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale("ro", "RO"))

    fun parseToMillis(value: Any?): Long {
        if (value == null) return 0L
        return when (value) {
            is Number -> value.toLong()
            is String -> parseToMillis(value)
            else -> 0L
        }
    }

    fun parseToMillis(ts: String): Long {
        val t = ts.trim()
        if (t.isEmpty()) return 0L
        if (t.all { it.isDigit() }) return t.toLongOrNull() ?: 0L
        try {
            return Instant.parse(t).toEpochMilli()
        } catch (_: Exception) {
        }
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
        )
        for (pattern in patterns) {
            try {
                val sdf = SimpleDateFormat(pattern, Locale.US)
                if (pattern.contains('Z') || pattern.contains('X')) {
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                }
                sdf.parse(t)?.let { return it.time }
            } catch (_: Exception) {
            }
        }
        return 0L
    }

    fun formatDisplay(ts: String): String {
        if (ts.isBlank()) return ""
        val ms = parseToMillis(ts)
        if (ms > 0) return displayFmt.format(Date(ms))
        return ts.trim()
            .replace('T', ' ')
            .replace(Regex("\\.\\d+Z$"), "")
            .replace(Regex("Z$"), "")
            .take(19)
    }
}
