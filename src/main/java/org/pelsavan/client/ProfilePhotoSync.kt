package org.pelsavan.client

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

/**
 * Pozele de profil ale membrilor: descărcate o singură dată în cache-ul aplicației și decodate de
 * acolo.
 */
object ProfilePhotoSync {

    /** Device ids whose download is running, so a second call does not start it again. */
    private val downloading = HashSet<String>()

    private fun cacheFile(context: Context, deviceId: String): File =
        File(context.cacheDir, "avatar_${deviceId.hashCode()}.img")

    fun downloadToCache(context: Context, deviceId: String, url: String) {
        val target = cacheFile(context, deviceId)
        if (target.exists()) return
        synchronized(downloading) {
            if (!downloading.add(deviceId)) return
        }
        Thread {
            try {
                val conn = FamilyApi.openConn(url)
                val bytes = conn.inputStream.use { it.readBytes() }
                conn.disconnect()
                // Written under another name first, so a reader never decodes half a file.
                val part = File(target.path + ".part")
                part.writeBytes(bytes)
                part.renameTo(target)
            } catch (_: Exception) {
            } finally {
                synchronized(downloading) { downloading.remove(deviceId) }
            }
        }.start()
    }

    fun loadAvatarBitmap(context: Context, deviceId: String): Bitmap? {
        val file = cacheFile(context, deviceId)
        return if (file.exists()) BitmapFactory.decodeFile(file.path) else null
    }
}
