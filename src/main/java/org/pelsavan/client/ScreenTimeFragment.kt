/*
 * Shows today's foreground time per app, read from the platform usage statistics, as a list of
 * colored cards with proportional bars. onViewCreated binds the views and buttons, then calls
 * loadStats; loadStats runs again on every resume, so coming back from the settings screen
 * refreshes the list. loadStats checks the usage-access app-op and queries usage since local
 * midnight. It names each package through resolveAppDisplayName, merges entries that end up with
 * the same name, and keeps the top rows, always including this app's own time when it is nonzero.
 * buildAppRow and formatDuration turn each name and duration into a card.
 */
package org.pelsavan.client

import android.app.usage.UsageStatsManager
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The four lateinit view fields are assigned only in onViewCreated, so loadStats must not run
 * before that point or it throws on first access.
 */
class ScreenTimeFragment : Fragment() {

    private lateinit var containerStats: LinearLayout
    private lateinit var tvTotalTime: TextView
    /** The card that takes the place of the statistics when usage access is missing. */
    private lateinit var cardNoPermission: androidx.cardview.widget.CardView
    private lateinit var tvDate: TextView

    /**
     * Entries here win over any system label. Several packages may share one name, and loadStats
     * then adds their times into a single row.
     */
    companion object {
        // Map exact package -> nume afisat
        private val PACKAGE_DISPLAY_NAMES = mapOf(
            "ro.autovel.familysafety"     to "Family Safety",
            "com.zhiliaoapp.musically"    to "TikTok",
            "com.ss.android.ugc.trill"    to "TikTok",
            "com.zhiliaoapp.musically.go" to "TikTok Lite",
            "com.whatsapp"                to "WhatsApp",
            "com.whatsapp.w4b"            to "WhatsApp Business",
            "com.facebook.katana"         to "Facebook",
            "com.facebook.orca"           to "Messenger",
            "com.instagram.android"       to "Instagram",
            "com.google.android.youtube"  to "YouTube",
            "com.google.android.googlequicksearchbox" to "Google",
            "com.brave.browser"           to "Brave",
            "com.openai.chatgpt"          to "ChatGPT",
            "ro.btrl.pay"                 to "BT Pay",
            "com.sec.android.app.launcher" to "Ecran Acasă One UI",
            "com.android.launcher3"        to "Ecran Acasă",
            "com.google.android.apps.nexuslauncher" to "Ecran Acasă"
        )
    }

