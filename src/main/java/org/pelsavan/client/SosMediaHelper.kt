/*
 * Builds an image-capture intent that writes into a new cache JPEG through a FileProvider uri with
 * write permission, then logs that file name as a pending photo. It returns early when no app can
 * handle the intent, and any exception is only logged under the SosMedia tag.
 */
package org.pelsavan.client

import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

/**
 * Pregătește o cerere de captură foto (IMAGE_CAPTURE) și o marchează ca în așteptare.
 */
object SosMediaHelper {
    const val REQUEST_SOS_PHOTO = 9101

    fun capturePhotoIfPossible(context: Context) {
        try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (intent.resolveActivity(context.packageManager) == null) return
            val photo = File(context.cacheDir, "sos_${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                photo,
            )
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            SafetyEventLogger.log(context, "sos_photo_pending", photo.name)
        } catch (e: Exception) {
            Log.w("SosMedia", e.message ?: "photo")
        }
    }
}
