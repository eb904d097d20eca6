/*
 * Collects diagnostic log lines for one Xray outbound session at a time, masks secrets in them,
 * and turns them into JSON reports that guess where a transport failed. A caller gets a capture id
 * from begin and passes the config through prepareConfig, which hands it to
 * NativeXrayLogCapture.prepare and gathers secret values from the original JSON. record drops
 * every line until activate is called, so activation controls when lines start to count. window,
 * windowEvents and snapshot read a live capture; finish removes it, calls the native finish and
 * returns the final report. All state sits in the captures map and is read or changed only under
 * this object's monitor.
 */
package com.alrerio.vpn

import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object XrayTransportDiagnostics {
    /**
     * Per-capture cap on stored lines; once reached, the oldest lines are evicted and the capture
     * is marked truncated.
     */
    private const val MAX_LINES = 2_000
    /**
     * Keyed by the random UUID from begin; only finish removes entries, so a capture that is never
     * finished stays in memory.
     */
    private val captures = mutableMapOf<String, Capture>()
    private val uuidPattern = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    /**
     * Hex runs of 40 or more characters, or token-like runs of 48 or more, are treated as secrets;
     * a dashed UUID is too short and falls to uuidPattern instead.
     */
    private val longSecretPattern = Regex("(?i)\\b(?:[a-f0-9]{40,}|[A-Za-z0-9_-]{48,})\\b")
    /**
     * Group 1 keeps the key name so redact can write it back, e.g. "token: abc123" becomes
     * "token=<redacted>".
     */
    private val keyedSecretPattern = Regex("(?i)(authorization|token|password|passwd|secret|api[_-]?key)\\s*[:=]\\s*([^\\s,;]+)")
    private val urlQueryPattern = Regex("(https?://[^\\s\\\"'?]+)\\?[^\\s\\\"']+")
    private val urlUserInfoPattern = Regex("(https?://)[^/\\s:@]+(?::[^@\\s/]*)?@")
    /**
     * The lookarounds reject addresses embedded in longer dotted numbers, e.g. nothing in
     * "1.2.3.4.5" matches; each octet is limited to 0–255.
     */
    private val ipv4Pattern = Regex("(?<![0-9.])(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}(?![0-9.])")
    /**
     * Only bracketed IPv6 is recognised; group 1 drops the brackets.
     */
    private val ipv6Pattern = Regex("\\[([0-9a-fA-F:]{2,})]")
    /**
     * Group 1 is a hostname or dotted IPv4 and group 2 the port; endpointVisibility joins them as
     * "host:port".
     */
    private val remoteAddressPattern = Regex("(?i)(?:remote|dial(?:ing)?|connect(?:ed|ing)?(?: to)?)\\s*[:=]?\\s*((?:[A-Za-z0-9-]+\\.)+[A-Za-z]{2,}|(?:\\d{1,3}\\.){3}\\d{1,3}):([0-9]{1,5})")
    private val alpnPattern = Regex("(?i)alpn(?: negotiated)?\\s*[:=]?\\s*(h2|http/1\\.1|h3)")
    private val sniPattern = Regex("(?i)(?:sni|server_?name)\\s*[:=]\\s*([A-Za-z0-9.-]+)")
    /**
     * Group 1 is a three-digit code after "status"/"status code" or an HTTP version, e.g. "HTTP/2
     * 403" gives 403.
     */
    private val statusPattern = Regex("(?i)(?:status(?: code)?\\s*[:=]?\\s*|HTTP/(?:1\\.[01]|2|3)\\s+)([1-5][0-9]{2})")
    private val methodPattern = Regex("(?i)\\b(GET|HEAD|POST|PUT|PATCH|DELETE|OPTIONS)\\b")

    @Synchronized
    fun begin(
        outboundTag: String?,
        endpointHost: String?,
        endpointPort: Int?,
        configuredSni: String?,
    ): String {
        val id = UUID.randomUUID().toString()
        // New captures start inactive, so record ignores them until activate.
        captures[id] = Capture(id, Instant.now().toString(), outboundTag, endpointHost, endpointPort, configuredSni)
        return id
    }

    @Synchronized
    fun activate(captureId: String?) {
        captureId ?: return
        captures[captureId]?.active = true
    }

    @Synchronized
    fun record(captureId: String?, source: String, message: String?) {
        captureId ?: return
        val capture = captures[captureId] ?: return
        // Unknown ids, inactive captures and blank messages are silently ignored.
        if (!capture.active || message.isNullOrBlank()) return
        message.lines().forEach { raw ->
            if (raw.isBlank()) return@forEach
            // The sequence advances before eviction, so numbers keep rising and stay unique even
            // after old lines are dropped.
            capture.nextSequence += 1
            // A loop rather than a single removal keeps the size below MAX_LINES before the add,
            // so the deque never exceeds the cap.
            while (capture.lines.size >= MAX_LINES) {
                capture.lines.removeFirst()
                capture.truncated = true
            }
            var line = raw
            // Longest secrets go first so one that contains a shorter one is masked whole, e.g.
            // "abcd1234" before "abcd"; redact then applies the pattern rules.
            capture.secrets.sortedByDescending { it.length }.forEach { secret ->
                line = line.replace(secret, "<secret>")
            }
            // The timestamp is when the line was recorded here, not one parsed from the log text;
            // window and windowEvents filter on it.
            capture.lines.addLast(CapturedLine(capture.nextSequence, Instant.now().toString(), source, redact(line)))
        }
    }

    fun recordThrowable(captureId: String?, source: String, error: Throwable) {
        // Walks the cause chain into one message such as "IOException: x; caused by
        // SocketException: y"; distinct drops repeated identical entries, and record takes the
        // lock.
        val chain = generateSequence(error) { it.cause }
            .map { "${it.javaClass.simpleName}: ${it.message ?: "no message"}" }
            .distinct()
            .joinToString("; caused by ")
        record(captureId, source, chain)
    }

    @Synchronized
    fun mark(captureId: String?): Long =
        // Epoch-millisecond mark for window(), set 500 ms back.
        System.currentTimeMillis() - 500

    /**
     * A null id returns the config unchanged; the native prepare runs outside the lock, and only
     * the bookkeeping on the capture is synchronized.
     */
    fun prepareConfig(captureId: String?, cacheDir: File, config: String): String {
        captureId ?: return config
        val prepared = NativeXrayLogCapture.prepare(captureId, cacheDir, config)
        synchronized(this) {
            val capture = captures[captureId]
            if (capture != null) {
                // The log level is read from the prepared config: no "log" object leaves it null,
                // reported as "unknown", while a "log" object without "loglevel" gives an empty
                // string.
                val overriddenLog = JSONObject(prepared).optJSONObject("log")
                capture.effectiveLoglevel = overriddenLog?.optString("loglevel")
                // Secrets come from the original config, not the prepared one.
                collectSecrets(capture, JSONObject(config))
            }
        }
        return prepared
    }

    /**
     * Recursively walks objects and arrays, adding string values under sensitive-looking keys;
     * values shorter than 4 characters are skipped so short common substrings are not masked
     * throughout every line.
     */
    private fun collectSecrets(capture: Capture, value: Any?) {
        when (value) {
            is JSONObject -> value.keys().forEach { key ->
                val child = value.opt(key)
                // "^id$" matches only a key named exactly "id" (any case), while the other words
                // match anywhere in the key, e.g. "privateKey" counts and "userId" does not.
                if (Regex("(?i)(^id$|uuid|password|privatekey|token|secret|cookie|authorization|shortid|session)").containsMatchIn(key) && child is String && child.length >= 4) capture.secrets.add(child)
                if (Regex("(?i)(shortid|secret|password|token)").containsMatchIn(key) && child is JSONArray) {
                    // optString turns non-string array elements into text, so a numeric element
                    // like 12345 is added as "12345".
                    for (i in 0 until child.length()) child.optString(i).takeIf { it.length >= 4 }?.let(capture.secrets::add)
                }
                collectSecrets(capture, child)
            }
            is JSONArray -> for (i in 0 until value.length()) collectSecrets(capture, value.opt(i))
        }
    }

    /**
     * Returns the messages of lines stamped at or after sinceMs; an unknown or null id yields an
     * empty array.
     */
    @Synchronized
    fun window(captureId: String?, sinceMs: Long): JSONArray =
        JSONArray().also { array ->
            captures[captureId]?.lines.orEmpty().filter { Instant.parse(it.timestampUtc).toEpochMilli() >= sinceMs }.forEach { array.put(it.message) }
        }

    /**
     * Same filter as window, but each entry keeps its timestamp and source alongside the message.
     */
    @Synchronized
    fun windowEvents(captureId: String?, sinceMs: Long): JSONArray =
        JSONArray().also { events ->
            captures[captureId]?.lines.orEmpty().filter { Instant.parse(it.timestampUtc).toEpochMilli() >= sinceMs }.forEach { line ->
                events.put(JSONObject().put("timestamp", line.timestampUtc).put("source", line.source).put("message", line.message))
            }
        }

    @Synchronized
    fun snapshot(captureId: String?): JSONObject {
        captureId ?: return unavailable("capture_not_found")
        val capture = captures[captureId] ?: return unavailable("capture_not_found")
        // A null finish time keeps the capture open and makes the report show
        // loglevel_restore_status "pending".
        return buildReport(capture, null)
    }

    fun finish(captureId: String?): JSONObject {
        // The native finish runs before the lock is taken and even when the id is not in the map.
        val cleanup = captureId?.let { NativeXrayLogCapture.finish(it) } ?: JSONObject()
        return synchronized(this) {
            // Removing the capture means a second finish for the same id returns the
            // "capture_not_found" report.
            val capture = captureId?.let(captures::remove) ?: return@synchronized unavailable("capture_not_found")
            capture.active = false
            capture.cleanup = cleanup
            buildReport(capture, Instant.now().toString())
        }
    }

    /**
     * Callers hold the lock; the deque is copied to a list first so every section of the report is
     * built from the same lines.
     */
    private fun buildReport(capture: Capture, finishedAtUtc: String?): JSONObject {
        val lines = capture.lines.toList()
        val errors = JSONArray()
        lines.forEach { line ->
            val evidence = classifyError(line.message) ?: return@forEach
            errors.put(JSONObject()
                .put("timestamp", line.timestampUtc)
                .put("category", evidence.category)
                .put("stage", evidence.stage)
                .put("message", line.message.take(1_500))
                .put("source", line.source))
        }
        val failureStage = selectFailureStage(errors)
        val events = JSONArray()
        lines.forEach { line ->
            events.put(JSONObject()
                .put("timestamp", line.timestampUtc)
                .put("source", line.source)
                .put("message", line.message))
        }
        val lineArray = JSONArray()
        lines.forEach { lineArray.put(it.message) }
        return JSONObject()
            .put("enabled", true)
            .put("capture_started_at_utc", capture.startedAtUtc)
            .put("capture_finished_at_utc", finishedAtUtc ?: JSONObject.NULL)
            .put("outbound_tag", capture.outboundTag ?: JSONObject.NULL)
            .put("endpoint", JSONObject().put("host", capture.endpointHost ?: JSONObject.NULL).put("port", capture.endpointPort ?: JSONObject.NULL))
            .put("temporary_loglevel", "debug")
            .put("requested_loglevel", "debug")
            .put("effective_loglevel", capture.effectiveLoglevel ?: "unknown")
            .put("effective_loglevel_verified", capture.effectiveLoglevel == "debug")
            .put("native_core_logs_available", lines.any { it.source == "xray_error_file" || it.source == "xray_access_file" })
            .put("capture_sources_available", JSONArray(listOf("xray_callback", "xray_error_file", "xray_access_file", "measure_delay")))
            .put("capture_sources_used", JSONArray(lines.map { it.source }.distinct()))
            .put("cleanup", capture.cleanup)
            .put("timestamp_basis", "app_observed_native_line; polling_interval_ms=100")
            .put("limitations", JSONArray(listOf(
                "CoreCallbackHandler exposes lifecycle and status, not a dedicated transport log listener.",
                "Logcat and global stderr are not captured; app-private native file sinks are used.",
                "Socket packet correlation without root is not implemented; absent native fields remain unknown.",
            )))
            .put("events", events)
            .put("loglevel_restore_status", if (finishedAtUtc == null) "pending" else "not_required_config_override_only")
            .put("lines", lineArray)
            .put("errors", errors)
            .put("failure_stage", failureStage ?: JSONObject.NULL)
            .put("endpoint_connection", endpointVisibility(capture, lines.filter { it.source == "xray_error_file" }))
            .put("truncated", capture.truncated)
    }

    /**
     * Fills the same keys as a real report with empty or null values, plus the reason, so
     * consumers can read both shapes.
     */
    private fun unavailable(reason: String): JSONObject =
        JSONObject()
            .put("enabled", false)
            .put("capture_started_at_utc", JSONObject.NULL)
            .put("capture_finished_at_utc", JSONObject.NULL)
            .put("outbound_tag", JSONObject.NULL)
            .put("endpoint", JSONObject().put("host", JSONObject.NULL).put("port", JSONObject.NULL))
            .put("temporary_loglevel", JSONObject.NULL)
            .put("loglevel_restore_status", "not_started")
            .put("lines", JSONArray())
            .put("errors", JSONArray())
            .put("failure_stage", JSONObject.NULL)
            .put("endpoint_connection", JSONObject())
            .put("truncated", false)
            .put("reason", reason)

    /**
     * An HTTP status of 400 or more wins before anything else, e.g. "HTTP/1.1 502" is http;
     * otherwise a failure marker is required and the first matching branch picks the stage, e.g.
     * "tls handshake timeout" gives tls_handshake.
     */
    private fun classifyError(message: String): ErrorEvidence? {
        val lower = message.lowercase(Locale.US)
        val status = statusPattern.find(message)?.groupValues?.get(1)?.toIntOrNull()
        if (status != null && status >= 400) return ErrorEvidence("http", "http_transport")
        val failureMarkers = listOf("fail", "error", "timeout", "timed out", "refused", "rejected", "closed", "reset", "eof", "broken pipe", "read/write on closed pipe", "unreachable")
        if (failureMarkers.none { lower.contains(it) }) return null
        return when {
            // DNS is tested first so a line mentioning both dns and dial with a timeout is filed
            // as dns rather than tcp.
            lower.contains("dns") || (lower.contains("resolve") && (lower.contains("fail") || lower.contains("error"))) ->
                ErrorEvidence("dns", "dns")
            (lower.contains("dial") || lower.contains("tcp") || lower.contains("connect")) && (lower.contains("timeout") || lower.contains("refused") || lower.contains("unreachable") || lower.contains("fail")) ->
                ErrorEvidence("tcp", "tcp_connect")
            // "read tcp: connection reset by peer" skips the tcp branch, which needs
            // timeout/refused/unreachable/fail, and reaches remote_close below.
            lower.contains("tls") || lower.contains("x509") || lower.contains("certificate") || lower.contains("alpn") ->
                ErrorEvidence("tls", "tls_handshake")
            (lower.contains("status") && statusPattern.containsMatchIn(message)) || (lower.contains("http") && lower.contains("reject")) ->
                ErrorEvidence("http", "http_transport")
            lower.contains("reset by peer") || lower.contains("remote close") || lower.contains("remote reset") ->
                ErrorEvidence("unknown", "remote_close")
            lower.contains("closed pipe") || lower.contains("eof") ->
                ErrorEvidence("unknown", "transport_unknown")
            lower.contains("context canceled") || lower.contains("context cancelled") || lower.contains("local close") ->
                ErrorEvidence("unknown", "local_close")
            lower.contains("xhttp") || lower.contains("split http") || lower.contains("splithttp") ->
                ErrorEvidence("xhttp", "xhttp_session")
            lower.contains("vless") ->
                ErrorEvidence("unknown", "vless_handshake")
            lower.contains("xmux") || lower.contains("mux") ->
                ErrorEvidence("mux", "xmux")
            else -> ErrorEvidence("unknown", "unknown")
        }
    }

    /**
     * Picks the highest-priority stage; stages not in the map score 0, and ties keep the earliest
     * error, e.g. [tcp_connect, remote_close] gives remote_close.
     */
    private fun selectFailureStage(errors: JSONArray): String? {
        val priority = mapOf(
            "remote_close" to 70, "vless_handshake" to 60, "xhttp_session" to 50, "xmux" to 50,
            "http_transport" to 40, "tls_handshake" to 30, "tcp_connect" to 20, "dns" to 10,
            "unknown" to 0, "transport_unknown" to 1, "local_close" to 5,
        )
        // Null is returned when there are no errors or the winning stage is "unknown", which only
        // happens when every stage scores 0.
        return (0 until errors.length())
            .mapNotNull { errors.optJSONObject(it)?.optString("stage")?.takeIf(String::isNotBlank) }
            .maxByOrNull { priority[it] ?: 0 }
            ?.takeIf { it != "unknown" }
    }

    private fun endpointVisibility(capture: Capture, nativeLines: List<CapturedLine>): JSONObject {
        // Only lines containing the configured host verbatim (case-sensitive) are used; a null
        // host leaves every field below empty or null.
        val endpointLines = capture.endpointHost?.let { host -> nativeLines.filter { host in it.message } }.orEmpty()
        val text = endpointLines.joinToString("\n") { it.message }
        val lower = text.lowercase(Locale.US)
        val lowerHost = capture.endpointHost?.lowercase(Locale.US)
        val resolvedLines = endpointLines.filter { line ->
            val candidate = line.message.lowercase(Locale.US)
            candidate.contains("resolv") && lowerHost != null && candidate.contains(lowerHost)
        }
        // Pulls IPv4 and bracketed IPv6 addresses from lines mentioning resolution of the host,
        // without duplicates.
        val resolvedIps = resolvedLines
            .flatMap { ipv4Pattern.findAll(it.message).map(MatchResult::value) + ipv6Pattern.findAll(it.message).map { ip -> ip.groupValues[1] } }
            .distinct()
        val remoteAddress = endpointLines.firstNotNullOfOrNull { line ->
            remoteAddressPattern.find(line.message)?.let { match -> "${match.groupValues[1]}:${match.groupValues[2]}" }
        }
        return JSONObject()
            .put("resolved_endpoint_ips", JSONArray(resolvedIps))
            .put("tcp_dial_attempted", when {
                // This field is true or null, never false.
                lower.contains("dial") || lower.contains("tcp connect") -> true
                else -> JSONObject.NULL
            })
            .put("tcp_connected", when {
                // Success is tested before failure, so text holding both reports true; "." does
                // not cross newlines, so both words must share one line.
                text.contains(Regex("(?i)(tcp|dial).*(connected|succeeded)")) -> true
                text.contains(Regex("(?i)(tcp|dial|connect).*(failed|timeout|refused|unreachable)")) -> false
                else -> JSONObject.NULL
            })
            .put("remote_address", remoteAddress ?: JSONObject.NULL)
            .put("configured_tls_sni", capture.configuredSni ?: JSONObject.NULL)
            .put("observed_tls_sni", endpointLines.firstNotNullOfOrNull { line -> sniPattern.find(line.message)?.groupValues?.get(1) } ?: JSONObject.NULL)
            .put("tls_handshake_completed", when {
                text.contains(Regex("(?i)(tls|handshake).*(complete|succeeded|negotiated)")) -> true
                text.contains(Regex("(?i)(tls|handshake|x509|certificate).*(failed|error|mismatch|unknown authority)")) -> false
                else -> JSONObject.NULL
            })
            .put("negotiated_alpn", endpointLines.firstNotNullOfOrNull { line -> alpnPattern.find(line.message)?.groupValues?.get(1) } ?: JSONObject.NULL)
            .put("http_protocol", when {
                // Checked from newest to oldest version, so a line mentioning both HTTP/3 and
                // HTTP/2 reports HTTP/3.
                lower.contains("http/3") -> "HTTP/3"
                lower.contains("http/2") -> "HTTP/2"
                lower.contains("http/1.1") -> "HTTP/1.1"
                else -> JSONObject.NULL
            })
            .put("http_request_sent", if (endpointLines.any { line ->
                    val candidate = line.message.lowercase(Locale.US)
                    // A method word alone is not enough; the line must also mention send or
                    // request to count as a sent request.
                    methodPattern.containsMatchIn(line.message) && (candidate.contains("send") || candidate.contains("request"))
                }) true else JSONObject.NULL)
            .put("http_request_method", endpointLines.firstNotNullOfOrNull { line ->
                val candidate = line.message.lowercase(Locale.US)
                // Same rule as http_request_sent, so the method is taken from the first line that
                // qualified there.
                if (methodPattern.containsMatchIn(line.message) && (candidate.contains("send") || candidate.contains("request")))
                    methodPattern.find(line.message)?.value?.uppercase(Locale.US)
                else null
            } ?: JSONObject.NULL)
            .put("http_status_received", endpointLines.firstNotNullOfOrNull { line -> statusPattern.find(line.message)?.groupValues?.get(1)?.toIntOrNull() } ?: JSONObject.NULL)
            .put("closed_by", when {
                // Remote closes take precedence over local ones when both appear in the endpoint
                // lines.
                lower.contains("reset by peer") || lower.contains("remote close") || lower.contains("remote reset") -> "remote"
                lower.contains("local close") || lower.contains("context canceled") || lower.contains("context cancelled") -> "local"
                lower.contains("closed pipe") || lower.contains("connection closed") -> "unknown"
                else -> JSONObject.NULL
            })
    }

    /**
     * Order matters: "authorization: Bearer x" first becomes "authorization=<redacted> x" via
     * keyedSecretPattern, and the header rule then masks the rest of the line as "authorization:
     * <redacted>".
     */
    private fun redact(value: String): String {
        var result = urlUserInfoPattern.replace(value) { "${it.groupValues[1]}<credentials>@" }
        result = urlQueryPattern.replace(result) { "${it.groupValues[1]}?<redacted>" }
        result = keyedSecretPattern.replace(result) { "${it.groupValues[1]}=<redacted>" }
        result = uuidPattern.replace(result, "<uuid>")
        result = result.replace(Regex("(?i)(authorization|proxy-authorization|cookie|set-cookie)\\s*[:=][^\\r\\n]*")) { "${it.groupValues[1]}: <redacted>" }
        result = result.replace(Regex("(?i)(session[_-]?(?:id|key)?|shortid|privatekey)\\s*[:=]\\s*[^\\s,;]+")) { "${it.groupValues[1]}=<redacted>" }
        result = longSecretPattern.replace(result, "<secret>")
        return result
    }

    /**
     * The mutable fields are changed only under the object's lock; secrets is an insertion-ordered
     * set.
     */
    private data class Capture(
        val id: String,
        val startedAtUtc: String,
        val outboundTag: String?,
        val endpointHost: String?,
        val endpointPort: Int?,
        val configuredSni: String?,
        var active: Boolean = false,
        var effectiveLoglevel: String? = null,
        var cleanup: JSONObject = JSONObject(),
        val secrets: MutableSet<String> = linkedSetOf(),
        var nextSequence: Long = 0,
        var truncated: Boolean = false,
        val lines: ArrayDeque<CapturedLine> = ArrayDeque(),
    )

    /**
     * timestampUtc holds an Instant's ISO-8601 text, which window and windowEvents parse back to
     * epoch milliseconds.
     */
    private data class CapturedLine(
        val sequence: Long,
        val timestampUtc: String,
        val source: String,
        val message: String,
    )

    /**
     * category is the broad failure kind and stage the finer step that selectFailureStage ranks.
     */
    private data class ErrorEvidence(val category: String, val stage: String)
}
