/*
 * Keeps SOS media uploads as a folder of JSON job files and sends each one as a multipart POST.
 * enqueue writes one job per media file with the alert and device metadata, then starts a
 * background flush. flushPending walks every job, uploads its file through uploadFile and deletes
 * both the job and the file only after the upload returns. A job whose media file is gone is
 * dropped, and a failed upload leaves its job for the next flush.
 */
package org.pelsavan.client

import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import java.io.File
import org.json.JSONObject

object SosMediaUploadQueue {
    private const val QUEUE_DIR = "sos_media_queue"

    fun enqueue(context: Context, type: String, file: File, alertId: String, testMode: Boolean) {
        val dir = File(context.filesDir, QUEUE_DIR)
        if (!dir.exists()) dir.mkdirs()
        // The job is named after the media file, e.g. sos_123.jpg gives sos_123.jpg.json, so
        // enqueuing the same file again overwrites its job.
        val job = File(dir, "${file.name}.json")
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val json = JSONObject()
            .put("type", type)
            .put("alertId", alertId)
            .put("testMode", testMode)
            .put("deviceId", prefs.getString("id", ""))
            .put("deviceName", prefs.getString("device_name", ""))
            .put("path", file.absolutePath)
        job.writeText(json.toString())
        // Each enqueue also retries every job left over from earlier failed uploads, on a new
        // thread, since its callers run on the main thread, where network I/O is refused.
        Thread { flushPending(context) }.start()
    }

    fun flushPending(context: Context) {
        val dir = File(context.filesDir, QUEUE_DIR)
        if (!dir.exists()) return
        // listFiles returns null on an I/O error, which ends the flush.
        val jobs = dir.listFiles { f -> f.name.endsWith(".json") } ?: return
        for (job in jobs) {
            // Each job gets its own runSafe block. If uploadFile throws, the deletes after it are
            // skipped and both files stay for a later flush.
            SafetyGuards.runSafe("sos_upload") {
                val obj = JSONObject(job.readText())
                val path = obj.getString("path")
                val file = File(path)
                if (!file.exists()) {
                    job.delete()
                    return@runSafe
                }
                uploadFile(context, obj, file)
                job.delete()
                file.delete()
            }
        }
    }

    private fun uploadFile(context: Context, meta: JSONObject, file: File) {
        // A multipart boundary must not appear in the body; the millis suffix makes each request's
        // boundary different.
        val boundary = "----SOS${System.currentTimeMillis()}"
        with(FamilyApi.openConn("https://sos.example/api/sos-media")) {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            val bytes = file.readBytes()
            // A type of "video" or "audio" is sent as video/mp4; anything else, including "photo",
            // is sent as image/jpeg.
            val mime = when (meta.optString("type")) {
                "video", "audio" -> "video/mp4"
                else -> "image/jpeg"
            }
            val os = outputStream
            fun write(s: String) = os.write(s.toByteArray(Charsets.UTF_8))
            // Each text field is a boundary line, a Content-Disposition header, a blank line and
            // the value; testMode is sent as "1" or "0".
            write("--$boundary\r\n")
            write("Content-Disposition: form-data; name=\"deviceId\"\r\n\r\n${meta.optString("deviceId")}\r\n")
            write("--$boundary\r\n")
            write("Content-Disposition: form-data; name=\"deviceName\"\r\n\r\n${meta.optString("deviceName")}\r\n")
            write("--$boundary\r\n")
            write("Content-Disposition: form-data; name=\"alertId\"\r\n\r\n${meta.optString("alertId")}\r\n")
            write("--$boundary\r\n")
            write("Content-Disposition: form-data; name=\"type\"\r\n\r\n${meta.optString("type")}\r\n")
            write("--$boundary\r\n")
            write("Content-Disposition: form-data; name=\"testMode\"\r\n\r\n${if (meta.optBoolean("testMode")) "1" else "0"}\r\n")
            write("--$boundary\r\n")
            write("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
            write("Content-Type: $mime\r\n\r\n")
            // The file part carries the raw bytes and is followed by the closing boundary, which
            // ends with two extra dashes.
            os.write(bytes)
            write("\r\n--$boundary--\r\n")
            os.flush()
            // Reading the response sends the request. getInputStream throws on HTTP error
            // statuses, so those jobs stay queued, and the connection is released either way.
            try {
                inputStream.close()
                Log.i("SosMedia", "Upload ${meta.optString("type")}: $responseCode")
            } finally {
                disconnect()
            }
        }
    }
}
