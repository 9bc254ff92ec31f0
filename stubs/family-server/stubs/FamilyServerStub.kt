// Stand-in for the family-safety server (position reports on /osmand, the /api/family-* endpoints,
// SOS media upload, the history page) and for the weather forecast service, written from what
// the app sends and reads. It keeps everything in memory and answers from what it was sent.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

data class Position(
    val deviceId: String,
    val lat: Double,
    val lon: Double,
    val speed: Double,
    val bearing: Double,
    val altitude: Double,
    val accuracy: Double,
    val battery: Double?,
    val timestamp: Long,
)

data class ChatRead(val userId: String, val name: String, val readAt: Long)

data class ChatMessage(
    val id: String,
    val senderDeviceId: String,
    val senderName: String,
    val text: String,
    val quickType: String?,
    val lat: Double?,
    val lon: Double?,
    val timestamp: Long,
    val reads: List<ChatRead>,
)

data class MediaUpload(
    val fields: Map<String, String>,
    val fileName: String,
    val contentType: String,
    val bytes: ByteArray,
) {
    val byteCount: Int get() = bytes.size
}

data class TrackingConfig(
    val homeConfigured: Boolean,
    val homeLat: Double?,
    val homeLon: Double?,
    val homeRadiusM: Double,
)

class FamilyServerStub private constructor(private val server: HttpServer, private val executor: ExecutorService) {

    private class BadRequest(message: String) : Exception(message)

    private val lock = Any()
    private val positionList = ArrayList<Position>()
    private val eventList = ArrayList<JSONObject>()
    private val chatList = ArrayList<ChatMessage>()
    private val tokenMap = LinkedHashMap<String, String>()
    private val activeRouteMap = LinkedHashMap<String, JSONObject>()
    private val routePostList = ArrayList<JSONObject>()
    private val mediaList = ArrayList<MediaUpload>()
    private val configMap = LinkedHashMap<String, TrackingConfig>()
    private val names = HashMap<String, String>()
    private val knownDevices = LinkedHashSet<String>()
    private var lastChatTimestamp = 0L

    @Volatile var weatherCode: Int = 0
    @Volatile var windSpeed: Double = 5.0

    val url: String = "http://127.0.0.1:${server.address.port}"

