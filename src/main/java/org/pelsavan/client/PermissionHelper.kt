package org.pelsavan.client

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

/**
 * Permisiuni SMS și apel, și căile spre setările aplicației când Android nu mai întreabă.
 */
object PermissionHelper {

    fun hasSms(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

    fun hasCall(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED

    /** A dialog with the message and a button to the app's page in the system settings. */
    fun openAppSettings(ctx: Context, permissionName: String, message: String) {
        AlertDialog.Builder(ctx)
            .setTitle("Permisiune necesară: $permissionName")
            .setMessage(message)
            .setPositiveButton("Deschide Setări") { _, _ -> ctx.startActivity(appSettingsIntent(ctx)) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** The steps to allow restricted settings and then SMS. onDone runs when the dialog closes. */
    fun showSmsRestrictedSettingsGuide(activity: Activity, onDone: () -> Unit = {}) {
        AlertDialog.Builder(activity)
            .setTitle("Permite trimiterea SMS")
            .setMessage(
                "Android blochează SMS-ul pentru aplicațiile instalate din afara magazinului.\n\n" +
                "1. Apasă «Deschide Setări»\n" +
                "2. Meniul ⋮ sus → «Permite setări restricționate»\n" +
                "3. Permisiuni → SMS → Permite\n" +
                "4. Revino în aplicație"
            )
            .setPositiveButton("Deschide Setări") { _, _ -> activity.startActivity(appSettingsIntent(activity)) }
            .setNegativeButton("Mai târziu", null)
            .setOnDismissListener { onDone() }
            .show()
    }

    private fun appSettingsIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
