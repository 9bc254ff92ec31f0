/*
 * Shows a scrollable list of permission cards and rebuilds all of them whenever the view is
 * created, the fragment resumes or a contacts permission request returns. refreshAll reads the
 * current grant state and builds one PermDef per permission, skipping notifications below Android
 * 13. buildPermRow turns each PermDef into a card, and updateMissingSummary fills a summary card
 * listing what is still missing. Each card's button runs its onRequest lambda. Depending on the
 * row, that lambda asks TabMainActivity for a permission with a callback that calls refreshAll
 * again, opens a system settings screen or shows a guide dialog. Once foreground location is
 * granted, refreshAll also sets the "status" preference and starts TrackingService.
 */
package org.pelsavan.client

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

/**
 * Ecran dedicat pentru toate permisiunile critice.
 *
 * Le prezintă vizual și oferă căi clare de recuperare.
 */
class PermissionsFragment : Fragment() {

    /**
     * Inflates the layout without attaching it to the container. The rows are filled in later by
     * refreshAll from onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_permissions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // First build of the rows, once the view hierarchy exists and findViewById can find the
        // container.
        refreshAll(view)
    }

    override fun onResume() {
        super.onResume()
        // Settings screens opened from this fragment deliver no result callback. Rebuilding on
        // resume is how changes made there show up when the user comes back.
        view?.let { refreshAll(it) }
    }

    /** Base location = pas 1 acordat (foreground). */
    private fun hasBaseLocation(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Background location = pas 2 (Android 10+). On older devices, always true. */
    private fun hasBackgroundLocation(ctx: Context): Boolean =
        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Background location is not requested at runtime here. The dialog only explains the step and
     * leads to the app details screen. The isAdded check matters because this can run from an
     * asynchronous permission callback after the fragment is detached, where requireContext would
     * throw.
     */
    private fun showBackgroundLocationDialog() {
        if (!isAdded) return
        AlertDialog.Builder(requireContext())
            .setTitle("Pasul 2 — Locație în fundal")
            .setMessage(
                "Pentru ca tracking-ul să funcționeze când telefonul e blocat, " +
                "setează locația la «Tot timpul».\n\n" +
                "Pași:\n" +
                "1. Apasă «Deschide Setări»\n" +
                "2. Permisiuni → Locație\n" +
                "3. Alege «Tot timpul»\n" +
                "4. Revino în aplicație (ecranul rămâne deschis)"
            )
            .setPositiveButton("Deschide Setări") { _, _ -> openAppSettings() }
            .setNegativeButton("Mai târziu", null)
            .show()
    }

    /**
     * Removes and recreates every row, so it can be called any number of times. The scroll offset
     * is read before the container is cleared so it can be restored after the rebuild.
     */
    private fun refreshAll(root: View) {
        val scrollView = root.findViewById<ScrollView>(R.id.scroll_permissions)
        // Falls back to 0 when the layout has no scroll view. This also counts as "at the top" for
        // the auto-scroll below.
        val savedScrollY = scrollView?.scrollY ?: 0

        val ctx = requireContext()
        val container = root.findViewById<LinearLayout>(R.id.container_permissions)
        container.removeAllViews()

        val hasBase = hasBaseLocation(ctx)
        val hasBg   = hasBackgroundLocation(ctx)
        // Below Android 10 hasBg is always true, so foreground location alone marks the row
        // complete.
        val locAllDone = hasBase && hasBg

        val perms = listOf(
            // Compound location row: step 1 (foreground) + step 2 (background)
            PermDef(
                icon   = "📍",
                title  = "Locație GPS",
                reason = when {
                    // The order of the branches matters. The full case is checked first, and
                    // hasBase alone means only step 2 is missing.
                    locAllDone -> "Locația este complet configurată. Tracking și geofencing active."
                    hasBase    -> "Pasul 1 acordat. Apasă «Completează» pentru locație în fundal (când telefonul e blocat)."
                    else       -> "Apasă Acordă și alege «În timpul utilizării». Apoi completează pasul 2."
                },
                isGranted = { locAllDone },
                statusText = when {
                    locAllDone -> "✅ Complet acordată"
                    // The leading warning sign makes buildPermRow colour this status orange
                    // instead of red.
                    hasBase    -> "⚠️ Pasul 2 necesar (fundal)"
                    else       -> "❌ Lipsă"
                },
                btnLabel = if (hasBase && !hasBg) "Completează" else "Acordă",
                onRequest = {
                    if (!hasBase)
                        (requireActivity() as TabMainActivity).requestLocationPermission { granted ->
                            if (granted && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                // On Android 10+, a fresh foreground grant leads straight into the
                                // background step. A denial, or an older device, only rebuilds the
                                // rows.
                                showBackgroundLocationDialog()
                            else
                                view?.let { refreshAll(it) }
                        }
                    else
                        showBackgroundLocationDialog()
                }
            ),
            // SMS — hint specific despre «Permite setări restricționate» pe Android 13+
            run {
                // Read once so that reason, statusText and isGranted all agree within one rebuild.
                val smsOk = ContextCompat.checkSelfPermission(ctx, Manifest.permission.SEND_SMS) ==
                    PackageManager.PERMISSION_GRANTED
                // This row never requests SEND_SMS itself. Its button only opens the
                // restricted-settings guide, and the button is hidden once SMS is granted.
                PermDef(
                    icon   = "💬",
                    title  = "Trimitere SMS",
                    reason = if (smsOk) "SMS automat activ pentru check-in și SOS."
                             else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                                "Roșu = lipsește. Pe Samsung: Family Safety → ⋮ sus → «Permite setări restricționate» → apoi Permisiuni → SMS → Permite."
                             else "Necesară pentru SMS automat. Fără ea, SOS deschide Mesaje.",
                    isGranted = { smsOk },
                    statusText = when {
                        smsOk -> "✅ Acordată"
                        // Android 13+ is where the status points to restricted settings rather
                        // than a plain missing grant.
                        android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU ->
                            "❌ Neacordat (setări restricționate)"
                        else -> "❌ Neacordat"
                    },
                    btnLabel = "Cum deblochez",
                    onRequest = {
                        PermissionHelper.showSmsRestrictedSettingsGuide(requireActivity())
                    }
                )
            },
            PermDef(
                icon   = "📞",
                title  = "Apeluri telefonice",
                reason = "Necesar pentru apel automat la contactul de urgență la SOS.",
                isGranted = {
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) ==
                        PackageManager.PERMISSION_GRANTED
                },
                onRequest = {
                    (requireActivity() as TabMainActivity).requestCallPermission { _ ->
                        view?.let { refreshAll(it) }
                    }
                }
            ),
            PermDef(
                icon   = "📒",
                title  = "Agenda telefonului",
                reason = "Necesar pentru a alege contacte de urgență din agendă.",
                isGranted = {
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) ==
                        PackageManager.PERMISSION_GRANTED
                },
                onRequest = {
                    requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), REQ_CONTACTS)
                }
            ),
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // Below Android 13 this entry is null and filterNotNull drops it. That keeps perms
                // indexes equal to container child indexes.
                PermDef(
                    icon   = "🔔",
                    title  = "Notificări",
                    reason = "Necesar pentru alerte geofencing și status tracking.",
                    isGranted = {
                        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED
                    },
                    onRequest = {
                        (requireActivity() as TabMainActivity).requestNotificationPermission { _ ->
                            view?.let { refreshAll(it) }
                        }
                    }
                )
            } else null,
            // Acces date utilizare — deschide setările sistemului
            PermDef(
                icon   = "📊",
                title  = "Acces date utilizare (Timp ecran)",
                reason = "Ultimul rând roșu de obicei = aceasta. Necesar pentru statistici Timp ecran. Apasă Acordă → găsește Family Safety în listă → activează.",
                isGranted = {
                    val appOps = ctx.getSystemService(Context.APP_OPS_SERVICE) as android.app.AppOpsManager
                    appOps.checkOpNoThrow(
                        android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(),
                        ctx.packageName
                    ) == android.app.AppOpsManager.MODE_ALLOWED
                },
                onRequest = {
                    startActivity(android.content.Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS))
                }
            )
        ).filterNotNull()

        // Primul rând care NU e acordat (pentru auto-scroll)
        var firstMissingIndex = -1

        // Construiește rândurile
        perms.forEachIndexed { index, perm ->
            val granted = perm.isGranted()
            // The index is valid as a child index because exactly one view is added per entry, in
            // order.
            if (!granted && firstMissingIndex == -1) firstMissingIndex = index
            container.addView(buildPermRow(perm.icon, perm.title, perm.reason, granted, perm.btnLabel, perm.statusText, perm.onRequest))
        }

        // updateMissingSummary calls each isGranted again instead of reusing the values computed
        // above.
        updateMissingSummary(root, perms)

        // Dacă locația de bază e acordată și serviciul nu e activ → start serviciu automat
        if (hasBase && isAdded) {
            // Runs on every refresh, but the "status" check means the service starts and the
            // watchdog is scheduled only while that flag is false.
            val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
            if (!prefs.getBoolean("status", false)) {
                // The flag is written before the service starts, so a quick second refresh does
                // not start it again.
                prefs.edit().putBoolean("status", true).apply()
                ContextCompat.startForegroundService(
                    requireContext(),
                    Intent(requireContext(), TrackingService::class.java)
                )
                // Scheduled right after the service start, under the same one-time guard.
                WatchdogReceiver.schedule(requireContext())
            }
        }

        // Auto-scroll la primul rând lipsă:
        // - dacă utilizatorul era la top → du-l la prima permisiune lipsă
        // - dacă utilizatorul era deja în mijloc/jos → păstrează poziția
        scrollView?.post {
            // The post delays this until the new rows are laid out, so child top values are valid.
            // For example, savedScrollY 30 scrolls to the first missing row's top minus 24, never
            // below 0. A savedScrollY of 400 is simply restored.
            if (firstMissingIndex >= 0 && savedScrollY < 50) {
                val firstMissingView = container.getChildAt(firstMissingIndex)
                val targetY = (firstMissingView?.top ?: 0) - 24  // mică indentare deasupra
                scrollView.smoothScrollTo(0, targetY.coerceAtLeast(0))
            } else {
                // Also handles the case where every row is granted, putting the user back where
                // they were.
                scrollView?.scrollTo(0, savedScrollY)
            }
        }
    }

    /**
     * One permission row. isGranted is called lazily for each build and for the summary. A null
     * statusText lets buildPermRow use its default text, and btnLabel is shown only while the
     * permission is not granted.
     */
    private data class PermDef(
        val icon: String,
        val title: String,
        val reason: String,
        val isGranted: () -> Boolean,
        val statusText: String? = null,
        val btnLabel: String = "Acordă",
        val onRequest: () -> Unit
    )

    /**
     * Collects the titles of ungranted entries. With nothing missing, the card is hidden and its
     * text is left unchanged.
     */
    private fun updateMissingSummary(root: View, perms: List<PermDef>) {
        val missing = perms.filter { !it.isGranted() }.map { it.title }
        val card = root.findViewById<CardView>(R.id.card_perm_summary)
        val tv = root.findViewById<TextView>(R.id.tv_perm_summary)
        if (missing.isEmpty()) {
            card.visibility = View.GONE
            return
        }
        card.visibility = View.VISIBLE
        /**
         * For example, titles ["A", "B"] become "• A\n• B".
         */
        val list = missing.joinToString(separator = "\n• ", prefix = "• ")
        tv.text = "Încă lipsesc (${missing.size}):\n$list\n\n" +
            "Roșu = neacordat. Derulează, apasă butonul albastru «Acordă» (sau «Cum deblochez» la SMS). " +
            "Ecranul NU se închide singur — folosește săgeata înapoi când ai terminat."
    }

    /**
     * Inflates a card without a parent. The caller adds it to the container, so a card returned
     * here is not yet on screen.
     */
    private fun buildPermRow(
        icon: String,
        title: String,
        reason: String,
        granted: Boolean,
        btnLabel: String = "Acordă",
        statusOverride: String? = null,
        onRequest: () -> Unit
    ): View {
        val ctx = requireContext()
        val card = LayoutInflater.from(ctx)
            .inflate(R.layout.item_permission_row, null, false) as CardView

        // Granted rows are white and missing rows get a light red tint.
        if (granted) card.setCardBackgroundColor(0xFFFFFFFF.toInt())
        else         card.setCardBackgroundColor(0xFFFFF3F3.toInt())

        card.findViewById<TextView>(R.id.tv_perm_icon).text = icon
        card.findViewById<TextView>(R.id.tv_perm_title).text = title
        card.findViewById<TextView>(R.id.tv_perm_reason).text = reason

        val tvStatus = card.findViewById<TextView>(R.id.tv_perm_status)
        val btn      = card.findViewById<Button>(R.id.btn_perm_grant)

        if (granted) {
            // The override is kept even when granted, so location shows "Complet acordată" instead
            // of the generic text.
            tvStatus.text = statusOverride ?: "✅ Acordată"
            tvStatus.setTextColor(0xFF2E7D32.toInt())
            btn.visibility = View.GONE
        } else {
            // Without an override, the default status names the button label the user should
            // press.
            tvStatus.text = statusOverride ?: "❌ Neacordat — apasă $btnLabel"
            tvStatus.setTextColor(
                if (statusOverride?.startsWith("⚠️") == true) 0xFFE65100.toInt()
                else 0xFFB71C1C.toInt()
            )
            btn.text = btnLabel
            btn.visibility = View.VISIBLE
            // The listener is set only on visible buttons. Granted rows have their button hidden
            // and no listener.
            btn.setOnClickListener { onRequest() }
        }

        return card
    }

    /**
     * Opens this app's own details page in system settings, where background location can be set
     * to "all the time".
     */
    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The package URI selects this app's page rather than a generic settings list.
            data = android.net.Uri.fromParts("package", requireContext().packageName, null)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    /**
     * Only the READ_CONTACTS request is made through this fragment. The request code and results
     * are ignored, and the rows are rebuilt from the live grant state instead.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        view?.let { refreshAll(it) }
    }

    companion object {
        /**
         * Request code passed to requestPermissions for the contacts row.
         */
        private const val REQ_CONTACTS = 4101
    }
}
