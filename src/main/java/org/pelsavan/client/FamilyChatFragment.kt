/*
 * Runs the family chat screen. It fetches messages over HTTP on background threads and builds one
 * bubble row per message in a vertical list. It polls for new messages every four seconds while
 * resumed, and shows each message the user sends at once, before the server confirms it. Read
 * receipts and unread members arrive with each message, are cached per message id and drive the
 * chips and the long-press dialog. All view and list state (seenIds, lastSince, the receipt maps)
 * is only changed on the main thread. onViewCreated must run first so myDeviceId is set before any
 * bubble is built.
 */
package org.pelsavan.client

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class FamilyChatFragment : Fragment() {
    companion object {
        @Volatile
        var isChatScreenOpen: Boolean = false
    }

    /**
     * pollHandler carries only pollRunnable, so removeCallbacks on it stops polling without
     * cancelling the quick-button resets queued on uiHandler.
     */
    private val pollHandler = Handler(Looper.getMainLooper())
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Highest timestamp among messages that became bubbles; sent as since= on incremental polls
     * and reset to 0 on every full reload.
     */
    private var lastSince = 0L
    private var polling = false
    /**
     * Ids of bubbles currently in the list, server ids plus local_<ts> ids from appendOptimistic;
     * cleared together with the list on a full reload.
     */
    private val seenIds = LinkedHashSet<String>()
    private lateinit var btnQuickOk: TextView
    private lateinit var btnQuickHome: TextView
    private lateinit var btnShareLocation: TextView
    /**
     * Compared with each message's senderDeviceId to decide alignment, colours, the "Tu" label and
     * which messages to acknowledge.
     */
    private var myDeviceId: String = ""
    /** Cine nu a citit încă fiecare mesaj, după id-ul mesajului. */
    private val unreadByMsgId = HashMap<String, List<UnreadMember>>()
    /** Cine a citit fiecare mesaj, după id-ul mesajului. */
    private val readsByMsgId = HashMap<String, List<ReadReceipt>>()

    /**
     * One reader of a message. When parsed from the "reads" array, deviceId may hold the server's
     * userId instead.
     */
    data class ReadReceipt(
        val deviceId: String,
        val displayName: String,
        val readAt: Long,
        val avatarUrl: String? = null
    )

    /**
     * A member the server reports as not having read a message yet; shown only in the long-press
     * dialog.
     */
    data class UnreadMember(val userId: String, val name: String)

    /**
     * Self-rescheduling poll: each run does an incremental refresh, then posts itself again 4000
     * ms later.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            // Returning here without reposting ends the chain; onResume starts a new one.
            if (!isAdded || view == null) {
                return
            }
            refreshMessages(requireView(), false)
            pollHandler.postDelayed(this, 4000L)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: android.view.ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_family_chat, container, false)

    /**
     * Wires the input and quick-action buttons, then starts from an empty list with a full reload.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Must be read before any refresh, because addBubble and bindReadReceipts compare senders
        // against it.
        myDeviceId = prefs.getString("id", "") ?: ""

        btnQuickOk = view.findViewById(R.id.btn_quick_ok)
        btnQuickHome = view.findViewById(R.id.btn_quick_home)
        btnShareLocation = view.findViewById(R.id.btn_share_location)

        val input = view.findViewById<EditText>(R.id.et_chat)
        view.findViewById<View>(R.id.btn_send_chat).setOnClickListener {
            // Whitespace-only input sends nothing, but the field is still cleared below.
            val text = input.text.toString().trim()
            if (text.isNotEmpty()) {
                sendMessage(text, null, null, null, null)
            }
            input.text.clear()
        }
        btnQuickOk.setOnClickListener {
            // The button and its normal drawable are passed along so showQuickSent can restore the
            // button after the server accepts the message.
            sendMessage("Sunt bine", "ok", null, null, btnQuickOk to R.drawable.chat_quick_ok)
        }
        btnQuickHome.setOnClickListener {
            sendMessage("Vin acasă", "home", null, null, btnQuickHome to R.drawable.chat_quick_home)
        }
        btnShareLocation.setOnClickListener {
            shareLocationMessage()
        }

        // The list is emptied again when the full response arrives. Resetting here as well means a
        // poll that finishes first starts from an empty seen set.
        lastSince = 0L
        seenIds.clear()
        refreshMessages(view, true)
    }

    /**
     * Starts polling, clears the unread state and refreshes the list with a full reload.
     */
    override fun onResume() {
        super.onResume()
        isChatScreenOpen = true
        polling = true
        // Removing first keeps repeated resumes from stacking two polling chains on the handler.
        pollHandler.removeCallbacks(pollRunnable)
        pollHandler.postDelayed(pollRunnable, 4000L)
        // Clears the stored unread state before asking the tab activity to redraw its badge.
        FamilyChatNotifier.clearUnread(requireContext())
        (activity as? TabMainActivity)?.refreshChatBadge()
        // Each full reload empties the list when its response arrives, so overlapping reloads from
        // onViewCreated and here do not duplicate bubbles.
        view?.let { refreshMessages(it, true) }
    }

    override fun onPause() {
        isChatScreenOpen = false
        polling = false
        pollHandler.removeCallbacks(pollRunnable)
        // Leaving moves the watermarks as well, so what was on screen is neither notified nor
        // counted as unread afterwards.
        FamilyChatNotifier.clearUnread(requireContext())
        super.onPause()
    }

    /**
     * Checks for fine or coarse location permission and asks the activity for it if needed, then
     * checks that location is turned on. It then fetches one fix and sends it as a "location"
     * quick message. On a grant the method calls itself again, so the checks run a second time.
     */
    private fun shareLocationMessage() {
        val ctx = requireContext()
        val hasPermission =
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        if (!hasPermission) {
            (activity as? TabMainActivity)?.requestLocationPermission { granted ->
                if (granted) {
                    shareLocationMessage()
                } else {
                    Toast.makeText(ctx, FamilyChatLocationHelper.LocationError.Permission.message, Toast.LENGTH_LONG).show()
                }
            }
            return
        }
        if (!FamilyChatLocationHelper.isLocationEnabled(ctx)) {
            Toast.makeText(ctx, FamilyChatLocationHelper.LocationError.Disabled.message, Toast.LENGTH_LONG).show()
            // Opening the settings screen can throw if nothing handles the intent; the toast has
            // already told the user, so the failure is ignored.
            try {
                startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            } catch (_: Exception) {
            }
            return
        }

        setStatus("Se preia locația GPS…")
        // Disabling the button stops a second fetch from starting while one is in flight; the
        // label is saved so it can be put back.
        btnShareLocation.isEnabled = false
        val originalLabel = btnShareLocation.text.toString()
        btnShareLocation.text = "GPS…"

        // The callback result is a Kotlin Result carrying either the payload or the error that is
        // shown.
        FamilyChatLocationHelper.fetchCurrentLocation(ctx) { result ->
            if (!isAdded) {
                return@fetchCurrentLocation
            }
            // The view updates are moved to the UI thread, whichever thread the callback runs on.
            activity?.runOnUiThread {
                btnShareLocation.isEnabled = true
                btnShareLocation.text = originalLabel
                result.onSuccess { payload ->
                    sendMessage(
                        payload.displayText,
                        "location",
                        payload.lat,
                        payload.lon,
                        btnShareLocation to R.drawable.chat_quick_location
                    )
                }.onFailure { e ->
                    setStatus(e.message ?: "Locație indisponibilă")
                    Toast.makeText(ctx, e.message ?: "Locație indisponibilă", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Shows the message at once as a local bubble, then POSTs it as JSON on a new thread. On a 2xx
     * reply it does a full reload, which clears the list and replaces the local bubble with the
     * server's copy. On any failure only the status line and a toast change, so the local bubble
     * stays on screen.
     */
    private fun sendMessage(
        text: String,
        quickType: String?,
        lat: Double?,
        lon: Double?,
        quickButton: Pair<TextView, Int>?
    ) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val deviceId = prefs.getString("id", "") ?: return
        // The name comes from MemberProfileManager; the device_name preference, or the id when
        // that is missing, is passed as the fallback.
        val senderName = MemberProfileManager.displayName(
            requireContext(),
            deviceId,
            prefs.getString("device_name", deviceId) ?: deviceId
        )
        // Without a view nothing is shown and nothing is sent.
        val root = view ?: return
        val sentAt = System.currentTimeMillis()

        appendOptimistic(root, senderName, text, sentAt)

        Thread {
            try {
                val conn = FamilyApi.openConn("https://family-chat.example/api/family-chat")
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // quickType, lat and lon go into the body only when they are non-null, so plain
                // text messages carry just the three sender and text fields.
                val body = JSONObject().apply {
                    put("senderDeviceId", deviceId)
                    put("senderName", senderName)
                    put("text", text)
                    quickType?.let { put("quickType", it) }
                    lat?.let { put("lat", it) }
                    lon?.let { put("lon", it) }
                }
                // Kotlin's toByteArray encodes UTF-8, which matches the JSON content type.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = conn.responseCode
                if (code !in 200..299) {
                    conn.disconnect()
                    activity?.runOnUiThread {
                        if (!isAdded) return@runOnUiThread
                        setStatus("Mesajul nu a ajuns pe server ($code). Verifică rețeaua.")
                        Toast.makeText(requireContext(), "Chat: trimitere eșuată", Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                // The response body is not needed; the stream is only closed.
                conn.inputStream.close()
                conn.disconnect()
                activity?.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    setStatus("Mesaj trimis · vizibil tuturor membrilor familiei")
                    quickButton?.let { showQuickSent(it.first, it.second) }
                    view?.let { refreshMessages(it, true) }
                }
            } catch (e: Exception) {
                activity?.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    setStatus("Eroare rețea: ${e.message}")
                    Toast.makeText(requireContext(), "Chat indisponibil", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Switches the button to a green "Trimis ✓" style, then restores it 3500 ms later. The
     * original text and colour are chosen by view id, and any id other than home or ok gets the
     * location label and blue.
     */
    private fun showQuickSent(btn: TextView, originalBg: Int) {
        btn.setBackgroundResource(R.drawable.chat_quick_sent)
        btn.text = "Trimis ✓"
        btn.setTextColor(android.graphics.Color.parseColor("#1B5E20"))
        val originalText = when (btn.id) {
            R.id.btn_quick_home -> "🏠 Vin acasă"
            R.id.btn_quick_ok -> "✅ Sunt bine"
            else -> "📍 Locație GPS"
        }
        uiHandler.postDelayed({
            // The delayed reset may fire after the fragment is detached; then the button is left
            // as it is.
            if (!isAdded) {
                return@postDelayed
            }
            btn.setBackgroundResource(originalBg)
            btn.text = originalText
            btn.setTextColor(
                when (btn.id) {
                    R.id.btn_quick_home -> android.graphics.Color.parseColor("#BF360C")
                    R.id.btn_quick_ok -> android.graphics.Color.parseColor("#1B5E20")
                    else -> android.graphics.Color.parseColor("#0D47A1")
                }
            )
        }, 3500L)
    }

    /**
     * Adds the local bubble for a message just sent. Its id is built from the send time, so two
     * sends in the same millisecond, say both at ts 1700, give "local_1700" twice and only the
     * first bubble appears.
     */
    private fun appendOptimistic(root: View, name: String, text: String, ts: Long) {
        val list = root.findViewById<LinearLayout>(R.id.list_chat)
        val id = "local_$ts"
        if (seenIds.contains(id)) {
            return
        }
        seenIds.add(id)
        addBubble(list, name, text, ts, myDeviceId, id)
        scrollToBottom(root)
    }

    /**
     * A full reload asks for up to 200 messages and rebuilds the list. An incremental poll asks
     * only for messages after lastSince and appends those not yet seen. For seen messages it only
     * refreshes their receipt chips. Either way it then marks messages as read and updates the
     * status line and scroll position.
     */
    private fun refreshMessages(root: View, fullReload: Boolean) {
        val url = if (fullReload) {
            "https://family-chat.example/api/family-chat?full=1&limit=200"
        } else {
            "https://family-chat.example/api/family-chat?since=$lastSince"
        }
        Thread {
            try {
                val conn = FamilyApi.openConn(url)
                conn.requestMethod = "GET"
                val code = conn.responseCode
                if (code !in 200..299) {
                    conn.disconnect()
                    activity?.runOnUiThread {
                        if (!isAdded) return@runOnUiThread
                        setStatus("Chat server răspunde $code — actualizează app la ultima versiune dacă persistă.")
                    }
                    return@Thread
                }
                val body = conn.inputStream.bufferedReader().readText()
                conn.disconnect()
                // A body without a "messages" array ends the thread quietly, with no status
                // update.
                val arr = JSONObject(body).optJSONArray("messages") ?: return@Thread
                // All list and state changes happen inside this UI-thread block, so seenIds,
                // lastSince and the maps are never touched from the worker thread.
                activity?.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    val list = root.findViewById<LinearLayout>(R.id.list_chat)
                    if (fullReload) {
                        list.removeAllViews()
                        seenIds.clear()
                        lastSince = 0L
                    }
                    // lastSeenTs takes in every returned message, seen or not, while lastSince
                    // advances only for newly added ones.
                    var lastSeenTs = lastSince
                    val unreadIdsToAck = ArrayList<String>()
                    var added = 0
                    for (i in 0 until arr.length()) {
                        val m = arr.getJSONObject(i)
                        // Without an "id" the key is built from sender and timestamp: sender "d1"
                        // at 1000 gives "d1_1000".
                        val id = m.optString("id", "${m.optString("senderDeviceId")}_${m.optLong("timestamp")}")
                        val sender = m.optString("senderDeviceId")
                        val readers = parseReadReceipts(m)
                        // Runs for every message on every poll, so cached avatars may be ready by
                        // the next bind.
                        prefetchReadAvatars(requireContext(), readers)
                        val unreadTargets = parseUnreadMembers(m)
                        // These maps are refreshed for every message in the response, including ones
                        // already shown. The long-press dialog looks them up at click time, so it
                        // always lists the latest readers and unread members.
                        unreadByMsgId[id] = unreadTargets
                        readsByMsgId[id] = readers
                        val ts = m.optLong("timestamp")
                        lastSeenTs = maxOf(lastSeenTs, ts)
                        // Already on screen: only its chips are redrawn from the latest receipts.
                        if (seenIds.contains(id)) {
                            updateReadReceiptsOnBubble(list, id, sender, readers)
                            continue
                        }
                        seenIds.add(id)
                        lastSince = maxOf(lastSince, ts)
                        // Coordinates are taken only when the key exists; a non-numeric value
                        // comes back from optDouble as NaN.
                        val lat = if (m.has("lat")) m.optDouble("lat") else null
                        val lon = if (m.has("lon")) m.optDouble("lon") else null
                        // Blank quickType becomes null, so only messages with a real type get
                        // type-specific handling.
                        addBubble(
                            list,
                            m.optString("senderName"),
                            m.optString("text"),
                            ts,
                            sender,
                            id,
                            m.optString("quickType").takeIf { it.isNotBlank() },
                            lat,
                            lon,
                            readers,
                            unreadTargets
                        )
                        added++
                        if (sender != myDeviceId) {
                            unreadIdsToAck.add(id)
                        }
                    }
                    // With new messages from others, only those ids are marked. Otherwise
                    // everything up to the newest timestamp is marked. For example, a poll that
                    // returns only my own message at 5000 calls markUpToTimestamp(5000). An empty
                    // poll with lastSince > 0 still marks up to lastSince.
                    if (unreadIdsToAck.isNotEmpty()) {
                        FamilyChatReadMarker.markMessageIds(
                            requireContext(),
                            unreadIdsToAck.distinct()
                        )
                    } else if (lastSeenTs > 0L) {
                        FamilyChatReadMarker.markUpToTimestamp(requireContext(), lastSeenTs)
                    }
                    if (fullReload && arr.length() == 0) {
                        setStatus("Niciun mesaj încă — scrie primul mesaj pentru familie.")
                    } else if (added > 0) {
                        setStatus("${arr.length()} mesaje în chatul familiei (toți îi văd)")
                    }
                    if (added > 0 || fullReload) {
                        scrollToBottom(root)
                    }
                }
            } catch (e: Exception) {
                activity?.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    setStatus("Eroare încărcare chat: ${e.message}")
                }
            }
        }.start()
    }

    /**
     * Inflates one bubble row and tags it with the message id, which updateReadReceiptsOnBubble
     * later searches for. Own messages align to the end in blue, others to the start in white. It
     * also attaches a map tap for located messages and the long-press receipts dialog.
     */
    private fun addBubble(
        list: LinearLayout,
        senderName: String,
        text: String,
        ts: Long,
        senderDeviceId: String,
        tagId: String,
        quickType: String? = null,
        lat: Double? = null,
        lon: Double? = null,
        readReceipts: List<ReadReceipt> = emptyList(),
        unreadMembers: List<UnreadMember> = emptyList()
    ) {
        val ctx = requireContext()
        val row = LayoutInflater.from(ctx).inflate(R.layout.item_chat_bubble, list, false) as FrameLayout
        row.tag = tagId
        val isMine = senderDeviceId == myDeviceId

        val bubble = row.findViewById<LinearLayout>(R.id.chat_bubble)
        val timeFmt = SimpleDateFormat("dd MMM, HH:mm", Locale("ro", "RO"))

        val tvSender = row.findViewById<TextView>(R.id.tv_chat_sender)
        tvSender.text = if (isMine) "Tu ($senderName)" else senderName
        tvSender.setTextColor(android.graphics.Color.parseColor(if (isMine) "#0D47A1" else "#37474F"))

        val tvText = row.findViewById<TextView>(R.id.tv_chat_text)
        tvText.text = text
        tvText.setTextColor(android.graphics.Color.parseColor(if (isMine) "#0D1B2A" else "#212121"))

        val tvTime = row.findViewById<TextView>(R.id.tv_chat_time)
        tvTime.text = timeFmt.format(Date(ts))
        tvTime.setTextColor(android.graphics.Color.parseColor("#78909C"))

        val shape = android.graphics.drawable.GradientDrawable().apply {
            cornerRadius = resources.displayMetrics.density * 16f
            setColor(if (isMine) android.graphics.Color.parseColor("#BBDEFB") else android.graphics.Color.WHITE)
        }
        bubble.background = shape

        // Inflating with list as the parent but without attaching gives the row
        // LinearLayout.LayoutParams, which makes this cast valid.
        val lp = row.layoutParams as LinearLayout.LayoutParams
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT
        lp.gravity = if (isMine) Gravity.END else Gravity.START
        val bubbleLp = bubble.layoutParams as FrameLayout.LayoutParams
        bubbleLp.gravity = if (isMine) Gravity.END else Gravity.START
        bubble.layoutParams = bubbleLp

        if (quickType == "location" || text.contains("maps.google.com")) {
            // A tap opens a map only when both coordinates are non-null and non-zero. A text that
            // merely contains a maps link but has no coordinates gets no tap action.
            if (lat != null && lon != null && lat != 0.0 && lon != 0.0) {
                bubble.setOnClickListener {
                    val label = Uri.encode(senderName)
                    val geo = Uri.parse("geo:$lat,$lon?q=$lat,$lon($label)")
                    val web = Uri.parse("https://maps.google.com/?q=$lat,$lon")
                    // A geo: URI is tried first; if no app takes it, the web maps URL is opened
                    // instead.
                    val intent = Intent(Intent.ACTION_VIEW, geo)
                    try {
                        startActivity(intent)
                    } catch (e: Exception) {
                        startActivity(Intent(Intent.ACTION_VIEW, web))
                    }
                }
            }
        }

        bindReadReceipts(row, senderDeviceId, readReceipts)
        // Unread members are kept in the map keyed by tag. The long-press below reads the maps, not
        // these arguments, so later polls can update them. A local bubble has no reads entry yet,
        // so its readReceipts argument stands in.
        unreadByMsgId[tagId] = unreadMembers
        row.findViewById<LinearLayout>(R.id.chat_bubble).setOnLongClickListener {
            showReadDetailsDialog(
                senderName,
                senderDeviceId,
                readsByMsgId[tagId] ?: readReceipts,
                unreadByMsgId[tagId] ?: emptyList()
            )
            // Returning true consumes the long press, so it does not also trigger the bubble's
            // tap.
            true
        }

        list.addView(row)
    }

    /**
     * Entries with a blank userId are skipped; a missing name falls back to the userId.
     */
    private fun parseUnreadMembers(m: JSONObject): List<UnreadMember> {
        val out = ArrayList<UnreadMember>()
        m.optJSONArray("unreadMembers")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val id = o.optString("userId")
                if (id.isNotBlank()) {
                    out.add(UnreadMember(id, o.optString("name", id)))
                }
            }
        }
        return out
    }

    /**
     * Reads one of three receipt formats, in order of priority. If "reads" is present, only it is
     * used and the method returns early. Otherwise "readReceipts" is used, and "readBy" (a plain
     * list of ids) only when "readReceipts" is missing. A missing readAt falls back to the message
     * timestamp.
     */
    private fun parseReadReceipts(m: JSONObject): List<ReadReceipt> {
        val out = ArrayList<ReadReceipt>()
        m.optJSONArray("reads")?.let { arr ->
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // In the "reads" format userId is preferred over deviceId, and name over
                // displayName.
                val id = obj.optString("userId", obj.optString("deviceId"))
                val name = obj.optString("name", obj.optString("displayName", ""))
                val readAt = obj.optLong("readAt", m.optLong("timestamp"))
                out.add(
                    ReadReceipt(
                        deviceId = id,
                        displayName = name,
                        readAt = readAt,
                        avatarUrl = obj.optString("avatarUrl").takeIf { it.isNotBlank() }
                    )
                )
            }
            return out
        }
        // The let block ends in a for loop and so yields Unit, never null. Whenever "readReceipts"
        // exists the elvis branch for "readBy" is skipped, even if the array is empty.
        m.optJSONArray("readReceipts")?.let { arr ->
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                out.add(
                    ReadReceipt(
                        obj.optString("deviceId"),
                        obj.optString("displayName", obj.optString("deviceId")),
                        obj.optLong("readAt", m.optLong("timestamp"))
                    )
                )
            }
        } ?: m.optJSONArray("readBy")?.let { arr ->
            for (i in 0 until arr.length()) {
                // readBy carries only ids, so the id also serves as the displayed name.
                val id = arr.optString(i)
                if (id.isNotBlank()) {
                    out.add(ReadReceipt(id, id, m.optLong("timestamp")))
                }
            }
        }
        return out
    }

    /**
     * Finds the row whose tag equals the message id with a linear scan and rebinds its chips; if
     * no row matches, nothing happens.
     */
    private fun updateReadReceiptsOnBubble(
        list: LinearLayout,
        tagId: String,
        senderDeviceId: String,
        receipts: List<ReadReceipt>
    ) {
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i) as? FrameLayout ?: continue
            if (row.tag == tagId) {
                bindReadReceipts(row, senderDeviceId, receipts)
                return
            }
        }
    }

    /**
     * Shows one chip per reader other than the sender, each an avatar or an initial. With no such
     * readers it shows "✓ Trimis" on one's own messages and hides the receipt area on others'
     * messages.
     */
    private fun bindReadReceipts(
        row: FrameLayout,
        senderDeviceId: String,
        receipts: List<ReadReceipt>
    ) {
        val container = row.findViewById<LinearLayout>(R.id.layout_read_receipts)
        val label = row.findViewById<TextView>(R.id.tv_read_label)
        val chips = row.findViewById<LinearLayout>(R.id.chips_read_receipts)
        chips.removeAllViews()

        val iSentThis = senderDeviceId == myDeviceId
        val readers = receipts.filter { it.deviceId != senderDeviceId }

        if (readers.isEmpty()) {
            if (iSentThis) {
                container.visibility = View.VISIBLE
                label.text = "✓ Trimis"
            } else {
                container.visibility = View.GONE
            }
            return
        }

        container.visibility = View.VISIBLE
        label.text = "✓ Văzut de"
        val timeFmt = SimpleDateFormat("HH:mm", Locale("ro", "RO"))
        val ctx = row.context
        val dp = row.resources.displayMetrics.density
        // The chip is 26 dp square plus 6 px. At density 2.0 that gives a 52 px circle inside a 58
        // px chip with an 8 px end margin.
        val size = (26 * dp).toInt()
        for (r in readers) {
            val chip = FrameLayout(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(
                    size + 6,
                    size + 6
                ).apply {
                    marginEnd = (4 * dp).toInt()
                }
            }
            r.avatarUrl?.let { ProfilePhotoSync.downloadToCache(ctx.applicationContext, r.deviceId, it) }
            // Only an avatar already in the cache is drawn now. A download started here can show
            // up when the poll after it rebinds the row.
            val avatar = avatarBitmap(ctx, r.deviceId, r.avatarUrl)
            if (avatar != null) {
                val img = ImageView(ctx).apply {
                    layoutParams = FrameLayout.LayoutParams(size, size)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = circleBg(android.graphics.Color.parseColor("#E8EAF6"))
                    setImageBitmap(avatar)
                }
                chip.addView(img)
            } else {
                val initials = initialsFor(r)
                chip.addView(
                    TextView(ctx).apply {
                        layoutParams = FrameLayout.LayoutParams(size, size)
                        gravity = Gravity.CENTER
                        text = initials
                        textSize = 11f
                        setTextColor(android.graphics.Color.WHITE)
                        background = circleBg(android.graphics.Color.parseColor("#5C6BC0"))
                    }
                )
            }
            // Tapping a chip shows who read the message and when, in HH:mm; one's own receipt is
            // labelled "Tu".
            chip.setOnClickListener {
                val who = if (r.deviceId == myDeviceId) "Tu" else r.displayName
                androidx.appcompat.app.AlertDialog.Builder(ctx)
                    .setTitle("Confirmare citire")
                    .setMessage("$who — citit la ${timeFmt.format(Date(r.readAt))}")
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
            chips.addView(chip)
        }
    }

    private fun prefetchReadAvatars(ctx: android.content.Context, receipts: List<ReadReceipt>) {
        for (r in receipts) {
            // One's own receipts and those without an avatar URL are skipped.
            if (r.deviceId != myDeviceId && !r.avatarUrl.isNullOrBlank()) {
                ProfilePhotoSync.downloadToCache(ctx.applicationContext, r.deviceId, r.avatarUrl)
            }
        }
    }

    /**
     * Takes the first letter of the first word, upper-cased: "  maria pop " gives "M", and a blank
     * name gives "?".
     */
    private fun initialsFor(r: ReadReceipt): String =
        r.displayName.trim().ifBlank { "?" }.split(Regex("\\s+")).first().take(1).uppercase(Locale.ROOT)

    private fun circleBg(color: Int) = android.graphics.drawable.GradientDrawable().apply {
        shape = android.graphics.drawable.GradientDrawable.OVAL
        setColor(color)
    }

    /**
     * Returns the cached bitmap if there is one. Otherwise it starts a download when a URL is
     * known and returns null, so the caller draws initials this time.
     */
    private fun avatarBitmap(
        ctx: android.content.Context,
        deviceId: String,
        avatarUrl: String?
    ): android.graphics.Bitmap? {
        ProfilePhotoSync.loadAvatarBitmap(ctx, deviceId)?.let { return it }
        if (avatarUrl != null) {
            ProfilePhotoSync.downloadToCache(ctx.applicationContext, deviceId, avatarUrl)
        }
        return null
    }

    /**
     * Builds the dialog text: readers other than the sender with full dates, then any unread
     * members, with "Tu" for oneself.
     */
    private fun showReadDetailsDialog(
        senderName: String,
        senderDeviceId: String,
        receipts: List<ReadReceipt>,
        unreadMembers: List<UnreadMember>
    ) {
        val sb = StringBuilder()
        val timeFmt = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale("ro", "RO"))
        val readers = receipts.filter { it.deviceId != senderDeviceId }
        if (readers.isEmpty()) {
            sb.appendLine("Încă nu a citit nimeni acest mesaj.")
        } else {
            sb.appendLine("Citit:")
            for (r in readers) {
                val who = if (r.deviceId == myDeviceId) "Tu" else r.displayName
                sb.appendLine("• $who — ${timeFmt.format(Date(r.readAt))}")
            }
        }
        if (unreadMembers.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("Încă necitit:")
            for (u in unreadMembers) {
                val who = if (u.userId == myDeviceId) "Tu" else u.name
                sb.appendLine("• $who")
            }
        }
        // appendLine ends every line with "\n", so removeSuffix drops only the trailing newline
        // after the last entry.
        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Confirmări citire")
            .setMessage(sb.toString().removeSuffix("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun scrollToBottom(root: View) {
        // Posting defers the scroll until after the rows just added have been laid out, so it
        // reaches the real bottom.
        root.findViewById<ScrollView>(R.id.scroll_chat).post {
            root.findViewById<ScrollView>(R.id.scroll_chat).fullScroll(View.FOCUS_DOWN)
        }
    }

    private fun setStatus(msg: String) {
        // Does nothing once the view is gone, so late callbacks cannot fail here.
        view?.findViewById<TextView>(R.id.tv_chat_status)?.text = msg
    }

}
