/*
 * Hosts the tab-bar screen: four tab fragments swap in one container, sub-screens stack above them
 * on the back stack, and the header title and buttons follow which of the two is shown. onCreate
 * first ensures a device id exists, then wires tabs and header, and may post the permissions or
 * chat screen shortly after start. Each runtime permission request keeps one pending callback in a
 * field, which onRequestPermissionsResult invokes and clears by request code. While resumed, a
 * receiver refreshes the chat unread badge, and tracking restarts when the "status" preference is
 * on.
 */
package org.pelsavan.client

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import java.util.Random

class TabMainActivity : AppCompatActivity() {
    
    /**
     * The same four instances are reused for the whole activity life, and the index order matches
     * the tabs, icons and texts lists below.
     */
    private val tabFragments = listOf(
        HomeFragment(),
        FamilyFragment(),
        MapFragment(),
        SettingsFragment()
    )
    private lateinit var tabs: List<LinearLayout>
    private lateinit var tabIcons: List<ImageView>
    private lateinit var tabTexts: List<TextView>
    private var currentTabIndex = 0

    /**
     * Only one request of each kind can be pending: a second call before the result arrives
     * replaces the first callback, which is then never called.
     */
    private var locationPermissionCallback: ((Boolean) -> Unit)? = null

    fun requestLocationPermission(callback: (Boolean) -> Unit) {
        locationPermissionCallback = callback
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            REQUEST_LOCATION
        )
    }

    private var smsPermissionCallback: ((Boolean) -> Unit)? = null

    fun requestSmsPermission(callback: (Boolean) -> Unit) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            callback(true)
            return
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Set only after a dialog result, to tell a first request apart from one that was already
        // answered.
        val askedBefore = prefs.getBoolean("perm_sms_asked", false)

        val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            this, android.Manifest.permission.SEND_SMS
        )

        // Asked before with no rationale means the user chose not to be asked again or the
        // permission is restricted, so the request would usually return at once without a dialog;
        // the settings guide is shown instead. Example: first call asks; after one denial the
        // rationale is true and it asks again; after a permanent denial it goes here.
        if (askedBefore && !shouldShowRationale) {
            PermissionHelper.showSmsRestrictedSettingsGuide(this) { }
            callback(false)
            return
        }

        // Wraps the caller's callback so the asked flag is saved and the guide is shown on denial
        // before the caller hears the result.
        smsPermissionCallback = { granted ->
            prefs.edit().putBoolean("perm_sms_asked", true).apply()
            if (!granted) {
                PermissionHelper.showSmsRestrictedSettingsGuide(this)
            }
            callback(granted)
        }

        ActivityCompat.requestPermissions(
            this,
            arrayOf(android.Manifest.permission.SEND_SMS),
            REQUEST_SMS
        )
    }

    private var callPermissionCallback: ((Boolean) -> Unit)? = null

    fun requestCallPermission(callback: (Boolean) -> Unit) {
        callPermissionCallback = callback
        ActivityCompat.requestPermissions(
            this,
            arrayOf(android.Manifest.permission.CALL_PHONE),
            REQUEST_CALL
        )
    }

    private var notificationPermissionCallback: ((Boolean) -> Unit)? = null

    fun requestNotificationPermission(callback: (Boolean) -> Unit) {
        notificationPermissionCallback = callback
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions report
        // granted at once and the stored callback stays unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_NOTIFICATION
            )
        } else {
            callback(true)
        }
    }

    companion object {
        const val REQUEST_LOCATION = 300
        const val REQUEST_SMS = 301
        const val REQUEST_CALL = 302
        const val REQUEST_NOTIFICATION = 303
    }

    /**
     * Dacă device id-ul lipsește, folosește Android ID-ul (sau unul generat dacă acesta
     * lipsește ori are valoarea 9774d56d682e549c) și setează URL-ul implicit.
     */
    private fun ensureDeviceId() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val id = prefs.getString("id", "") ?: ""
        if (id.isNotBlank()) return

        var androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // A missing Android ID, or one equal to this fixed value, is replaced by a random
        // six-digit number: 100000 plus 0..899999 gives 100000..999999.
        if (androidId.isNullOrBlank() || androidId == "9774d56d682e549c") {
            androidId = (100000 + Random().nextInt(900000)).toString()
        }
        // The URL is written only together with a new id, so a URL already set is kept while an id
        // exists.
        val editor = prefs.edit()
            .putString("id", androidId)
            .putString("url", "https://gps.tracking.example/osmand")
        // A device name the user already entered is not overwritten; when MODEL is blank, trim
        // removes the trailing space.
        if ((prefs.getString("device_name", "") ?: "").isBlank()) {
            val brand = Build.MANUFACTURER
            val model = Build.MODEL
            editor.putString("device_name", "$brand $model".trim())
        }
        editor.apply()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_tabs)
        // Runs before any screen is created, so fragments that read the "id" preference find it
        // set.
        ensureDeviceId()
        AppSmsGuard.onAppStart(this)

        tabs = listOf(
            findViewById(R.id.tab_acasa),
            findViewById(R.id.tab_familie),
            findViewById(R.id.tab_harta),
            findViewById(R.id.tab_setari)
        )
        tabIcons = listOf(
            findViewById(R.id.icon_acasa),
            findViewById(R.id.icon_familie),
            findViewById(R.id.icon_harta),
            findViewById(R.id.icon_setari)
        )
        // Each tab layout's second child must be a TextView, or this cast throws at start.
        tabTexts = tabs.map { (it.getChildAt(1) as TextView) }

        for ((index, tab) in tabs.withIndex()) {
            tab.setOnClickListener {
                // Sub-screens are popped first, so the chosen tab is not left under a stacked
                // screen that would still be shown.
                clearBackStack()
                selectTab(index)
                updateHeader(null)
            }
        }

        val btnInfo = findViewById<Button>(R.id.btn_info)
        btnInfo.setOnClickListener {
            startActivity(Intent(this, InfoActivity::class.java))
        }

        findViewById<Button>(R.id.btn_header_chat).setOnClickListener {
            clearBackStack()
            selectTab(1)
            navigateTo(FamilyChatFragment(), "Chat familie")
        }

        findViewById<ImageButton>(R.id.btn_back_main).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        supportFragmentManager.addOnBackStackChangedListener {
            // An empty back stack means the user returned to a main tab, so the header goes back
            // to its default. Otherwise it shows the title of the screen now on top.
            val hasFragment = supportFragmentManager.backStackEntryCount > 0
            updateBackButton(hasFragment)
            if (hasFragment) {
                updateHeader(supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1).name)
            }
        }

        // After recreation the fragment manager restores the shown fragment itself, so the Home
        // tab is only selected on a fresh start.
        if (savedInstanceState == null) {
            selectTab(0)
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (!prefs.getBoolean("onboarding_done", false)) {
            startActivity(Intent(this, OnboardingActivity::class.java))
        }

        // Preîncarcă contactele
        ContactsManager.getContacts(this)

        // La prima pornire, deschide ecranul de permisiuni dacă lipsesc
        if (savedInstanceState == null && hasMissingPermissions()) {
            // The delay lets the Home tab commit first, so the permissions screen stacks above it.
            Handler(Looper.getMainLooper()).postDelayed({
                navigateTo(PermissionsFragment(), "Verifică Permisiuni")
            }, 300)
        }

        // Deschide direct Chat dacă intent-ul cere asta prin "open_chat"
        // After recreation the fragment manager has already restored the chat screen.
        if (savedInstanceState == null && intent.getBooleanExtra("open_chat", false)) {
            // This uses a longer delay than the permissions screen, so chat ends up on top when
            // both are triggered. The Family tab is selected only when no screen is stacked, since
            // replacing the permissions screen would leave its entry to draw Home over the tab.
            Handler(Looper.getMainLooper()).postDelayed({
                if (supportFragmentManager.backStackEntryCount == 0) selectTab(1)
                navigateTo(FamilyChatFragment(), "Chat familie")
            }, 400)
        }
    }

    /**
     * Kept as one instance so onPause can unregister exactly what onResume registered.
     */
    private val chatBadgeReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
            refreshChatBadge()
        }
    }

    fun refreshChatBadge() {
        FamilyChatNotifier.refreshUnreadBadge(this) { totalUnread ->
            val badge = findViewById<TextView>(R.id.tv_chat_badge)
            val badgeWrap = findViewById<android.widget.FrameLayout>(R.id.chat_header_wrap)
            if (totalUnread > 0) {
                badge.visibility = View.VISIBLE
                // Example: 3 unread shows "3", 12 shows "9+".
                badge.text = if (totalUnread > 9) "9+" else totalUnread.toString()
                badge.bringToFront()
                badgeWrap?.bringChildToFront(badge)
            } else {
                badge.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        GoogleFamilyFcmRegistrar.registerIfNeeded(this)
        val filter = android.content.IntentFilter("ro.autovel.familysafety.CHAT_BADGE_REFRESH")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver must state whether it is exported; not exported limits it
            // to broadcasts from this app.
            registerReceiver(chatBadgeReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(chatBadgeReceiver, filter)
        }
        // Refreshed on each resume because broadcasts sent while paused are missed.
        refreshChatBadge()

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (prefs.getBoolean("status", false)) {
            // Starting a foreground service can throw, for example when the app may not start one
            // from the background, so the watchdog is scheduled with 15000 to retry later.
            try {
                androidx.core.content.ContextCompat.startForegroundService(
                    this,
                    android.content.Intent(this, TrackingService::class.java)
                )
                WatchdogReceiver.schedule(this)
            } catch (e: Exception) {
                android.util.Log.w("TabMainActivity", "restart tracking: ${e.message}")
                WatchdogReceiver.schedule(this, 15000)
            }
        }
    }

    override fun onPause() {
        try {
            // Registration happens in onResume, so this removes it on every pause; the catch
            // covers a receiver that was not registered.
            unregisterReceiver(chatBadgeReceiver)
        } catch (e: IllegalArgumentException) {
            // not registered
        }
        super.onPause()
    }

    fun findHomeFragment(): HomeFragment? = tabFragments.firstOrNull() as? HomeFragment
    
    fun navigateTo(fragment: Fragment, title: String) {
        // The entry is named by the title, which the header shows when the screen is back on top.
        // State loss is allowed so that a screen posted from onCreate still opens, on return, when
        // the activity stopped before the post ran.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            .replace(R.id.tab_container, fragment)
            .addToBackStack(title)
            .commitAllowingStateLoss()

        // Set at once because the commit runs later; the back stack listener then sets the same
        // title again.
        updateHeader(title)
    }
    
    private fun clearBackStack() {
        val count = supportFragmentManager.backStackEntryCount
        for (i in 0 until count) {
            // Each pop runs immediately and fires the back stack listener, which resets the header
            // once the count reaches 0.
            supportFragmentManager.popBackStackImmediate()
        }
    }

    private fun selectTab(index: Int) {
        currentTabIndex = index
        supportFragmentManager.beginTransaction()
            .replace(R.id.tab_container, tabFragments[index])
            .commitAllowingStateLoss()

        val activeColor = ContextCompat.getColor(this, R.color.primary)
        // Inactive tabs use a fixed grey; the loop colours only the chosen index with the primary
        // colour, e.g. index 2 colours the map tab.
        val inactiveColor = Color.parseColor("#757575")

        for (i in tabs.indices) {
            val color = if (i == index) activeColor else inactiveColor
            tabTexts[i].setTextColor(color)
            tabIcons[i].setColorFilter(color)
        }
        updateHeader(null)
    }

    private fun updateHeader(subTitle: String?) {
        val tvTitle = findViewById<TextView>(R.id.tv_main_title)
        val btnInfo = findViewById<Button>(R.id.btn_info)
        val btnBack = findViewById<android.widget.ImageButton>(R.id.btn_back_main)
        val btnChat = findViewById<Button>(R.id.btn_header_chat)

        if (subTitle != null) {
            // Sub-ecran — butonul înapoi
            tvTitle.text = subTitle
            btnBack.visibility = View.VISIBLE
            btnInfo.visibility = View.GONE
            // The chat button stays visible in both states.
            btnChat.visibility = View.VISIBLE
        } else {
            // Tab principal — butonul info
            tvTitle.text = "Family Safety"
            btnBack.visibility = View.GONE
            btnInfo.visibility = View.VISIBLE
            btnChat.visibility = View.VISIBLE
        }
    }

    private fun updateBackButton(hasBackStack: Boolean) {
        if (!hasBackStack) {
            // S-a întors de pe un fragment — reactualizează header-ul
            updateHeader(null)
        }
    }

    private fun hasMissingPermissions(): Boolean {
        // Either fine or coarse location is enough; SMS is not checked here.
        val hasLocation = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCall = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
        val hasNotif = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else true
        // True if any of location, call or notifications is missing.
        return !hasLocation || !hasCall || !hasNotif
    }

    /** The shown screen; on the Tracking screen, the TrackingFragment that TrackingTabFragment holds. */
    private fun shownFragment(): Fragment? {
        val fragment = supportFragmentManager.findFragmentById(R.id.tab_container)
        // Falls back to the container's own fragment when it is not a TrackingTabFragment or its
        // inner container is empty.
        return (fragment as? TrackingTabFragment)?.childFragmentManager?.findFragmentById(R.id.tracking_inner_container) ?: fragment
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, which fits requests for a single permission.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            REQUEST_LOCATION -> {
                // The location request asks for two permissions, so granting only coarse location
                // still counts as granted.
                val ok = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
                locationPermissionCallback?.invoke(ok)
                locationPermissionCallback = null
            }
            REQUEST_SMS -> {
                smsPermissionCallback?.invoke(granted)
                smsPermissionCallback = null
                val fragment = shownFragment()
                // The SMS result also goes to the shown tracking screen, or else to the Home tab,
                // besides any stored callback.
                if (fragment is TrackingFragment) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
                } else {
                    // Forward to HomeFragment
                    (tabFragments[0] as HomeFragment).onSmsPermissionResult(requestCode, granted)
                }
            }
            REQUEST_CALL -> {
                callPermissionCallback?.invoke(granted)
                callPermissionCallback = null
            }
            REQUEST_NOTIFICATION -> {
                notificationPermissionCallback?.invoke(granted)
                notificationPermissionCallback = null
            }
            else -> {
                val fragment = shownFragment()
                if (fragment is TrackingFragment) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
                } else {
                    (tabFragments[0] as HomeFragment).onSmsPermissionResult(requestCode, granted)
                }
            }
        }
    }
}