    /**
     * Picks a name in three steps: the fixed map, then the system label if it reads as text, then
     * the last package segment with a capital first letter. For "com.example.notes" with the label
     * "com.example.notes", the label equals the package, so the result is "Notes". A label such as
     * "Notes App" would be returned unchanged.
     */
    private fun resolveAppDisplayName(packageName: String, systemLabel: String): String {
        // 1) Map exact — prioritate maxima
        PACKAGE_DISPLAY_NAMES[packageName]?.let { return it }

        // 2) System label daca e human-readable (nu un package name, nu gol)
        if (systemLabel != packageName
            && !systemLabel.matches(Regex("^[a-z][a-z0-9._]*$"))
            && systemLabel.isNotBlank()
        ) {
            // A label is rejected before this point when it equals the package or is blank. It is
            // also rejected when it is all lowercase with only digits, dots and underscores after
            // the first letter, such as "my.app".
            return systemLabel
        }

        // 3) Segmentul dupa ultimul separator (. sau :) → derivat din package
        val segment = packageName
            .substringAfterLast('.')
            .substringAfterLast(':')
        // The segment is blank only when the package ends in a dot or colon, as in "com.foo."; the
        // raw package is then shown.
        if (segment.isBlank()) return packageName
        return segment.replaceFirstChar { c ->
            if (c.isLowerCase()) c.titlecase() else c.toString()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_screen_time, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        containerStats = view.findViewById(R.id.container_stats)
        tvTotalTime    = view.findViewById(R.id.tv_total_time)
        cardNoPermission = view.findViewById(R.id.card_no_permission)
        tvDate         = view.findViewById(R.id.tv_date)

        // The dialog quotes this app's own label so the user can find it in the system list. If
        // the lookup throws, a fixed name is used instead.
        view.findViewById<Button>(R.id.btn_grant_usage).setOnClickListener {
            val appName = try {
                requireContext().packageManager.getApplicationLabel(
                    requireContext().packageManager.getApplicationInfo(
                        requireContext().packageName, 0
                    )
                ).toString()
            } catch (_: Exception) { "Family Safety" }

            AlertDialog.Builder(requireContext())
                .setTitle("Cum acorzi permisiunea")
                .setMessage("Se va deschide ecranul 'Acces date utilizare'.\n\nPasii de urmat:\n1. Cauta in lista aplicatia \"$appName\"\n2. Apasa pe ea\n3. Activeaza comutatorul \"Permite accesul la date de utilizare\"\n4. Revino in aplicatie\n\nFara aceasta permisiune nu pot fi afisate statisticile de utilizare.")
                .setPositiveButton("Deschide Setari") { _, _ ->
                    startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                }
                .setNegativeButton("Anuleaza", null)
                .show()
        }

        view.findViewById<Button>(R.id.btn_digital_wellbeing).setOnClickListener {
            openDigitalWellbeing()
        }

        view.findViewById<Button>(R.id.btn_refresh).setOnClickListener { loadStats() }

        loadStats()
    }

    /**
     * Running loadStats again here picks up a permission granted in the settings screen while the
     * fragment was paused.
     */
    override fun onResume() {
        super.onResume()
        loadStats()
    }

    /**
     * Only MODE_ALLOWED counts as granted. Any other mode, including the default one, shows the
     * permission card.
     */
    private fun hasUsagePermission(): Boolean {
        val appOps = requireContext().getSystemService(android.content.Context.APP_OPS_SERVICE) as android.app.AppOpsManager
        val mode = appOps.checkOpNoThrow(
            android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            requireContext().packageName
        )
        return mode == android.app.AppOpsManager.MODE_ALLOWED
    }

    private fun loadStats() {
        // Returns early once the fragment is detached, where requireContext would throw.
        if (!isAdded) return
        val hasPermission = hasUsagePermission()

        if (!hasPermission) {
            cardNoPermission.visibility = View.VISIBLE
            containerStats.visibility = View.GONE
            tvTotalTime.visibility    = View.GONE
            return
        }

        cardNoPermission.visibility = View.GONE
        containerStats.visibility = View.VISIBLE
        tvTotalTime.visibility    = View.VISIBLE

        val endTime = System.currentTimeMillis()
        // Local midnight of the current day in the device time zone, so the query window runs from
        // 00:00 to now.
        val startOfDay = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        // The day and month names are written in Romanian whatever the device locale is.
        val sdf = SimpleDateFormat("EEEE, d MMMM yyyy", Locale("ro", "RO"))
        tvDate.text = "Astăzi, ${sdf.format(Date(startOfDay))}"

        val usageStatsManager = requireContext().getSystemService(android.content.Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // Daily buckets are requested for this window. The answer also holds buckets begun before
        // midnight, such as yesterday's; entries last used before today are dropped. A package can
        // appear in more than one returned entry; every kept entry is summed later.
        val rawStats = usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY, startOfDay, endTime
        ).filter { it.lastTimeUsed > startOfDay }
        val pm = requireContext().packageManager

        // Agreg per display name (merge apps with same name: TikTok, WhatsApp, etc.)
        data class AppEntry(val displayName: String, val pkg: String, val ms: Long)
        // Entries with no foreground time are dropped, each package gets a display name, and times
        // are summed per name. Two packages mapped to one name therefore make one row, and rows
        // are sorted by descending total.
        val allApps = rawStats
            .filter { it.totalTimeInForeground > 0 }
            .map { stat ->
                val systemLabel = try {
                    // The lookup throws for packages the package manager cannot resolve. The
                    // package name is then used as the label, and the resolver usually falls
                    // through to its third step.
                    pm.getApplicationLabel(pm.getApplicationInfo(stat.packageName, 0)).toString()
                } catch (_: Exception) {
                    stat.packageName
                }
                val displayName = resolveAppDisplayName(stat.packageName, systemLabel)
                AppEntry(displayName, stat.packageName, stat.totalTimeInForeground)
            }
            .groupBy { it.displayName }
            .map { (name, entries) -> name to entries.sumOf { it.ms } }
            .sortedByDescending { it.second }

        // Timpul propriei aplicatii: din raw stats dupa package,
        // altfel din lista agregata dupa display name.
        val ownPkg = requireContext().packageName
        val ownDisplayName = resolveAppDisplayName(
            ownPkg,
            try { pm.getApplicationLabel(pm.getApplicationInfo(ownPkg, 0)).toString() } catch (_: Exception) { ownPkg }
        )
        val ownRawMs = rawStats.filter { it.packageName == ownPkg }.sumOf { it.totalTimeInForeground }
        // The app's own package entries are preferred. Only when they sum to zero is the merged
        // row for the own display name used, and zero if that row is absent. Example: raw 0 ms
        // with a merged row of 120000 ms gives 120000.
        val ownMs = if (ownRawMs > 0) ownRawMs else (allApps.firstOrNull { it.first == ownDisplayName }?.second ?: 0L)

        // Top 9 apps (fara own), apoi injectam own la pozitie corecta
        val topApps = allApps.filter { it.first != ownDisplayName }.take(9).toMutableList()
        // Up to nine other rows plus the own row, when nonzero, are sorted again so this app lands
        // at the place its time earns. take(10) keeps at most ten rows.
        if (ownMs > 0) topApps.add(ownDisplayName to ownMs)
        // Resortez dupa injectie
        val stats = topApps.sortedByDescending { it.second }.take(10)

        // The total sums the shown rows only, so time in apps outside the list is not counted
        // here.
        val totalMs = stats.sumOf { it.second }
        tvTotalTime.text = "Total ecran azi: ${formatDuration(totalMs)}"

        // Old rows are cleared first, so repeated calls to loadStats do not stack duplicate cards.
        containerStats.removeAllViews()

        if (stats.isEmpty()) {
            val tv = TextView(requireContext())
            tv.text = "Nu există date pentru astăzi."
            tv.textSize = 14f
            tv.setTextColor(Color.parseColor("#888888"))
            tv.setPadding(0, 16, 0, 0)
            containerStats.addView(tv)
            return
        }

        val colors = listOf(
            "#1976D2", "#2E7D32", "#F57C00", "#6A1B9A", "#C62828",
            "#0277BD", "#558B2F", "#EF6C00", "#4527A0", "#AD1457"
        )

        // Colors are picked by index modulo ten, so an eleventh row would reuse the first color.
        stats.forEachIndexed { index, (displayName, ms) ->
            val color = colors[index % colors.size]
            val row = buildAppRow(displayName, ms, totalMs, color)
            containerStats.addView(row)
        }
    }

    /**
     * Builds one card. It has a bold name on the left that takes the free width and the duration
     * on the right in the row color. Below them sits a thin gray track with a filled part sized
     * from the row's share of the total.
     */
    private fun buildAppRow(displayName: String, timeMs: Long, totalMs: Long, color: String): View {
        val ctx = requireContext()

        val card = androidx.cardview.widget.CardView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.bottomMargin = 8 }
            radius = 16f
            cardElevation = 2f
        }

        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 16, 24, 16)
        }

        val nameRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        val tvName = TextView(ctx).apply {
            text = displayName
            textSize = 13f
            setTextColor(Color.parseColor("#1A1A1A"))
            setTypeface(null, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        val tvTime = TextView(ctx).apply {
            text = formatDuration(timeMs)
            textSize = 13f
            setTextColor(Color.parseColor(color))
            setTypeface(null, android.graphics.Typeface.BOLD)
        }
        nameRow.addView(tvName)
        nameRow.addView(tvTime)

        // Bara de progres
        val percent = if (totalMs > 0) (timeMs * 100 / totalMs).toInt() else 0
        // The percent above is an integer share, truncated: 30 min of 120 min gives 25, and a zero
        // total gives 0.
        val barBg = FrameLayout(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 8
            ).also { it.topMargin = 8 }
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = 8f
                setColor(Color.parseColor("#EEEEEE"))
            }
        }
        val barFill = View(ctx).apply {
            val screenWidth = resources.displayMetrics.widthPixels
            // The fill width is taken from the full screen width in pixels: at 1080 px and 25
            // percent it is 270 px. coerceAtLeast(16) keeps even tiny shares visible.
            val fillWidth = (screenWidth * percent / 100f).toInt()
            layoutParams = FrameLayout.LayoutParams(fillWidth.coerceAtLeast(16), FrameLayout.LayoutParams.MATCH_PARENT)
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = 8f
                setColor(Color.parseColor(color))
            }
        }
        barBg.addView(barFill)

        layout.addView(nameRow)
        layout.addView(barBg)
        card.addView(layout)
        return card
    }

    /**
     * Durations below one minute show as "< 1 min". 5,400,000 ms gives "1h 30min", and 90,000 ms
     * gives "1 min" because toMinutes truncates.
     */
    private fun formatDuration(ms: Long): String {
        val hours   = TimeUnit.MILLISECONDS.toHours(ms)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(ms) % 60
        return when {
            hours > 0 -> "${hours}h ${minutes}min"
            minutes > 0 -> "$minutes min"
            else -> "< 1 min"
        }
    }

    private fun openDigitalWellbeing() {
        val candidates = listOf(
            Intent().setClassName(
                "com.google.android.apps.wellbeing",
                "com.google.android.apps.wellbeing.settings.TopLevelSettingsActivity"
            ),
            Intent().setClassName(
                "com.samsung.android.forest",
                "com.samsung.android.forest.MainActivity"
            ),
            Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        )
        // Tries each intent in order: two wellbeing activities addressed by explicit class name,
        // then the general usage-access settings screen. startActivity throws when no activity
        // matches, so the loop moves on to the next candidate.
        for (intent in candidates) {
            try { startActivity(intent); return } catch (_: Exception) {}
        }
        // Reached only when all three launches threw.
        Toast.makeText(requireContext(), "Digital Wellbeing nu este disponibil pe acest telefon", Toast.LENGTH_LONG).show()
    }
}
