package org.pelsavan.client

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import org.json.JSONObject

object FamilyChatNotifier {
    const val ACTION_BADGE_REFRESH = "ro.autovel.familysafety.CHAT_BADGE_REFRESH"
    private const val CHANNEL = "family_chat"
    private const val PREFS_LAST_CHAT_NOTIFY_TS = "family_chat_last_notified_ts"
    private const val PREFS_LAST_CHAT_READ_TS = "family_chat_last_read_ts"
    private const val PREFS_LAST_CHAT_ID = "family_chat_last_notified_msg_id"
    private const val NOTIF_BASE_ID = 4100

    fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(NotificationManager::class.java)
            val ch = NotificationChannel(CHANNEL, "Chat familie", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Mesaje noi în chatul familiei"
                enableVibration(true)
            }
            nm.createNotificationChannel(ch)
        }
    }

    private fun readWatermark(prefs: SharedPreferences): Long =
        prefs.getLong(PREFS_LAST_CHAT_READ_TS, 0L)

    private fun notifyWatermark(prefs: SharedPreferences): Long =
        prefs.getLong(PREFS_LAST_CHAT_NOTIFY_TS, 0L)

    /** HTTP poll pentru mesaje noi; notifică mesajele primite de la ceilalți membri. */
    fun poll(context: Context, pushedText: String? = null): Thread? {
        if (FamilyChatFragment.isChatScreenOpen) return null
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val deviceId = prefs.getString("id", "") ?: return null
        val since = notifyWatermark(prefs)
        val storedMsgId = prefs.getString(PREFS_LAST_CHAT_ID, "") ?: ""
        return Thread {
            try {
                val url = "https://family-api.example/api/family-chat?since=$since"
                val conn = FamilyApi.openConn(url).apply { requestMethod = "GET" }
                val code = conn.responseCode
                if (code !in 200..299) {
                    conn.disconnect()
                    return@Thread
                }
                val body = conn.inputStream.bufferedReader().readText()
                conn.disconnect()
                val json = JSONObject(body)
                val messages = json.optJSONArray("messages") ?: return@Thread
                var maxTs = since
                var maxMsgId = storedMsgId
                val pending = mutableListOf<JSONObject>()

                for (i in 0 until messages.length()) {
                    val msg = messages.getJSONObject(i)
                    val msgTs = msg.optLong("timestamp")
                    val msgId = msg.optString("id")
                    if (msgTs > maxTs) maxTs = msgTs
                    if (msgId.isNotBlank()) maxMsgId = msgId
                    val fromOther = msg.optString("senderDeviceId") != deviceId
                    // Prima rulare: doar setăm watermark, fără spam de notificări istorice
                    if (since == 0L) continue
                    if (fromOther && msgTs > since) {
                        pending.add(msg)
                    }
                }

                if (since == 0L && maxTs > 0L) {
                    prefs.edit()
                        .putLong(PREFS_LAST_CHAT_NOTIFY_TS, maxTs)
                        .putString(PREFS_LAST_CHAT_ID, maxMsgId)
                        .apply()
                    requestBadgeRefresh(context)
                    return@Thread
                }

                if (maxTs > since) {
                    prefs.edit()
                        .putLong(PREFS_LAST_CHAT_NOTIFY_TS, maxTs)
                        .putString(PREFS_LAST_CHAT_ID, maxMsgId)
                        .apply()
                }

                if (FamilyChatFragment.isChatScreenOpen) return@Thread
                // The newest message with the text that a push has just shown is not notified
                // again.
                val pushed = pending.lastOrNull { it.optString("text") == pushedText }
                for (msg in pending) {
                    if (msg === pushed) continue
                    val id = msg.optString("id", System.currentTimeMillis().toString())
                    showNotification(
                        context,
                        msg.optString("senderName", "Familie"),
                        msg.optString("text", "Mesaj nou în chat"),
                        id,
                    )
                }
                if (pending.isNotEmpty()) requestBadgeRefresh(context)
            } catch (_: Exception) {
            }
        }.apply { start() }
    }

    fun refreshUnreadBadge(context: Context, onCount: (Int) -> Unit) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val deviceId = prefs.getString("id", "")
        if (deviceId == null) {
            onCount(0)
            return
        }
        val since = readWatermark(prefs)
        val dayAgo = System.currentTimeMillis() - 24L * 60L * 60L * 1000L
        Thread {
            try {
                val url = if (since > 0L) {
                    "https://family-api.example/api/family-chat?since=$since"
                } else {
                    "https://family-api.example/api/family-chat?full=1&limit=120"
                }
                val conn = FamilyApi.openConn(url).apply { requestMethod = "GET" }
                val code = conn.responseCode
                if (code !in 200..299) {
                    conn.disconnect()
                    Handler(Looper.getMainLooper()).post { onCount(0) }
                    return@Thread
                }
                val body = conn.inputStream.bufferedReader().readText()
                conn.disconnect()
                val json = JSONObject(body)
                val messages = json.optJSONArray("messages")
                if (messages == null) {
                    Handler(Looper.getMainLooper()).post { onCount(0) }
                    return@Thread
                }
                var count = 0
                for (i in 0 until messages.length()) {
                    val msg = messages.getJSONObject(i)
                    if (msg.optString("senderDeviceId") == deviceId) continue
                    // The server also lists older messages whose read receipts changed.
                    if (msg.optLong("timestamp") <= since) continue
                    // Fără watermark: contorizează doar mesajele din ultimele 24h
                    if (since > 0L || msg.optLong("timestamp") >= dayAgo) {
                        count++
                    }
                }
                Handler(Looper.getMainLooper()).post { onCount(count) }
            } catch (_: Exception) {
                Handler(Looper.getMainLooper()).post { onCount(0) }
            }
        }.start()
    }

    fun clearUnread(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        Thread {
            try {
                val conn = FamilyApi.openConn("https://family-api.example/api/family-chat?full=1&limit=1")
                    .apply { requestMethod = "GET" }
                val code = conn.responseCode
                if (code !in 200..299) {
                    conn.disconnect()
                    return@Thread
                }
                val body = conn.inputStream.bufferedReader().readText()
                conn.disconnect()
                val json = JSONObject(body)
                val messages = json.optJSONArray("messages")
                val (lastTs, lastId) = if (messages != null && messages.length() > 0) {
                    val m = messages.getJSONObject(messages.length() - 1)
                    m.optLong("timestamp") to m.optString("id")
                } else {
                    System.currentTimeMillis() to ""
                }
                prefs.edit()
                    .putLong(PREFS_LAST_CHAT_READ_TS, lastTs)
                    .putLong(PREFS_LAST_CHAT_NOTIFY_TS, lastTs)
                    .putString(PREFS_LAST_CHAT_ID, lastId)
                    .apply()
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                for (i in 0 until 20) nm.cancel(NOTIF_BASE_ID + i)
                requestBadgeRefresh(context)
            } catch (_: Exception) {
            }
        }.start()
    }

    fun onPushWake(context: Context, title: String?, body: String?) {
        createChannel(context)
        var shownText: String? = null
        if (!title.isNullOrBlank() && !body.isNullOrBlank() && !FamilyChatFragment.isChatScreenOpen) {
            showNotification(context, title, body, "fcm_${System.currentTimeMillis()}")
            shownText = body
        }
        poll(context, shownText)
        requestBadgeRefresh(context)
    }

    private fun requestBadgeRefresh(context: Context) {
        context.sendBroadcast(Intent(ACTION_BADGE_REFRESH).setPackage(context.packageName))
    }

    private fun showNotification(context: Context, senderName: String, text: String, msgId: String) {
        createChannel(context)
        val intent = Intent(context, TabMainActivity::class.java).apply {
            putExtra("open_chat", true)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pi = PendingIntent.getActivity(
            context,
            msgId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0),
        )
        val short = text.replace("\n", " ").take(160)
        val notif = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("Chat — $senderName")
            .setContentText(short)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()
        val id = (msgId.hashCode() and 0x7fff) % 20
        try {
            NotificationManagerCompat.from(context).notify(NOTIF_BASE_ID + id, notif)
        } catch (_: SecurityException) {
        }
    }
}