    val positions: List<Position> get() = synchronized(lock) { positionList.toList() }
    val events: List<JSONObject> get() = synchronized(lock) { eventList.toList() }
    val chatMessages: List<ChatMessage> get() = synchronized(lock) { chatList.toList() }
    val pushTokens: Map<String, String> get() = synchronized(lock) { LinkedHashMap(tokenMap) }
    val activeRoutes: Map<String, JSONObject> get() = synchronized(lock) { LinkedHashMap(activeRouteMap) }
    val routePosts: List<JSONObject> get() = synchronized(lock) { routePostList.toList() }
    val mediaUploads: List<MediaUpload> get() = synchronized(lock) { mediaList.toList() }
    val trackingConfigs: Map<String, TrackingConfig> get() = synchronized(lock) { LinkedHashMap(configMap) }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimEnd('/')
            val query = parseQuery(ex.requestURI.rawQuery)
            val method = ex.requestMethod
            when {
                path == "/osmand" && method == "GET" -> reportPosition(ex, query)
                path == "/api/family-map" && method == "GET" -> familyMap(ex)
                path == "/api/family-history" && method == "GET" -> familyHistory(ex, query)
                path == "/download/family-safety/history.html" && method == "GET" ->
                    send(ex, 200, HISTORY_HTML, "text/html; charset=utf-8")
                path == "/api/family-chat" && method == "GET" -> chatGet(ex, query)
                path == "/api/family-chat" && method == "POST" -> chatPost(ex)
                path == "/api/family-chat/read" && method == "POST" -> chatRead(ex)
                path == "/api/family-push-token" && method == "POST" -> pushToken(ex)
                path == "/api/family-push-token" && method == "GET" ->
                    sendJson(ex, JSONObject().put("tokens", JSONObject(pushTokens)))
                path == "/api/family-route-directions" && method == "POST" -> directions(ex)
                path == "/api/family-active-route" && method == "POST" -> activeRoutePost(ex)
                path == "/api/family-active-route" && method == "DELETE" -> activeRouteDelete(ex, query)
                path == "/api/family-active-route" && method == "GET" ->
                    sendJson(ex, JSONObject().put("routes", JSONArray(activeRoutes.values)))
                path == "/api/family-route-favorites" && method == "GET" -> favorites(ex)
                path == "/api/family/tracking-config" && method == "GET" -> configGet(ex, query)
                path == "/api/family/tracking-config" && method == "POST" -> configPost(ex, query)
                path == "/api/family-safety-events" && method == "POST" -> safetyEvent(ex)
                path == "/api/family-safety-events" && method == "GET" ->
                    sendJson(ex, JSONObject().put("events", JSONArray(events)))
                path == "/api/sos-media" && method == "POST" -> sosMedia(ex)
                path == "/v1/forecast" && method == "GET" -> forecast(ex, query)
                else -> send(ex, 404, "not found", "text/plain; charset=utf-8")
            }
        } catch (e: Exception) {
            val bad = e is BadRequest || e is JSONException || e is IllegalArgumentException
            send(ex, if (bad) 400 else 500, e.message ?: e.toString(), "text/plain; charset=utf-8")
        } finally {
            ex.close()
        }
    }

    // ---- positions ----

    private fun reportPosition(ex: HttpExchange, q: Map<String, String>) {
        val id = q["id"]?.takeIf { it.isNotBlank() } ?: throw BadRequest("id missing")
        val lat = q["lat"]?.toDouble() ?: throw BadRequest("lat missing")
        val lon = q["lon"]?.toDouble() ?: throw BadRequest("lon missing")
        val seconds = q["timestamp"]?.toDouble()
        val timestamp = if (seconds != null) (seconds * 1000).toLong() else System.currentTimeMillis()
        val position = Position(
            id, lat, lon,
            q["speed"]?.toDouble() ?: 0.0,
            q["bearing"]?.toDouble() ?: 0.0,
            q["altitude"]?.toDouble() ?: 0.0,
            q["accuracy"]?.toDouble() ?: 0.0,
            q["batt"]?.toDouble(),
            timestamp,
        )
        synchronized(lock) {
            seen(id, null)
            positionList.add(position)
            val alarm = q["alarm"]
            if (!alarm.isNullOrBlank()) {
                eventList.add(
                    JSONObject().put("deviceId", id).put("type", "alarm")
                        .put("detail", alarm).put("timestamp", timestamp)
                )
            }
        }
        send(ex, 200, "OK", "text/plain; charset=utf-8")
    }

    private fun familyMap(ex: HttpExchange) {
        val members = JSONArray()
        synchronized(lock) {
            val newest = LinkedHashMap<String, Position>()
            for (p in positionList) {
                val old = newest[p.deviceId]
                if (old == null || p.timestamp >= old.timestamp) newest[p.deviceId] = p
            }
            for (p in newest.values) {
                members.put(
                    JSONObject()
                        .put("uniqueId", p.deviceId)
                        .put("name", names[p.deviceId] ?: p.deviceId)
                        .put("lat", p.lat)
                        .put("lon", p.lon)
                        .put("speed", p.speed)
                        .put("battery", p.battery ?: JSONObject.NULL)
                        .put("lastUpdate", Instant.ofEpochMilli(p.timestamp).toString())
                )
            }
        }
        sendJson(ex, JSONObject().put("members", members))
    }

    private fun familyHistory(ex: HttpExchange, q: Map<String, String>) {
        val deviceId = q["deviceId"]?.takeIf { it.isNotBlank() } ?: throw BadRequest("deviceId missing")
        val period = q["period"] ?: "24h"
        val spanMs = when (period) {
            "24h" -> 24 * 3_600_000L
            "7d" -> 7 * 24 * 3_600_000L
            else -> throw BadRequest("period must be 24h or 7d")
        }
        val from = System.currentTimeMillis() - spanMs
        val points = JSONArray()
        positions.filter { it.deviceId == deviceId && it.timestamp >= from }
            .sortedBy { it.timestamp }
            .forEach {
                points.put(
                    JSONObject().put("lat", it.lat).put("lon", it.lon).put("speed", it.speed)
                        .put("battery", it.battery ?: JSONObject.NULL).put("timestamp", it.timestamp)
                )
            }
        sendJson(ex, JSONObject().put("deviceId", deviceId).put("period", period).put("points", points))
    }

    // ---- chat ----

    private fun chatGet(ex: HttpExchange, q: Map<String, String>) {
        val out = JSONArray()
        synchronized(lock) {
            val selected = if (q["full"] == "1") {
                val limit = q["limit"]?.toInt() ?: chatList.size
                chatList.takeLast(limit.coerceAtLeast(0))
            } else {
                val since = q["since"]?.toLong() ?: 0L
                // Older messages come too when their read receipts changed after "since".
                chatList.filter { m -> m.timestamp > since || m.reads.any { it.readAt > since } }
            }
            selected.forEach { out.put(messageJson(it)) }
        }
        sendJson(ex, JSONObject().put("messages", out))
    }

    /** Called with the lock held. */
    private fun messageJson(m: ChatMessage): JSONObject {
        val json = JSONObject()
            .put("id", m.id)
            .put("senderDeviceId", m.senderDeviceId)
            .put("senderName", m.senderName)
            .put("text", m.text)
            .put("timestamp", m.timestamp)
        if (m.quickType != null) json.put("quickType", m.quickType)
        if (m.lat != null) json.put("lat", m.lat)
        if (m.lon != null) json.put("lon", m.lon)
        val reads = JSONArray()
        m.reads.forEach { reads.put(JSONObject().put("userId", it.userId).put("name", it.name).put("readAt", it.readAt)) }
        json.put("reads", reads)
        val unread = JSONArray()
        knownDevices.filter { id -> id != m.senderDeviceId && m.reads.none { it.userId == id } }
            .forEach { unread.put(JSONObject().put("userId", it).put("name", names[it] ?: it)) }
        json.put("unreadMembers", unread)
        return json
    }

    private fun chatPost(ex: HttpExchange) {
        val body = readJson(ex)
        val sender = body.getString("senderDeviceId").takeIf { it.isNotBlank() } ?: throw BadRequest("senderDeviceId blank")
        val text = body.getString("text")
        val senderName = body.optString("senderName").takeIf { it.isNotBlank() }
        val message = synchronized(lock) {
            seen(sender, senderName)
            lastChatTimestamp = maxOf(System.currentTimeMillis(), lastChatTimestamp + 1)
            ChatMessage(
                id = "m${chatList.size + 1}",
                senderDeviceId = sender,
                senderName = names[sender] ?: sender,
                text = text,
                quickType = if (body.has("quickType")) body.getString("quickType") else null,
                lat = if (body.has("lat")) body.getDouble("lat") else null,
                lon = if (body.has("lon")) body.getDouble("lon") else null,
                timestamp = lastChatTimestamp,
                reads = emptyList(),
            ).also { chatList.add(it) }
        }
        sendJson(ex, JSONObject().put("ok", true).put("id", message.id).put("timestamp", message.timestamp))
    }

    private fun chatRead(ex: HttpExchange) {
        val body = readJson(ex)
        val reader = body.getString("readerDeviceId").takeIf { it.isNotBlank() } ?: throw BadRequest("readerDeviceId blank")
        val readerName = body.optString("readerDisplayName").takeIf { it.isNotBlank() }
        val ids = body.optJSONArray("messageIds")?.let { arr -> (0 until arr.length()).map { arr.getString(it) }.toSet() }
        val upTo = if (body.has("upToTimestamp")) body.getLong("upToTimestamp") else null
        if (ids == null && upTo == null) throw BadRequest("messageIds or upToTimestamp needed")
        val now = System.currentTimeMillis()
        synchronized(lock) {
            seen(reader, readerName)
            val name = names[reader] ?: reader
            for (i in chatList.indices) {
                val m = chatList[i]
                val matches = (ids != null && m.id in ids) || (upTo != null && m.timestamp <= upTo)
                if (matches && m.senderDeviceId != reader && m.reads.none { it.userId == reader }) {
                    chatList[i] = m.copy(reads = m.reads + ChatRead(reader, name, now))
                }
            }
        }
        sendJson(ex, JSONObject().put("ok", true))
    }

    // ---- push token, safety events, media ----

    private fun pushToken(ex: HttpExchange) {
        val body = readJson(ex)
        val deviceId = body.getString("deviceId").takeIf { it.isNotBlank() } ?: throw BadRequest("deviceId blank")
        val token = body.getString("fcmToken")
        synchronized(lock) {
            seen(deviceId, null)
            tokenMap[deviceId] = token
        }
        sendJson(ex, JSONObject().put("ok", true))
    }

    private fun safetyEvent(ex: HttpExchange) {
        val event = readJson(ex)
        val deviceId = event.getString("deviceId")
        // The app URL-encodes type and detail inside the JSON strings.
        for (key in listOf("type", "detail")) {
            if (event.has(key)) event.put(key, URLDecoder.decode(event.getString(key), Charsets.UTF_8))
        }
        synchronized(lock) {
            seen(deviceId, event.optString("deviceName"))
            eventList.add(event)
        }
        sendJson(ex, JSONObject().put("ok", true))
    }

    private fun sosMedia(ex: HttpExchange) {
        val contentType = ex.requestHeaders.getFirst("Content-Type") ?: throw BadRequest("no Content-Type")
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
            ?: throw BadRequest("no multipart boundary")
        val body = ex.requestBody.readBytes()
        val fields = LinkedHashMap<String, String>()
        var file: MediaUpload? = null
        for (part in multipartParts(body, boundary)) {
            val headers = part.first
            val disposition = headers["content-disposition"] ?: throw BadRequest("part without Content-Disposition")
            val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                ?: throw BadRequest("part without name")
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            if (fileName != null) {
                file = MediaUpload(emptyMap(), fileName, headers["content-type"] ?: "application/octet-stream", part.second)
            } else {
                fields[name] = String(part.second, Charsets.UTF_8)
            }
        }
        val upload = file?.copy(fields = fields) ?: throw BadRequest("no file part")
        synchronized(lock) {
            fields["deviceId"]?.takeIf { it.isNotBlank() }?.let { seen(it, fields["deviceName"]) }
            mediaList.add(upload)
        }
        sendJson(ex, JSONObject().put("ok", true))
    }

    /** Splits a multipart body into (lower-cased headers, content) pairs. */
    private fun multipartParts(body: ByteArray, boundary: String): List<Pair<Map<String, String>, ByteArray>> {
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val nextDelimiter = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        val headerEnd = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        var pos = indexOf(body, delimiter, 0)
        if (pos < 0) throw BadRequest("boundary not found in body")
        pos += delimiter.size
        val parts = ArrayList<Pair<Map<String, String>, ByteArray>>()
        while (true) {
            if (pos + 2 > body.size) throw BadRequest("multipart body cut short")
            if (body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte()) break
            val headersStart = pos + 2 // skip CRLF after the delimiter
            val headersEnd = indexOf(body, headerEnd, headersStart)
            if (headersEnd < 0) throw BadRequest("part headers not terminated")
            val headers = String(body, headersStart, headersEnd - headersStart, Charsets.UTF_8)
                .split("\r\n")
                .filter { ':' in it }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val contentStart = headersEnd + headerEnd.size
            val contentEnd = indexOf(body, nextDelimiter, contentStart)
            if (contentEnd < 0) throw BadRequest("closing boundary missing")
            parts.add(headers to body.copyOfRange(contentStart, contentEnd))
            pos = contentEnd + nextDelimiter.size
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) {
                if (data[i + j] != pattern[j]) continue@outer
            }
            return i
        }
        return -1
    }

    // ---- routes ----

    private fun directions(ex: HttpExchange) {
        val body = readJson(ex)
        val fromLat = body.getDouble("fromLat")
        val fromLon = body.getDouble("fromLon")
        val toLat = body.getDouble("toLat")
        val toLon = body.getDouble("toLon")
        // No road network here: the route is the straight line, sampled at 11 points.
        val polyline = JSONArray()
        val steps = 10
        for (i in 0..steps) {
            val t = i.toDouble() / steps
            polyline.put(
                JSONObject().put("lat", fromLat + (toLat - fromLat) * t).put("lon", fromLon + (toLon - fromLon) * t)
            )
        }
        val distanceM = haversineM(fromLat, fromLon, toLat, toLon)
        val durationSec = (distanceM / (ROUTE_SPEED_KMH / 3.6)).roundToLong()
        val route = JSONObject().put("polyline", polyline).put("distanceM", distanceM).put("durationSec", durationSec)
        sendJson(ex, JSONObject().put("route", route))
    }

    private fun activeRoutePost(ex: HttpExchange) {
        val body = readJson(ex)
        val deviceId = body.getString("deviceId").takeIf { it.isNotBlank() } ?: throw BadRequest("deviceId blank")
        synchronized(lock) {
            seen(deviceId, body.optString("deviceName"))
            activeRouteMap[deviceId] = body
            routePostList.add(body)
        }
        sendJson(ex, JSONObject().put("ok", true))
    }

    private fun activeRouteDelete(ex: HttpExchange, q: Map<String, String>) {
        val deviceId = q["deviceId"]?.takeIf { it.isNotBlank() } ?: throw BadRequest("deviceId missing")
        synchronized(lock) {
            seen(deviceId, null)
            activeRouteMap.remove(deviceId)
        }
        sendJson(ex, JSONObject().put("ok", true))
    }

    private fun favorites(ex: HttpExchange) {
        val distinct = LinkedHashSet<Triple<String, Double, Double>>()
        for (route in routePosts) {
            if (!route.has("destLat") || !route.has("destLon")) continue
            distinct.add(Triple(route.optString("destLabel"), route.getDouble("destLat"), route.getDouble("destLon")))
        }
        val out = JSONArray()
        distinct.forEachIndexed { i, (label, lat, lon) ->
            out.put(JSONObject().put("id", "fav${i + 1}").put("label", label).put("lat", lat).put("lon", lon))
        }
        sendJson(ex, JSONObject().put("favorites", out))
    }

    // ---- tracking config ----

    private fun configGet(ex: HttpExchange, q: Map<String, String>) {
        val id = q["uniqueId"] ?: throw BadRequest("uniqueId missing")
        val config = synchronized(lock) { configMap[id] } ?: TrackingConfig(false, null, null, DEFAULT_HOME_RADIUS_M)
        sendJson(
            ex,
            JSONObject()
                .put("homeConfigured", config.homeConfigured)
                .put("homeLat", config.homeLat ?: JSONObject.NULL)
                .put("homeLon", config.homeLon ?: JSONObject.NULL)
                .put("homeRadiusM", config.homeRadiusM)
        )
    }

    private fun configPost(ex: HttpExchange, q: Map<String, String>) {
        val id = q["uniqueId"]?.takeIf { it.isNotBlank() } ?: throw BadRequest("uniqueId missing")
        val body = readJson(ex)
        val lat = if (body.isNull("homeLat")) null else body.getDouble("homeLat")
        val lon = if (body.isNull("homeLon")) null else body.getDouble("homeLon")
        val config = TrackingConfig(
            body.optBoolean("homeConfigured", lat != null && lon != null),
            lat,
            lon,
            body.optDouble("homeRadiusM", DEFAULT_HOME_RADIUS_M),
        )
        synchronized(lock) { configMap[id] = config }
        sendJson(ex, JSONObject().put("ok", true))
    }

    // ---- weather ----

    private fun forecast(ex: HttpExchange, q: Map<String, String>) {
        q["latitude"]?.toDouble() ?: throw BadRequest("latitude missing")
        q["longitude"]?.toDouble() ?: throw BadRequest("longitude missing")
        val current = JSONObject().put("weather_code", weatherCode).put("wind_speed_10m", windSpeed)
        sendJson(ex, JSONObject().put("current", current))
    }

    // ---- helpers ----

    /** Notes a device id and, when given, its newest name. Called with the lock held. */
    private fun seen(deviceId: String, name: String?) {
        if (deviceId.isBlank()) return
        knownDevices.add(deviceId)
        if (!name.isNullOrBlank()) names[deviceId] = name
    }

    private fun readJson(ex: HttpExchange): JSONObject =
        JSONObject(String(ex.requestBody.readBytes(), Charsets.UTF_8))

    private fun sendJson(ex: HttpExchange, json: JSONObject) =
        send(ex, 200, json.toString(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, code: Int, text: String, contentType: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", contentType)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
                URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
    }

    private fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return EARTH_RADIUS_M * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    companion object {
        private const val EARTH_RADIUS_M = 6371000.0
        private const val ROUTE_SPEED_KMH = 40.0
        private const val DEFAULT_HOME_RADIUS_M = 80.0

        fun start(port: Int = 0): FamilyServerStub {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val executor = Executors.newFixedThreadPool(8)
            server.executor = executor
            val stub = FamilyServerStub(server, executor)
            server.createContext("/") { stub.handle(it) }
            server.start()
            return stub
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = start(args.firstOrNull()?.toInt() ?: 8099)
            println(stub.url)
        }

        private val HISTORY_HTML = """
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>History</title>
<style>
body { font-family: sans-serif; margin: 8px; }
table { border-collapse: collapse; width: 100%; }
th, td { border-bottom: 1px solid #ccc; padding: 4px; text-align: left; }
</style>
</head>
<body>
<h3 id="name"></h3>
<div>
<button onclick="choosePeriod('24h')">24h</button>
<button onclick="choosePeriod('7d')">7 days</button>
</div>
<p id="status"></p>
<table>
<thead><tr><th>Time</th><th>Lat</th><th>Lon</th><th>Speed</th></tr></thead>
<tbody id="rows"></tbody>
</table>
<script>
function setStatus(msg) { document.getElementById('status').textContent = msg; }
function clearRows() { document.getElementById('rows').innerHTML = ''; }

function initHistoryDirect(id, name) {
    document.getElementById('name').textContent = name || id;
    setStatus('Loading...');
}

function showEmpty(msg) {
    clearRows();
    setStatus(msg);
}

function choosePeriod(period) {
    setStatus('Loading...');
    AndroidHistory.onPeriodChanged(period);
}

function renderHistoryDataB64(id, name, b64) {
    document.getElementById('name').textContent = name || id;
    var data;
    try {
        var bin = atob(b64);
        var bytes = new Uint8Array(bin.length);
        for (var i = 0; i < bin.length; i++) bytes[i] = bin.charCodeAt(i);
        data = JSON.parse(new TextDecoder('utf-8').decode(bytes));
    } catch (e) {
        showEmpty('Unreadable history data');
        return;
    }
    var points = data.points || [];
    clearRows();
    if (points.length === 0) {
        setStatus('No positions in this period');
        return;
    }
    setStatus(points.length + ' positions');
    var rows = document.getElementById('rows');
    points.forEach(function (p) {
        var tr = document.createElement('tr');
        [new Date(p.timestamp).toLocaleString(), p.lat, p.lon, p.speed].forEach(function (v) {
            var td = document.createElement('td');
            td.textContent = v;
            tr.appendChild(td);
        });
        rows.appendChild(tr);
    });
}
</script>
</body>
</html>
"""
    }
}
