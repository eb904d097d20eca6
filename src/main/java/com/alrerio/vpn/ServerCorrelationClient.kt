/*
 * Reports a diagnostics session to a correlation server over HttpURLConnection, and turns network
 * and parse failures into JSON results instead of exceptions. start and finish build JSON bodies
 * and send them through request. request merges the server's parsed reply with availability flags
 * and the HTTP status; if anything in it throws, it returns the fixed-shape record from
 * unavailable instead. finish makes two calls in order, posting the summary and then reading the
 * session back, and prefers the read-back when it succeeded. A blank base URL makes both entry
 * points return at once, without any network traffic.
 */
package com.alrerio.vpn

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

object ServerCorrelationClient {
    private const val USER_AGENT = "AlreRio/0.4 diagnostics"
    /**
     * Applied separately to connect and to read, so one request can wait about 10 s + 10 s = 20 s
     * before failing.
     */
    private const val TIMEOUT_MS = 10_000

    /**
     * Fills every correlation key with false or JSON null, so callers see the same key set whether
     * or not the server answered; the reason goes under error.
     */
    fun unavailable(reason: String = "server correlation endpoint unavailable"): JSONObject =
        JSONObject()
            .put("available", false)
            .put("session_id", JSONObject.NULL)
            .put("server_saw_control_request", false)
            .put("server_saw_vpn_connection", JSONObject.NULL)
            .put("server_saw_handshake", JSONObject.NULL)
            .put("server_received_uplink_bytes", JSONObject.NULL)
            .put("server_sent_downlink_bytes", JSONObject.NULL)
            .put("disconnect_reason", JSONObject.NULL)
            .put("server_first_seen_at_utc", JSONObject.NULL)
            .put("server_last_seen_at_utc", JSONObject.NULL)
            .put("clock_offset_ms", JSONObject.NULL)
            .put("error", reason)

    fun start(
        baseUrl: String,
        sessionId: String,
        context: Context,
        profile: ResearchProfile,
        networkType: String,
    ): JSONObject {
        if (baseUrl.isBlank()) return unavailable()
        val body = JSONObject()
            .put("session_id", sessionId)
            .put("client_time_utc", Instant.now().toString())
            .put("platform", "android")
            .put("app_version", runCatching {
                // getPackageInfo can throw for an unknown package, and versionName can be null;
                // both cases become JSON null, so app_version is always present.
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }.getOrNull() ?: JSONObject.NULL)
            .put("network_type", networkType)
            .put("profile_name", profile.displayName)
            .put("transport", profile.transport)
        return request(
            method = "POST",
            url = "${baseUrl.trimEnd('/')}/diagnostics/session/start",
            sessionId = sessionId,
            body = body,
        )
    }

    fun finish(
        baseUrl: String,
        sessionId: String,
        summary: JSONObject,
    ): JSONObject {
        if (baseUrl.isBlank()) return unavailable()
        // The summary is posted before the lookup, so the lookup reads the session after the
        // server has had the finish request.
        val finish = request(
            method = "POST",
            url = "${baseUrl.trimEnd('/')}/diagnostics/session/finish",
            sessionId = sessionId,
            body = JSONObject()
                .put("session_id", sessionId)
                .put("client_time_utc", Instant.now().toString())
                .put("summary", summary),
        )
        val lookup = request(
            method = "GET",
            url = "${baseUrl.trimEnd('/')}/diagnostics/session/$sessionId",
            sessionId = sessionId,
            body = null,
        )
        // A 2xx lookup wins; otherwise the finish reply is returned, which may itself be an
        // unavailable record if the POST failed too.
        return if (lookup.optBoolean("available")) lookup else finish
    }

    private fun request(method: String, url: String, sessionId: String, body: JSONObject?): JSONObject =
        runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("User-Agent", USER_AGENT)
            // Sent on every call, including the GET, alongside session_id in the JSON body.
            connection.setRequestProperty("X-AlreRio-Research-Session", sessionId)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            try {
                if (body != null) {
                    // Opening the output stream starts the request, so every request property must
                    // already be set above.
                    connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = connection.responseCode
                // For status 400 and up, reading inputStream throws, so errorStream is read
                // instead; a null stream gives empty text.
                val text = (if (code >= 400) connection.errorStream else connection.inputStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.readText()
                    .orEmpty()
                // An empty or non-JSON body becomes an empty object, so the flags below are still
                // attached.
                val parsed = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                // These keys overwrite any the server sent, except session_id, which keeps the
                // server's value if present. For example, a 404 with {"error":"x"} yields
                // available=false, http_status=404, and the server's error kept.
                parsed
                    .put("available", code in 200..299)
                    .put("session_id", parsed.optString("session_id", sessionId))
                    .put("server_saw_control_request", code in 200..299)
                    .put("http_status", code)
            } finally {
                // Runs after the body is read or after a failure; an exception still propagates to
                // getOrElse.
                connection.disconnect()
            }
        }.getOrElse { error ->
            unavailable(error.message ?: error::class.java.simpleName).put("session_id", sessionId)
        }
}
