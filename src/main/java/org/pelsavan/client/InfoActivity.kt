/*
 * Shows an info screen made of a vertical scroll of sections and a horizontal row of nav chips,
 * one chip per section key. Tapping a chip marks it active and scrolls its section to near the
 * top. After a short delay it flashes an accent line under the section and pulses the section's
 * scale. The same key strings link the chip map, the section id map and the accent map. Flash
 * lines are inserted once, after the first layout pass, so a pulse requested before that finds no
 * line and does nothing. A single stored animator keeps only one flash running at a time and is
 * cancelled when the activity is destroyed.
 */
package org.pelsavan.client

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

class InfoActivity : AppCompatActivity() {
    private lateinit var scroll: ScrollView
    /**
     * Chips are kept in insertion order by section key, and setActiveNav walks this map to restyle
     * every chip.
     */
    private val navButtons = linkedMapOf<String, Button>()
    private var activeKey: String = "start"

    /** Linia de sub titlul fiecărei secțiuni — flash însemnat la tap pe „nav chip”. */
    private val flashLines = linkedMapOf<String, View>()
    /**
     * Holds the running flash so that a new tap cancels the previous one and onDestroy can stop
     * it.
     */
    private var flashAnimator: Animator? = null

    /**
     * Accent colour of each section's flash line; a key missing here falls back to blue in
     * setupSectionFlashLines.
     */
    private val sectionAccent: Map<String, Int> = mapOf(
        "start" to 0xFFFFFFFF.toInt(),
        "config" to 0xFF1976D2.toInt(),
        "functii" to 0xFF2E7D32.toInt(),
        "sos" to 0xFFCC0000.toInt(),
        "harta" to 0xFF1976D2.toInt(),
        "siguranta" to 0xFF1565C0.toInt(),
        "help" to 0xFFE65100.toInt()
    )

    private val sectionIds = mapOf(
        "start" to R.id.section_start,
        "config" to R.id.section_config,
        "functii" to R.id.section_functii,
        "sos" to R.id.section_sos,
        "harta" to R.id.section_harta,
        "siguranta" to R.id.section_siguranta,
        "help" to R.id.section_help
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        findViewById<ImageButton>(R.id.btn_back_info).setOnClickListener { finish() }
        scroll = findViewById(R.id.info_scroll_main)

        val chips = findViewById<LinearLayout>(R.id.info_nav_chips)
        val navScroll = findViewById<HorizontalScrollView>(R.id.info_nav_scroll)
        navScroll.isFillViewport = false
        navScroll.isClickable = false
        navScroll.isFocusable = false
        navScroll.setBackgroundResource(R.drawable.info_nav_bar_bg)

        val defs = listOf(
            "start" to "Start",
            "config" to "Config",
            "functii" to "Funcții",
            "sos" to "SOS",
            "harta" to "Hartă",
            "siguranta" to "Siguranță",
            "help" to "Ajutor"
        )

        // Each chip click restyles the chips first and then scrolls; the flash is started later
        // from scrollToSection.
        defs.forEach { (key, title) ->
            val b = Button(this).apply {
                text = title
                textSize = 12f
                isAllCaps = false
                // Converts 40dp to pixels, e.g. density 2.75 gives 110 px.
                minHeight = (40 * resources.displayMetrics.density).toInt()
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (6 * resources.displayMetrics.density).toInt() }
                setOnClickListener {
                    setActiveNav(key)
                    scrollToSection(key)
                }
            }
            navButtons[key] = b
            chips.addView(b)
        }

        // Styles the initial key "start" as active before any tap.
        setActiveNav(activeKey)

