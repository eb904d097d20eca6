/*
 * Turns raw proxy log lines into structured failure events. `parse` walks a JSON array of lines,
 * and `parseLine` classifies each line by keyword into an event and an error category. Each event
 * also gets a timestamp, an outbound tag and a redacted message. Lines that match no keyword are
 * dropped, so the output can be shorter than the input.
 */
package com.alrerio.vpn

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object XrayEventParser {
    /**
     * Parses the millisecond-precision prefix that `parseTimestamp` extracts; the pattern and the
     * regex there must stay in step.
     */
    private val ts = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val uuid = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    private val url = Regex("https?://\\S+")

    fun parse(lines: JSONArray): JSONArray {
        val out = JSONArray()
        // Non-string entries become text through `optString`, and only classified lines are
        // appended, in their input order.
        for (i in 0 until lines.length()) parseLine(lines.optString(i))?.let(out::put)
        return out
    }

    fun parseLine(line: String): JSONObject? {
        val lower = line.lowercase(Locale.US)
        // The first matching branch wins, so order matters: "tls handshake error: certificate"
        // gives TLS_HANDSHAKE_FAILURE, while a bare "certificate" line gives CERTIFICATE_FAILURE.
        // A "connection refused ... closed" line becomes CONNECTION_REFUSED, not
        // CONNECTION_CLOSED.
        val event = when {
            lower.contains("dns") && (lower.contains("fail") || lower.contains("error")) -> "DNS_FAILURE"
            lower.contains("connect") && lower.contains("timeout") -> "CONNECT_TIMEOUT"
            lower.contains("connection refused") || lower.contains("refused") -> "CONNECTION_REFUSED"
            lower.contains("connection reset") || lower.contains("reset by peer") -> "CONNECTION_RESET"
            lower.contains("tls") && (lower.contains("handshake") || lower.contains("certificate")) && (lower.contains("fail") || lower.contains("error")) -> "TLS_HANDSHAKE_FAILURE"
            lower.contains("reality") && (lower.contains("fail") || lower.contains("error") || lower.contains("mismatch")) -> "REALITY_HANDSHAKE_FAILURE"
            lower.contains("xhttp") && (lower.contains("fail") || lower.contains("error") || lower.contains("closed") || lower.contains("broken pipe")) -> "XHTTP_SESSION_FAILURE"
            lower.contains("grpc") && (lower.contains("fail") || lower.contains("error") || lower.contains("unavailable")) -> "GRPC_HANDSHAKE_FAILURE"
            lower.contains("hysteria") && (lower.contains("fail") || lower.contains("error")) -> "HYSTERIA_HANDSHAKE_FAILURE"
            lower.contains("certificate") -> "CERTIFICATE_FAILURE"
            (lower.contains("server name") || lower.contains("servername") || lower.contains("sni")) && lower.contains("mismatch") -> "SERVER_NAME_MISMATCH"
            lower.contains("auth") && (lower.contains("fail") || lower.contains("reject")) -> "AUTHENTICATION_FAILURE"
            lower.contains("closed") -> "CONNECTION_CLOSED"
            else -> return null
        }
        // CONNECTION_CLOSED has no branch of its own, so it lands in UNKNOWN.
        val category = when (event) {
            "DNS_FAILURE" -> "DNS"
            "CONNECT_TIMEOUT" -> "CONNECT_TIMEOUT"
            "CONNECTION_REFUSED" -> "CONNECTION_REFUSED"
            "CONNECTION_RESET" -> "CONNECTION_RESET"
            "TLS_HANDSHAKE_FAILURE", "CERTIFICATE_FAILURE" -> "TLS_HANDSHAKE"
            "REALITY_HANDSHAKE_FAILURE", "SERVER_NAME_MISMATCH" -> "REALITY_HANDSHAKE"
            "XHTTP_SESSION_FAILURE" -> "XHTTP_HANDSHAKE"
            "GRPC_HANDSHAKE_FAILURE" -> "GRPC_HANDSHAKE"
            "HYSTERIA_HANDSHAKE_FAILURE" -> "HYSTERIA_HANDSHAKE"
            "AUTHENTICATION_FAILURE" -> "AUTHENTICATION"
            else -> "UNKNOWN"
        }
        // The monotonic, service and duration fields are always JSON null here.
        return JSONObject()
            .put("timestamp_utc", parseTimestamp(line) ?: JSONObject.NULL)
            .put("monotonic_ms", JSONObject.NULL)
            .put("outbound_tag", extractOutboundTag(line) ?: JSONObject.NULL)
            .put("service", JSONObject.NULL)
            .put("event", event)
            .put("duration_ms", JSONObject.NULL)
            .put("error_category", category)
            .put("error_message", redact(line).take(500))
            .put("source", "xray_log")
            .put("observed", true)
    }

    private fun parseTimestamp(line: String): String? {
        // The timestamp is only read from the very start of the line; a timestamp anywhere else
        // yields null.
        val raw = Regex("^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3})").find(line)?.groupValues?.get(1) ?: return null
        // The log time is read as local time in the device's zone and emitted as an ISO-8601
        // instant. Any parse failure yields null.
        return runCatching { LocalDateTime.parse(raw, ts).atZone(ZoneId.systemDefault()).toInstant().toString() }.getOrNull()
    }

    /**
     * Returns only the first case-insensitive match, as written in the line.
     */
    private fun extractOutboundTag(line: String): String? = Regex("VPN_[A-Za-z0-9_+-]+", RegexOption.IGNORE_CASE).find(line)?.value

    /**
     * UUIDs are replaced before URLs, so a UUID inside a URL is still covered by the whole-URL
     * placeholder. A URL ends at the first whitespace.
     */
    private fun redact(value: String): String = value.replace(uuid, "<uuid>").replace(url, "<url>")
}