        // Posted so that the layout has been inflated and attached, and each section's parent is
        // available, before lines are inserted next to the sections.
        scroll.post { setupSectionFlashLines() }
    }

    override fun onDestroy() {
        flashAnimator?.cancel()
        super.onDestroy()
    }

    /**
     * For each section view found, inserts a hidden accent line and records it under the section
     * key, which is what pulseSectionHighlight looks up later.
     */
    private fun setupSectionFlashLines() {
        flashLines.clear()
        sectionIds.forEach { (key, id) ->
            val panel = findViewById<View>(id) ?: return@forEach
            val accent = sectionAccent[key] ?: 0xFF1976D2.toInt()
            val line =
                if (key == "siguranta") {
                    attachFlashBelowSectionTitle(panel as CardView, accent)
                } else {
                    attachFlashBelow(panel, accent)
                }
            flashLines[key] = line
        }
    }

    private fun attachFlashBelow(anchor: View, accent: Int): View {
        // Without a ViewGroup parent, the anchor itself is returned in place of a line.
        val vg = anchor.parent as? ViewGroup ?: return anchor
        val idx = vg.indexOfChild(anchor)
        val px = (4 * resources.displayMetrics.density).toInt()
        // Height is 4dp but at least 3 px, e.g. density 0.5 gives 2, which is raised to 3; the
        // margins use the unclamped value.
        val h = px.coerceAtLeast(3)
        val line = View(this).apply {
            tag = "info_section_flash"
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                h
            ).apply {
                topMargin = px
                bottomMargin = px
            }
            setBackgroundColor(accent)
            alpha = 0f
            visibility = View.INVISIBLE
        }
        // Index + 1 puts the line directly after the anchor among its siblings.
        vg.addView(line, idx + 1)
        return line
    }

    /**
     * Linia sub primul copil (titlul secțiunii) din conținutul cardului.
     */
    private fun attachFlashBelowSectionTitle(card: CardView, accent: Int): View {
        // Expects the card's first child to be a content group whose first child is the title;
        // otherwise the card is returned.
        val content = card.getChildAt(0) as? ViewGroup ?: return card
        val titleHost = content.getChildAt(0) ?: return card
        val d = resources.displayMetrics.density
        val h = (4 * d).toInt().coerceAtLeast(3)
        val line = View(this).apply {
            tag = "info_section_flash"
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                h
            ).apply {
                topMargin = (6 * d).toInt()
                bottomMargin = (2 * d).toInt()
            }
            setBackgroundColor(accent)
            alpha = 0f
            visibility = View.INVISIBLE
        }
        val idx = content.indexOfChild(titleHost)
        content.addView(line, idx + 1)
        return line
    }

    /**
     * Efect: linia de sub titlu pâlpâie (opacitate dinamică),
     * plus puls de scalare pe secțiune.
     */
    private fun pulseSectionHighlight(key: String) {
        // If no line was prepared for this key, both the flash and the scale pulses are skipped.
        val line = flashLines[key] ?: return
        flashAnimator?.cancel()
        line.visibility = View.VISIBLE
        line.alpha = 0f
        val totalMs = 5600L
        // The 13 keyframes are spaced evenly over 5.6 s, about 467 ms per segment, so the alpha
        // swings between near 0 and near 1 about six times before it ends at 0.
        flashAnimator = ValueAnimator.ofFloat(
            0f, 1f, 0.12f, 1f, 0.2f, 1f, 0.18f, 1f, 0.22f,
            0.92f, 0.15f, 0.88f, 0f
        ).apply {
            duration = totalMs
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { line.alpha = it.animatedValue as Float }
            addListener(object : AnimatorListenerAdapter() {
                // Cancel also triggers onAnimationEnd, so an interrupted flash is hidden and reset
                // here as well.
                override fun onAnimationEnd(animation: Animator) {
                    line.visibility = View.INVISIBLE
                    line.alpha = 0f
                }
            })
            start()
        }
        // La un rând orizontal, primul copil primește și un puls vertical
        val target = sectionIds[key]?.let { findViewById<View>(it) } ?: return
        // For a horizontal row, the first child gets vertical peaks of 1.7, 1.45 and 1.3 over 3.2
        // s; this animator is not stored, so it is not cancelled by later taps.
        if (target is LinearLayout && target.orientation == LinearLayout.HORIZONTAL && target.childCount > 0) {
            ObjectAnimator.ofFloat(
                target.getChildAt(0),
                View.SCALE_Y,
                1f, 1.7f, 1f, 1.45f, 1f, 1.3f, 1f
            ).apply {
                duration = 3200L
                interpolator = AccelerateDecelerateInterpolator()
                start()
            }
        }
        // The whole section grows by 2% over 180 ms and then returns to normal size over 220 ms.
        target.animate()
            .scaleX(1.02f)
            .scaleY(1.02f)
            .setDuration(180L)
            .withEndAction {
                target.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(220L)
                    .start()
            }
            .start()
    }

    /**
     * Changes only the chip styling and activeKey; scrolling by hand does not call this.
     */
    private fun setActiveNav(key: String) {
        activeKey = key
        navButtons.forEach { (k, b) ->
            val active = k == key
            b.setBackgroundResource(if (active) R.drawable.info_nav_chip_active else R.drawable.info_nav_chip_inactive)
            b.setTextColor(if (active) 0xFFFFFFFF.toInt() else 0xFF1565C0.toInt())
        }
    }

    /**
     * An unknown key or a missing view leaves the scroll position unchanged.
     */
    private fun scrollToSection(key: String) {
        sectionIds[key]?.let { id ->
            val target = findViewById<View>(id) ?: return
            // Scrolling is posted to the scroll view's queue, and the flash runs 100 ms after the
            // scroll.
            scroll.post {
                scrollToChild(scroll, target)
                // După scroll, pornește flash-ul pe noua poziție.
                scroll.postDelayed({ pulseSectionHighlight(key) }, 100L)
            }
        }
    }

    /**
     * Maps the child's rect into the coordinates of the scroll content, so sections nested deeper
     * inside the content are still located correctly.
     */
    private fun scrollToChild(scrollView: ScrollView, childView: View) {
        val container = scrollView.getChildAt(0) as? ViewGroup ?: return
        val r = Rect()
        childView.getDrawingRect(r)
        container.offsetDescendantRectToMyCoords(childView, r)
        // Ancorare ușor mai sus pentru vizibilitate a noii secțiuni după tap pe nav chip
        val topPad = (12 * resources.displayMetrics.density).toInt()
        // Example: a section top at 900 px with density 2 gives topPad 24, so the view scrolls to
        // 876; sections near the top clamp to 0.
        scrollView.scrollTo(0, (r.top - topPad).coerceAtLeast(0))
    }
}
