/*
 * Builds a JSON network research report for a VPN session and runs the probes that fill it: DNS
 * lookups, TCP and TLS connects, HTTP requests, sized downloads and public IP lookups, either
 * directly or through a local SOCKS proxy. baseReport creates the skeleton, and the caller
 * attaches phase results before calling finishAnalysis. finishAnalysis reads those sections back,
 * writes routing_validation, performance_summary and diagnosis into the same report, and returns
 * the diagnosis. Sections such as tunnel_level and endpoint.reachability are read by the analysis
 * but never written by baseReport, so the caller must put them in first. The probe helpers catch
 * their own exceptions and return an object with an error field, so one failed check does not
 * abort a phase. Server sync goes through postJson, and saveReport writes the report to app
 * storage.
 */
package com.alrerio.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.time.Instant
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject

object NetworkDiagnostics {
    /**
     * Sent as the User-Agent header by httpTest, downloadTest, httpBody and postJson, so every
     * HTTP request made here carries it.
     */
    private const val USER_AGENT = "AlreRio/0.4 diagnostics"
    /**
     * The four timeout values are echoed into test_config.timeouts by baseReport. Changing one
     * here also changes what the report says the limits were.
     */
    private const val DNS_TIMEOUT_MS = 5_000
    /**
     * Used both as the TCP connect limit and as the read timeout on the TLS probe socket, so it
     * also bounds how long a stalled handshake can wait.
     */
    private const val TCP_CONNECT_TIMEOUT_MS = 5_000
    /**
     * Applies to connect and read on HTTP checks, to connect on downloads and to server POSTs.
     * Each read gets the full limit on its own, so a slow response can take longer overall.
     */
    private const val HTTP_TIMEOUT_MS = 10_000
    /**
     * Only the per-read timeout of downloads. A download that keeps receiving some bytes within
     * each 30 s window is never cut off by it.
     */
    private const val DOWNLOAD_TIMEOUT_MS = 30_000

    /**
     * Queried in list order by publicIpTests. primaryPublicIp takes the first non-blank result, so
     * order sets priority, and publicIpMismatchWarning flags any disagreement between the two.
     */
    private val publicIpEndpoints = listOf(
        "https://api.ipify.org?format=json" to "ipify",
        "https://ifconfig.co/json" to "ifconfig_co",
    )
    /**
     * runConnectivityPhase appends the profile endpoint host to this list and removes duplicates
     * before resolving each entry.
     */
    private val dnsHosts = listOf("example.com", "cloudflare.com", "google.com", "youtube.com", "")
    /**
     * Baseline HTTP checks. postHttpUrls starts with these same labels, so each baseline entry has
     * a post-VPN counterpart with an identical label.
     */
    private val baselineHttpUrls = listOf(
        "https://example.com" to "example",
        "https://cloudflare.com/cdn-cgi/trace" to "cloudflare_trace",
        "https://www.google.com/generate_204" to "google_204",
    )
    /**
     * Post-VPN list: all baseline entries first, then two extra no-content checks.
     */
    private val postHttpUrls = baselineHttpUrls + listOf(
        "https://www.gstatic.com/generate_204" to "gstatic_204",
        "https://cp.cloudflare.com/generate_204" to "cloudflare_204",
    )

    /**
     * Report skeleton shared by every later step. server_sync starts false, which makes diagnose
     * emit SERVER_SYNC_DISABLED unless a caller sets it to true. vpn_routing_context marks
     * app-level checks as bypassing the VPN, which makes routingValidation and diagnose rely on
     * tunnel-level results. The logs arrays start empty and are filled by appendRawLogs, which
     * fails if this skeleton is missing.
     */
    fun baseReport(
        context: Context,
        session: ResearchSession,
        profile: ResearchProfile,
        options: ResearchOptions
    ): JSONObject = JSONObject()
        .put("schema_version", 1)
        .put("session_id", session.sessionId)
        .put("server_sync", false)
        .put("started_at_utc", session.startedAtUtc)
        .put("test_config", JSONObject()
            .put("disconnect_vpn_for_baseline", options.disconnectVpnForBaseline)
            .put("duration_seconds", options.durationSeconds)
            .put("timeouts", JSONObject()
                .put("dns_ms", DNS_TIMEOUT_MS)
                .put("tcp_connect_ms", TCP_CONNECT_TIMEOUT_MS)
                .put("http_ms", HTTP_TIMEOUT_MS)
                .put("download_ms", DOWNLOAD_TIMEOUT_MS)))
        .put("app", appJson(context))
        .put("system", systemJson(context))
        .put("profile", JSONObject()
            .put("", profile.id)
            .put("original_name", profile.originalName)
            .put("display_name", profile.displayName)
            .put("icon", profile.icon ?: JSONObject.NULL)
            .put("transport", profile.transport))
        .put("endpoint", endpointJson(profile.endpoint))
        .put("vpn_routing_context", JSONObject()
            .put("app_excluded_from_vpn", true)
            .put("app_level_checks_bypass_vpn", true)
            .put("routing_validation_reliable", false)
            .put("explanation", "The app is excluded from Android VPN, so app-level HTTP/IP diagnostics may bypass the tunnel."))
        .put("diagnostic_socks", JSONObject()
            .put("enabled", false)
            .put("listen", "")
            .put("port", JSONObject.NULL)
            .put("target_type", JSONObject.NULL)
            .put("target_tag", JSONObject.NULL)
            .put("outbound_tag", JSONObject.NULL)
            .put("balancer_tag", JSONObject.NULL)
            .put("cleanup_status", "not_needed"))
        .put("logs", JSONObject()
            .put("include_raw_logs", options.includeRawLogs)
            .put("client_events", JSONArray())
            .put("vpn_core_tail", JSONArray()))

    /**
     * Direct, no-proxy checks before the VPN: baseline URL list, no downloads. A duration of 0
     * keeps the larger downloads out even if downloads were enabled.
     */
    fun runBaselinePhase(baseUrl: String, endpoint: EndpointInfo): JSONObject =
        runConnectivityPhase(baseUrl, endpoint, includeDownloads = false, postVpn = false, durationSeconds = 0)

    /**
     * Same checks after the VPN starts, with downloads enabled. durationSeconds only decides which
     * extra downloads run. For example, 90 adds the 5 MB file but not the 10 MB one.
     */
    fun runPostVpnPhase(baseUrl: String, endpoint: EndpointInfo, durationSeconds: Int): JSONObject =
        runConnectivityPhase(baseUrl, endpoint, includeDownloads = true, postVpn = true, durationSeconds = durationSeconds)

    @JvmOverloads
    fun runTunnelLevelValidation(baseUrl: String, socksPort: Int, diagnosticCaptureId: String? = null): JSONObject {
        // Every probe in this method shares this one proxy object, so all of them use the same
        // local SOCKS port.
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("", socksPort))
        val requestDiagnostics = JSONArray()
        // The probe helpers catch their own network errors. This outer catch handles exceptions
        // raised elsewhere, such as inside the capture wrapper, and replaces all partial results
        // with empty arrays.
        return runCatching {
            val publicIpTests = publicIpTests(proxy, diagnosticCaptureId, requestDiagnostics)
            val httpTests = JSONArray().apply {
                put(capturedTunnelRequest(diagnosticCaptureId, requestDiagnostics, "google_204", "https://www.google.com/generate_204") {
                    httpTest("https://www.google.com/generate_204", "google_204", proxy)
                })
                put(capturedTunnelRequest(diagnosticCaptureId, requestDiagnostics, "cloudflare_trace", "https://cloudflare.com/cdn-cgi/trace") {
                    httpTest("https://cloudflare.com/cdn-cgi/trace", "cloudflare_trace", proxy)
                })
                // A blank base URL leaves the apply block early. The two public checks above are
                // kept, and only the diagnostic endpoint is skipped.
                val cleanBase = baseUrl.trimEnd(*charArrayOf()).takeIf { it.isNotBlank() } ?: return@apply
                val pingUrl = "$cleanBase/api/diagnostics/ping"
                put(capturedTunnelRequest(diagnosticCaptureId, requestDiagnostics, "diagnostic_endpoint", pingUrl) {
                    httpTest(pingUrl, "diagnostic_endpoint", proxy)
                })
            }
            // The tunnel phase runs exactly one 1 MB download, whatever the session duration.
            val downloadTests = JSONArray().apply {
                put(capturedTunnelRequest(diagnosticCaptureId, requestDiagnostics, "cloudflare_1mb", "https://speed.cloudflare.com/__down?bytes=1000000") {
                    downloadTest("https://speed.cloudflare.com/__down?bytes=1000000", "cloudflare_1mb", 1_000_000, proxy)
                })
            }
            // First non-blank IP from the ordered public IP lookups, or null when none succeeded.
            val primaryIp = primaryPublicIp(publicIpTests)
            // True when at least one check returned a status from 200 to 399. Redirect statuses
            // therefore also count.
            val httpSucceeded = anyHttpSuccess(httpTests)
            val firstDownload = firstDownload(downloadTests)
            val firstDownloadValid = firstDownload
                ?.takeIf { it.isNull("error") }
                ?.optLong("bytes_downloaded")
                ?.let { it >= 100_000 } == true
            // validated needs a public IP plus at least one successful HTTP status. Download
            // results do not affect it.
            JSONObject()
                .put("enabled", true)
                .put("method", "xray_local_socks")
                .put("socks_host", "")
                .put("socks_port", socksPort)
                .put("public_ip", primaryIp ?: JSONObject.NULL)
                .put("public_ip_tests", publicIpTests)
                .put("http_tests", httpTests)
                .put("download_tests", downloadTests)
                .put("request_diagnostics", requestDiagnostics)
                .put("validated", primaryIp != null && httpSucceeded)
                .put("error", JSONObject.NULL)
        }.getOrElse { error ->
            JSONObject()
                .put("enabled", false)
                .put("method", "xray_local_socks")
                .put("socks_host", "")
                .put("socks_port", socksPort)
                .put("public_ip", JSONObject.NULL)
                .put("http_tests", JSONArray())
                .put("download_tests", JSONArray())
                .put("request_diagnostics", requestDiagnostics)
                .put("validated", false)
                .put("error", error.message ?: error::class.java.simpleName)
        }
    }

    /**
     * Checks whether the VPN server endpoint can be reached from the current network, without the
     * VPN. A missing host, a missing port or a port of 0 or below returns early with both flags
     * false. tls_probe_ok is then JSON null, meaning the probe was not attempted. Otherwise DNS,
     * TCP and the optional TLS probe run one after another.
     */
    fun endpointReachability(endpoint: EndpointInfo): JSONObject {
        val host = endpoint.host
        val port = endpoint.port
        if (host.isNullOrBlank() || port == null || port <= 0) {
            return JSONObject()
                .put("dns_ok", false)
                .put("tcp_connect_ok", false)
                .put("tcp_connect_ms", JSONObject.NULL)
                .put("tls_probe_ok", JSONObject.NULL)
                .put("error", "Endpoint host or port is missing")
        }
        // DNS and TCP are independent. The TCP connect resolves the host again by itself, so it
        // can succeed or fail regardless of this lookup's outcome.
        val dns = dnsTest(host)
        val tcp = tcpConnect(host, port)
        // Only security "tls", compared case-insensitively, gets a real handshake. Reality and all
        // other values get a placeholder with a null duration and a "Skipped" error text.
        val tls = when (endpoint.security.lowercase()) {
            "tls" -> tlsProbe(host, port, endpoint.sni)
            "reality" -> JSONObject()
                .put("", JSONObject.NULL)
                .put("duration_ms", JSONObject.NULL)
                .put("error", "Skipped: Reality requires protocol-specific ClientHello")
            else -> JSONObject()
                .put("", JSONObject.NULL)
                .put("duration_ms", JSONObject.NULL)
                .put("error", "Skipped: security is ${endpoint.security}")
        }
        // dns_ok needs at least one address and a null error. The top-level error mirrors only the
        // TCP error, and diagnose reads dns_ok and tcp_connect_ok from wherever the caller stores
        // this object.
        return JSONObject()
            .put("dns_ok", dns.optJSONArray("addresses")?.length()?.let { it > 0 } == true && dns.isNull("error"))
            .put("dns", dns)
            .put("tcp_connect_ok", tcp.optBoolean(""))
            .put("tcp_connect_ms", tcp.opt("duration_ms"))
            .put("tcp", tcp)
            .put("tls_probe_ok", tls.opt(""))
            .put("tls_probe", tls)
            .put("error", if (tcp.optBoolean("")) JSONObject.NULL else tcp.opt("error"))
    }

    /**
     * Sends the session start marker with phase before_vpn. Like the other post helpers, it
     * returns true only on a 2xx response, and false for a blank base URL or any exception.
     */
    fun postStart(baseUrl: String, session: ResearchSession, context: Context, profile: ResearchProfile): Boolean =
        postJson(baseUrl, "/api/diagnostics/start", JSONObject()
            .put("session_id", session.sessionId)
            .put("client_time_utc", Instant.now().toString())
            .put("app_version", appVersion(context))
            .put("platform", "android")
            .put("profile_name", profile.originalName)
            .put("transport", profile.transport)
            .put("phase", "before_vpn"))

    /**
     * Sends a phase marker stamped with the client's current UTC time.
     */
    fun postMarker(baseUrl: String, sessionId: String, phase: String): Boolean =
        postJson(baseUrl, "/api/diagnostics/mark", JSONObject()
            .put("session_id", sessionId)
            .put("phase", phase)
            .put("client_time_utc", Instant.now().toString()))

    /**
     * Sends the final status and summary. The summary object is embedded as-is, not copied into a
     * new shape.
     */
    fun postFinish(baseUrl: String, sessionId: String, status: String, summary: JSONObject): Boolean =
        postJson(baseUrl, "/api/diagnostics/finish", JSONObject()
            .put("session_id", sessionId)
            .put("client_time_utc", Instant.now().toString())
            .put("status", status)
            .put("summary", summary))

    /**
     * Uploads the whole report as the POST body, so its size grows with the raw logs and log
     * windows it contains.
     */
    fun uploadReport(baseUrl: String, report: JSONObject): Boolean =
        postJson(baseUrl, "/api/diagnostics/upload-report", report)

    /**
     * Writes the report as JSON with 2-space indentation to
     * diagnostics/network-research-<session_id>.json under the app files directory. Saving the
     * same session again overwrites the file. getString throws when session_id is missing. mkdirs
     * does not report failure, but writeText throws if the directory could not be created.
     */
    fun saveReport(context: Context, report: JSONObject): File {
        val dir = File(context.filesDir, "diagnostics").apply { mkdirs() }
        val file = File(dir, "network-research-${report.getString("session_id")}.json")
        file.writeText(report.toString(2), Charsets.UTF_8)
        return file
    }

    /**
     * Appends up to 100 core log lines, plus every non-empty client log line when includeRawLogs
     * is set. Calling this twice appends the lines twice, because the arrays are extended rather
     * than replaced.
     */
    fun appendRawLogs(report: JSONObject, includeRawLogs: Boolean) {
        val logs = report.getJSONObject("logs")
        coreLogTail(100).forEach { logs.getJSONArray("vpn_core_tail").put(it) }
        if (includeRawLogs) {
            AlreRioLog.snapshot().lineSequence()
                .filter { it.isNotEmpty() }
                .forEach { logs.getJSONArray("client_events").put(it) }
        }
    }

    /**
     * Keeps only matching lines, in their original order, then the last limit of them. takeLast
     * throws for a negative limit.
     */
    fun coreLogTail(limit: Int = 100): List<String> = AlreRioLog.snapshot().lineSequence()
        .filter { it.contains("XRAY", ignoreCase = true) || it.contains("Xray", ignoreCase = true) || it.contains("", ignoreCase = true) }
        .toList()
        .takeLast(limit)

    /**
     * Order matters: diagnose reads the routing and performance results, so both are computed
     * first. All three are written into the report, replacing values from any earlier call, and
     * the diagnosis is returned.
     */
    fun finishAnalysis(report: JSONObject): JSONObject {
        val validation = routingValidation(report)
        val performance = performanceSummary(report)
        val diagnosis = diagnose(report, validation, performance)
        report.put("routing_validation", validation)
        report.put("performance_summary", performance)
        report.put("diagnosis", diagnosis)
        return diagnosis
    }

    /**
     * Meant to be called after finishAnalysis. With org.json, putting a Kotlin null removes the
     * key, so missing sections leave those keys out. diagnosis instead falls back to an explicit
     * JSON null.
     */
    fun summary(report: JSONObject): JSONObject = JSONObject()
        .put("", report.optJSONObject("routing_validation")?.opt(""))
        .put("post_public_ip", report.optJSONObject("routing_validation")?.opt("post_public_ip"))
        .put("vpn_status", report.optJSONObject("")?.optString("status", "unknown"))
        .put("diagnosis", report.optJSONObject("diagnosis") ?: JSONObject.NULL)

    /**
     * Shared body of the baseline and post-VPN phases. Every request goes directly, with no proxy,
     * so on a device where this app bypasses the VPN it measures the app's own path. Steps run in
     * this order: public IP, HTTP, downloads, DNS.
     */
    private fun runConnectivityPhase(
        baseUrl: String,
        endpoint: EndpointInfo,
        includeDownloads: Boolean,
        postVpn: Boolean,
        durationSeconds: Int
    ): JSONObject {
        // Calls the no-capture overload, so these lookups carry no log windows.
        val publicIp = publicIpTests()
        val httpTests = JSONArray().apply {
            (if (postVpn) postHttpUrls else baselineHttpUrls).forEach { (url, label) -> put(httpTest(url, label)) }
            val cleanBase = baseUrl.trimEnd(*charArrayOf()).takeIf { it.isNotBlank() }
            if (cleanBase != null) put(httpTest("$cleanBase/api/diagnostics/ping", "diagnostic_endpoint"))
        }
        // With downloads off, the array stays empty, and firstDownload later returns null for this
        // phase.
        val downloadTests = JSONArray().apply {
            if (!includeDownloads) return@apply
            put(downloadTest("https://speed.cloudflare.com/__down?bytes=1000000", "cloudflare_1mb", 1_000_000))
            // Larger files scale with the requested duration. For example, 60 gives 1 MB and 5 MB,
            // and 120 or more gives all three.
            if (durationSeconds >= 60) put(downloadTest("https://speed.cloudflare.com/__down?bytes=5000000", "cloudflare_5mb", 5_000_000))
            if (durationSeconds >= 120) put(downloadTest("https://speed.cloudflare.com/__down?bytes=10000000", "cloudflare_10mb", 10_000_000))
            val cleanBase = baseUrl.trimEnd(*charArrayOf()).takeIf { it.isNotBlank() }
            if (cleanBase != null) put(downloadTest("$cleanBase/api/diagnostics/download?bytes=1048576", "diagnostic_1mb", 1_048_576))
        }
        val dnsTests = JSONArray().apply {
            (dnsHosts + listOfNotNull(endpoint.host)).distinct().forEach { put(dnsTest(it)) }
        }
        // public_ip_warning is JSON null unless the public IP endpoints returned more than one
        // distinct IP.
        return JSONObject()
            .put("public_ip", primaryPublicIp(publicIp) ?: JSONObject.NULL)
            .put("public_ip_tests", publicIp)
            .put("public_ip_warning", publicIpMismatchWarning(publicIp) ?: JSONObject.NULL)
            .put("dns_tests", dnsTests)
            .put("http_tests", httpTests)
            .put("download_tests", downloadTests)
    }

    /**
     * Repeats probes until the deadline has passed and at least six entries exist. Each round adds
     * a 204 check, a diagnostic ping when a base URL is set, and a 200 KB download. The result
     * therefore mixes HTTP and download objects, and stabilityMetrics handles both kinds.
     */
    fun runStabilitySamples(baseUrl: String, durationSeconds: Int): JSONArray {
        val samples = JSONArray()
        // Clamped to 20 to 300 seconds. For example, 10 becomes 20 s and 600 becomes 300 s.
        // Multiplying by a Long literal keeps 300 × 10⁹ ns from overflowing Int.
        val endAt = System.nanoTime() + durationSeconds.coerceIn(20, 300) * 1_000_000_000L
        var index = 1
        val cleanBase = baseUrl.trimEnd(*charArrayOf()).takeIf { it.isNotBlank() }
        do {
            samples.put(httpTest("https://www.google.com/generate_204", "stability_204_$index"))
            if (cleanBase != null) samples.put(httpTest("$cleanBase/api/diagnostics/ping", "stability_diagnostic_$index"))
            samples.put(downloadTest("https://speed.cloudflare.com/__down?bytes=200000", "stability_download_$index", 200_000))
            // Remaining time until the deadline, rounded down to milliseconds and never negative.
            val remainingMs = ((endAt - System.nanoTime()) / 1_000_000L).coerceAtLeast(0L)
            // Sleeps only when more than 1.5 s remain, for at most 10 s. Near the deadline, the
            // next round starts immediately instead.
            if (remainingMs > 1_500L) Thread.sleep(remainingMs.coerceAtMost(10_000L))
            index += 1
        } while (System.nanoTime() < endAt || samples.length() < 6)
        return samples
    }

    /**
     * Direct lookups: null capture id and null diagnostics array, so capturedTunnelRequest just
     * runs each lookup.
     */
    private fun publicIpTests(): JSONArray = publicIpTests(null, null, null)

    /**
     * One result per entry in publicIpEndpoints, kept in list order. primaryPublicIp depends on
     * that order.
     */
    private fun publicIpTests(
        proxy: Proxy?,
        diagnosticCaptureId: String?,
        requestDiagnostics: JSONArray?
    ): JSONArray = JSONArray().apply {
        publicIpEndpoints.forEach { (url, label) ->
            put(capturedTunnelRequest(diagnosticCaptureId, requestDiagnostics, label, url) {
                publicIpTest(url, label, proxy)
            })
        }
    }

    /**
     * Runs one probe. When both a capture id and a diagnostics array are given, it attaches the
     * core log lines emitted around it. A marker is taken before the probe, and native logs are
     * drained one second after it ends. The window since the marker is then written into the probe
     * result (mutated in place and returned) and into a new summary entry appended to
     * requestDiagnostics. The same window object is put in both places.
     */
    private fun capturedTunnelRequest(
        diagnosticCaptureId: String?,
        requestDiagnostics: JSONArray?,
        label: String,
        url: String,
        operation: () -> JSONObject
    ): JSONObject {
        // Without capture, this adds no marker, no one-second wait and no diagnostics entry.
        if (diagnosticCaptureId == null || requestDiagnostics == null) return operation()
        val startedAt = Instant.now().toString()
        val startedNs = System.nanoTime()
        // Taken before the operation, so the window covers log events from this request onward.
        val marker = XrayTransportDiagnostics.mark(diagnosticCaptureId)
        val result = operation()
        val finishedAt = Instant.now().toString()
        // Measured before the one-second wait, so duration_ms reflects only the probe itself.
        val durationMs = elapsedMs(startedNs)
        // A missing or JSON-null error counts as success. httpTest leaves error null for any
        // completed response, so a 500 status is still recorded as "success" here.
        val error = result.opt("error").takeIf { it != null && it != JSONObject.NULL }
        // Give the core time to emit log lines belonging to this request before draining them.
        Thread.sleep(1_000)
        NativeXrayLogCapture.drain(diagnosticCaptureId)
        val window = XrayTransportDiagnostics.window(diagnosticCaptureId, marker)
        result
            .put("started_at_utc", startedAt)
            .put("finished_at_utc", finishedAt)
            .put("xray_log_window", window)
            .put("xray_log_window_events", XrayTransportDiagnostics.windowEvents(diagnosticCaptureId, marker))
            .put("xray_log_window_margin_ms", JSONObject().put("before", 500).put("after", 1000))
            .put("xray_log_window_reason", if (window.length() == 0) "no_native_or_callback_events_in_window" else JSONObject.NULL)
        // One compact entry per captured request, kept in call order, repeating the timing and
        // log-window fields next to the outcome.
        requestDiagnostics.put(JSONObject()
            .put("label", label)
            .put("url", url)
            .put("started_at_utc", startedAt)
            .put("finished_at_utc", finishedAt)
            .put("duration_ms", durationMs)
            .put("result", if (error == null) "success" else "failed")
            .put("error", error ?: JSONObject.NULL)
            .put("xray_log_window", window)
            .put("xray_log_window_events", XrayTransportDiagnostics.windowEvents(diagnosticCaptureId, marker))
            .put("xray_log_window_margin_ms", JSONObject().put("before", 500).put("after", 1000))
            .put("xray_log_window_reason", if (window.length() == 0) "no_native_or_callback_events_in_window" else JSONObject.NULL))
        return result
    }

    /**
     * Fetches at most 16,384 characters' worth of bytes from the body and looks for an IP. It
     * tries two JSON fields in turn, then the trimmed raw body matched against a pattern. A
     * response without an IP still returns a normal object, with an error message. Exceptions give
     * a smaller object without the org and country fields.
     */
    private fun publicIpTest(url: String, label: String, proxy: Proxy? = null): JSONObject {
        val startedAt = Instant.now().toString()
        val started = System.nanoTime()
        return runCatching {
            val body = httpBody(url, maxBytes = 16_384, timeoutMs = HTTP_TIMEOUT_MS, proxy = proxy)
            // A non-JSON body gives null here instead of failing, so a plain-text reply can still
            // yield an IP through the raw-body fallback.
            val json = runCatching { JSONObject(body) }.getOrNull()
            // optString returns an empty string for a missing key, so takeIf treats missing and
            // blank the same and moves to the next source.
            val publicIp = json?.optString("").takeIf { !it.isNullOrBlank() }
                ?: json?.optString("ip_address").takeIf { !it.isNullOrBlank() }
                ?: body.trim().takeIf { it.matches(Regex("")) }
            JSONObject()
                .put("label", label)
                .put("url", url)
                .put("started_at_utc", startedAt)
                .put("", publicIp ?: JSONObject.NULL)
                .put("", json?.opt("") ?: JSONObject.NULL)
                .put("org", json?.opt("org") ?: json?.opt("") ?: JSONObject.NULL)
                .put("country", json?.opt("country") ?: json?.opt("country_iso") ?: JSONObject.NULL)
                .put("total_ms", elapsedMs(started))
                .put("error", if (publicIp == null) "Public IP was missing in response" else JSONObject.NULL)
        }.getOrElse { error ->
            JSONObject()
                .put("label", label)
                .put("url", url)
                .put("started_at_utc", startedAt)
                .put("", JSONObject.NULL)
                .put("total_ms", elapsedMs(started))
                .put("error", error.message ?: error::class.java.simpleName)
        }
    }

    /**
     * Lazily scans the results in order and stops at the first non-blank IP. Non-object entries
     * yield null and are skipped. An empty array gives null.
     */
    private fun primaryPublicIp(tests: JSONArray): String? = sequence {
        for (index in 0 until tests.length()) {
            yield(tests.optJSONObject(index)?.optString(""))
        }
    }.firstOrNull { !it.isNullOrBlank() }

    /**
     * Collects distinct non-blank IPs. If both endpoints return the same address, the list has one
     * item and the result is null. Two different addresses produce a warning listing both,
     * separated by commas.
     */
    private fun publicIpMismatchWarning(tests: JSONArray): String? {
        val ips = (0 until tests.length())
            .asSequence()
            .mapNotNull { tests.optJSONObject(it)?.optString("")?.takeIf(String::isNotBlank) }
            .distinct()
            .toList()
        return if (ips.size > 1) "Public IP endpoints returned different IPs: ${ips.joinToString()}" else null
    }

    /**
     * Resolves the host with the system resolver and records up to eight addresses. Nothing here
     * sets a lookup timeout, so duration_ms is whatever the resolver takes. An unresolvable host
     * throws, which lands in the error branch with empty address arrays.
     */
    private fun dnsTest(host: String): JSONObject {
        val startedAt = Instant.now().toString()
        val started = System.nanoTime()
        return runCatching {
            // The cap of eight applies before the IPv4/IPv6 split, so both arrays together hold at
            // most eight addresses.
            val addresses = InetAddress.getAllByName(host).mapNotNull { it.hostAddress }.take(8)
            JSONObject()
                .put("host", host)
                .put("started_at_utc", startedAt)
                .put("duration_ms", elapsedMs(started))
                .put("ipv4", JSONArray(addresses.filter { it.contains('.') }))
                .put("ipv6", JSONArray(addresses.filter { it.contains(':') }))
                .put("addresses", JSONArray(addresses))
                .put("error", JSONObject.NULL)
        }.getOrElse { error ->
            JSONObject()
                .put("host", host)
                .put("started_at_utc", startedAt)
                .put("duration_ms", elapsedMs(started))
                .put("ipv4", JSONArray())
                .put("ipv6", JSONArray())
                .put("addresses", JSONArray())
                .put("error", error.message ?: error::class.java.simpleName)
        }
    }

    /**
     * Connects and closes at once to time the handshake alone. InetSocketAddress resolves the host
     * name itself, so the measured time includes that lookup, and an unresolvable name ends in the
     * error branch.
     */
    private fun tcpConnect(host: String, port: Int): JSONObject {
        val startedAt = Instant.now().toString()
        val started = System.nanoTime()
        return runCatching {
            // use closes the socket even when connect throws, so a failed probe leaves no open
            // socket.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), TCP_CONNECT_TIMEOUT_MS)
            }
            JSONObject()
                .put("host", host)
                .put("port", port)
                .put("started_at_utc", startedAt)
                .put("", true)
                .put("duration_ms", elapsedMs(started))
                .put("error", JSONObject.NULL)
        }.getOrElse { error ->
            JSONObject()
                .put("host", host)
                .put("port", port)
                .put("started_at_utc", startedAt)
                .put("", false)
                .put("duration_ms", elapsedMs(started))
                .put("error", error.message ?: error::class.java.simpleName)
        }
    }

    /**
     * Opens a TLS connection with the platform default socket factory and trust material, then
     * completes one handshake. A refused connection, a timeout or a rejected certificate chain all
     * end in the error branch with the exception message. The socket is closed by use in both
     * outcomes.
     */
    private fun tlsProbe(host: String, port: Int, sni: String?): JSONObject {
        val startedAt = Instant.now().toString()
        val started = System.nanoTime()
        return runCatching {
            (SSLSocketFactory.getDefault().createSocket() as SSLSocket).use { socket ->
                socket.soTimeout = TCP_CONNECT_TIMEOUT_MS
                socket.connect(InetSocketAddress(host, port), TCP_CONNECT_TIMEOUT_MS)
                // SNI must be set before startHandshake. A null or blank sni leaves the socket's
                // default server name parameters unchanged.
                sni?.takeIf { it.isNotBlank() }?.let {
                    socket.sslParameters = socket.sslParameters.apply { serverNames = listOf(SNIHostName(it)) }
                }
                socket.startHandshake()
            }
            JSONObject()
                .put("", true)
                .put("started_at_utc", startedAt)
                .put("duration_ms", elapsedMs(started))
                .put("", sni ?: JSONObject.NULL)
                .put("error", JSONObject.NULL)
        }.getOrElse { error ->
            JSONObject()
                .put("", false)
                .put("started_at_utc", startedAt)
                .put("duration_ms", elapsedMs(started))
                .put("", sni ?: JSONObject.NULL)
                .put("error", error.message ?: error::class.java.simpleName)
        }
    }

    /**
     * Requests a URL, follows up to five redirects by hand and reads at most about 512 KB of the
     * final body. status, firstByte, size and redirects live outside runCatching, so the error
     * branch reports whatever was reached before the exception. A completed response of any status
     * gives a null error. The first-byte time is counted from the start of the test, so it
     * includes connects and redirect hops.
     */
    private fun httpTest(url: String, label: String, proxy: Proxy? = null): JSONObject {
        val startedAt = Instant.now().toString()
        val started = System.nanoTime()
        var status: Int? = null
        var firstByte: Long? = null
        var size = 0L
        var redirects = 0
        return runCatching {
            var currentUrl = URL(url)
            // One loop pass per hop. A followed redirect continues; any other response breaks out
            // after its body is read.
            while (true) {
                val connection = (if (proxy == null) currentUrl.openConnection() else currentUrl.openConnection(proxy)) as HttpURLConnection
                connection.connectTimeout = HTTP_TIMEOUT_MS
                connection.readTimeout = HTTP_TIMEOUT_MS
                // Manual redirects let each hop be counted and capped here, instead of being
                // hidden inside the connection.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("User-Agent", USER_AGENT)
                try {
                    connection.connect()
                    val code = connection.responseCode
                    status = code
                    val location = connection.getHeaderField("Location")
                    // After five redirects, a sixth 3xx is treated as final: its body is read and
                    // its 3xx code is reported. anyHttpSuccess then counts it as success. For
                    // example, a seven-hop chain stops at the sixth response.
                    if (code in 300..399 && !location.isNullOrBlank() && redirects < 5) {
                        redirects += 1
                        // Resolves a relative Location header against the current URL.
                        currentUrl = URL(currentUrl, location)
                        // continue still runs the finally block, so each hop's connection is
                        // disconnected before the next one opens.
                        continue
                    }
                    // Statuses of 400 and above read the error body. If there is none, the body is
                    // skipped and size stays 0.
                    connection.stream(code)?.use { stream ->
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            val read = stream.read(buffer)
                            if (read < 0) break
                            if (firstByte == null) firstByte = elapsedMs(started)
                            size += read
                            // The check happens after adding each read, so size can overshoot by
                            // up to one 8 KiB buffer, to at most 520,192 bytes.
                            if (size > 512_000L) break
                        }
                    }
                } finally {
                    connection.disconnect()
                }
                // Leaves the loop after a non-redirect response, or a redirect beyond the cap, has
                // been read.
                break
            }
            JSONObject()
                .put("label", label)
                .put("url", url)
                .put("started_at_utc", startedAt)
                .put("status_code", status)
                .put("", firstByte ?: JSONObject.NULL)
                .put("total_ms", elapsedMs(started))
                .put("response_size", size)
                .put("redirect_count", redirects)
                .put("timeout", false)
                .put("error", JSONObject.NULL)
        }.getOrElse { error ->
            JSONObject()
                    .put("label", label)
                    .put("url", url)
                    .put("started_at_utc", startedAt)
                    .put("status_code", status ?: JSONObject.NULL)
                    .put("", firstByte ?: JSONObject.NULL)
                    .put("total_ms", elapsedMs(started))
                    .put("response_size", size)
                    .put("redirect_count", redirects)
                    .put("timeout", isTimeout(error))
                    .put("error", error.message ?: error::class.java.simpleName)
        }
    }

    /**
     * Streams a response until expectedBytes have arrived or the body ends. Redirects are followed
     * automatically, so they are not counted. Bytes from an error body for statuses of 400 and
     * above are counted too. Speed is bits per millisecond divided by 1000, i.e. Mbps: 1,000,000
     * bytes in 2,000 ms gives 8,000,000 / 2,000 / 1,000 = 4.0.
     */
    private fun downloadTest(url: String, label: String, expectedBytes: Int, proxy: Proxy? = null): JSONObject {
        val startedAt = Instant.now().toString()
        val started = System.nanoTime()
        var status: Int? = null
        var firstByte: Long? = null
        var downloaded = 0L
        return runCatching {
            val connection = (if (proxy == null) URL(url).openConnection() else URL(url).openConnection(proxy)) as HttpURLConnection
            connection.connectTimeout = HTTP_TIMEOUT_MS
            connection.readTimeout = DOWNLOAD_TIMEOUT_MS
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", USER_AGENT)
            try {
                connection.connect()
                status = connection.responseCode
                connection.stream(connection.responseCode)?.use { stream ->
                    val buffer = ByteArray(16 * 1024)
                    // The check runs before each read, so the total can overshoot by up to one 16
                    // KiB buffer. For 1,000,000 bytes with full reads, 61 reads give 999,424 and
                    // the 62nd ends at 1,015,808.
                    while (downloaded < expectedBytes) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        if (firstByte == null) firstByte = elapsedMs(started)
                        downloaded += read
                    }
                }
                // Clamped to at least 1 ms so the speed division never divides by zero.
                val duration = elapsedMs(started).coerceAtLeast(1L)
                // downloaded, duration and the rounded speed come from the same instant, so the
                // reported figures match each other.
                val speedMbps = round(downloaded * 8.0 / duration / 1000.0)
                JSONObject()
                    .put("label", label)
                    .put("url", url)
                    .put("started_at_utc", startedAt)
                    .put("status_code", status ?: JSONObject.NULL)
                    .put("", firstByte ?: JSONObject.NULL)
                    .put("bytes_downloaded", downloaded)
                    .put("duration_ms", duration)
                    .put("", speedMbps)
                    .put("stalled", firstByte != null && downloaded < expectedBytes / 2 && duration > 10_000)
                    .put("timeout", false)
                    .put("error", JSONObject.NULL)
            } finally {
                // Runs after the result object is built, whether building it succeeded or threw.
                connection.disconnect()
            }
        }.getOrElse { error ->
            val duration = elapsedMs(started).coerceAtLeast(1L)
            val rawSpeedMbps = downloaded * 8.0 / duration / 1000.0
            JSONObject()
                    .put("label", label)
                    .put("url", url)
                    .put("started_at_utc", startedAt)
                    .put("status_code", status ?: JSONObject.NULL)
                    .put("", firstByte ?: JSONObject.NULL)
                    .put("bytes_downloaded", downloaded)
                    .put("duration_ms", duration)
                    .put("", round(rawSpeedMbps))
                    .put("stalled", firstByte != null && rawSpeedMbps < 0.05)
                    .put("timeout", isTimeout(error))
                    .put("error", error.message ?: error::class.java.simpleName)
        }
    }

    /**
     * Reads the whole response into memory, then keeps the first maxBytes bytes. maxBytes limits
     * the returned text, not the amount downloaded. inputStream throws for error statuses, and the
     * exception propagates to the caller. Truncation can split a multi-byte UTF-8 character, which
     * then decodes as a replacement character.
     */
    private fun httpBody(url: String, maxBytes: Int, timeoutMs: Int, proxy: Proxy? = null): String {
        val connection = (if (proxy == null) URL(url).openConnection() else URL(url).openConnection(proxy)) as HttpURLConnection
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", USER_AGENT)
        return try {
            connection.inputStream.readBytes().take(maxBytes).toByteArray().toString(Charsets.UTF_8)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * POSTs the body as UTF-8 JSON to base plus path. A blank base returns false without any
     * network call. Any exception, including an unreachable server, also gives false through
     * getOrDefault.
     */
    private fun postJson(baseUrl: String, path: String, body: JSONObject): Boolean {
        val cleanBase = baseUrl.trimEnd(*charArrayOf()).takeIf { it.isNotBlank() } ?: return false
        return runCatching {
            val connection = URL("$cleanBase$path").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = HTTP_TIMEOUT_MS
            connection.readTimeout = HTTP_TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("User-Agent", USER_AGENT)
            try {
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                // Reading responseCode waits for the server's reply. Only a 2xx code counts as
                // delivered.
                connection.responseCode in 200..299
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(false)
    }

    /**
     * Decides whether traffic is proven to leave through the VPN. changed needs both IPs present
     * and different. When app-level checks bypass the VPN (baseReport sets this), proof comes only
     * from tunnel_level: it must be validated, and its IP must differ from both app-level IPs.
     * Otherwise a changed IP plus one working app-level HTTP check is enough.
     */
    private fun routingValidation(report: JSONObject): JSONObject {
        val referenceIp = report.optJSONObject("")?.optString("public_ip")?.takeIf(String::isNotBlank)
        val postVpnIp = report.optJSONObject("")?.optString("public_ip")?.takeIf(String::isNotBlank)
        val appLevelHttpOk = anyHttpSuccess(report.optJSONObject("")?.optJSONArray("http_tests"))
        val changed = referenceIp != null && postVpnIp != null && referenceIp != postVpnIp
        val appBypass = report.optJSONObject("vpn_routing_context")?.optBoolean("app_level_checks_bypass_vpn") == true
        val tunnel = report.optJSONObject("tunnel_level")
        val tunnelValidated = tunnel?.optBoolean("validated") == true
        val tunnelIp = tunnel?.optString("public_ip")?.takeIf(String::isNotBlank)
        val tunnelMatchesAppIp = tunnelIp != null && (tunnelIp == referenceIp || tunnelIp == postVpnIp)
        // Example with bypass on: tunnel validated and its IP differs from both app IPs, so the
        // route is validated even though the app-level IP stayed the same.
        val routeValidated = if (appBypass) tunnelValidated && !tunnelMatchesAppIp else changed && appLevelHttpOk
        // Reports which evidence proved the route. tunnelValidated wins even when the IP
        // comparison also succeeded.
        val method = when {
            tunnelValidated -> "xray_local_socks"
            changed && appLevelHttpOk -> "public_ip_compare"
            else -> "unknown"
        }
        return JSONObject()
            .put("", referenceIp ?: JSONObject.NULL)
            .put("post_public_ip", postVpnIp ?: JSONObject.NULL)
            .put("public_ip_changed", changed)
            .put("app_level_http_ok", appLevelHttpOk)
            .put("route_validated", routeValidated)
            .put("tunnel_public_ip", tunnelIp ?: JSONObject.NULL)
            .put("tunnel_ip_same_as_app_level", tunnelMatchesAppIp)
            .put("routing_validation_reliable", !appBypass || tunnelValidated)
            .put("method", method)
    }

    /**
     * Compares average HTTP times and gathers throughput and stability figures. Post-VPN HTTP and
     * download arrays are taken from tunnel_level when present, otherwise from the app-level
     * phase. A failed tunnel run stores empty arrays, not null, so the fallback is not used and
     * the post averages come out null.
     */
    private fun performanceSummary(report: JSONObject): JSONObject {
        val baselineHttp = report.optJSONObject("")?.optJSONArray("http_tests")
        val postHttp = report.optJSONObject("tunnel_level")?.optJSONArray("http_tests")
            ?: report.optJSONObject("")?.optJSONArray("http_tests")
        // averageTotalMs ignores checks that failed or have a zero total.
        val baselineAvg = averageTotalMs(baselineHttp)
        val postAvg = averageTotalMs(postHttp)
        val downloads = report.optJSONObject("tunnel_level")?.optJSONArray("download_tests")
            ?: report.optJSONObject("")?.optJSONArray("download_tests")
        val download = firstDownload(downloads)
        val stability = stabilityMetrics(report.optJSONObject("")?.optJSONArray("stability_samples"))
        // Adds up timeouts from post HTTP checks, downloads and stability samples. The stability
        // count is 0 when no samples exist.
        val timeouts = countTimeouts(postHttp) + countTimeouts(downloads) + stability.optInt("timeouts_count")
        return JSONObject()
            .put("baseline_avg_total_ms", baselineAvg ?: JSONObject.NULL)
            .put("post_vpn_avg_total_ms", postAvg ?: JSONObject.NULL)
            .put("degradation_ratio", if (baselineAvg != null && postAvg != null && baselineAvg > 0) round(postAvg.toDouble() / baselineAvg.toDouble()) else JSONObject.NULL)
            .put("", download?.optDouble("") ?: JSONObject.NULL)
            .put("stability_success_rate", stability.opt("success_rate"))
            .put("stability", stability)
            .put("timeouts_count", timeouts)
    }

    /**
     * Summarises the stability samples. A missing or empty array returns zero counts and null
     * averages, so diagnose falls back to a success rate of 1.0 and raises no stability warning.
     */
    private fun stabilityMetrics(samples: JSONArray?): JSONObject {
        if (samples == null || samples.length() == 0) {
            return JSONObject()
                .put("samples", 0)
                .put("success", 0)
                .put("success_rate", JSONObject.NULL)
                .put("", JSONObject.NULL)
                .put("", JSONObject.NULL)
                .put("avg_total_ms", JSONObject.NULL)
                .put("timeouts_count", 0)
                .put("error_types_count", JSONObject())
        }
        // Non-object entries are dropped, so every count below refers only to JSON objects.
        val objects = (0 until samples.length()).mapNotNull { samples.optJSONObject(it) }
        // Success needs a null error and a status from 200 to 399. A sample without a status_code
        // uses 204 as the default and so counts as success.
        val successful = objects.count { sample ->
            sample.isNull("error") && sample.optInt("status_code", 204) in 200..399
        }
        // Per-sample latency values are collected only where present and non-null, then sorted
        // ascending for the percentile lookup.
        val latencies = objects.mapNotNull { sample ->
            if (sample.isNull("")) null else sample.optLong("")
        }.sorted()
        // HTTP samples contribute total_ms and download samples contribute duration_ms, so both
        // kinds share one average.
        val totals = objects.mapNotNull {
            when {
                it.has("total_ms") -> it.optLong("total_ms")
                it.has("duration_ms") -> it.optLong("duration_ms")
                else -> null
            }
        }
        // Counts identical error messages, so messages that differ only in detail are tallied
        // separately.
        val errorTypes = JSONObject()
        objects.mapNotNull { if (it.isNull("error")) null else it.optString("error") }
            .forEach { errorTypes.put(it, errorTypes.optInt(it) + 1) }
        // The percentile index is size × 0.95 rounded down and capped at the last index. For 12
        // latencies it is 11 (the largest value); for 40 it is 38.
        return JSONObject()
            .put("samples", objects.size)
            .put("success", successful)
            .put("success_rate", round(successful.toDouble() / objects.size))
            .put("", if (latencies.isEmpty()) JSONObject.NULL else latencies.average().toLong())
            .put("", if (latencies.isEmpty()) JSONObject.NULL else latencies[(latencies.size * 0.95).toInt().coerceAtMost(latencies.lastIndex)])
            .put("avg_total_ms", if (totals.isEmpty()) JSONObject.NULL else totals.average().toLong())
            .put("timeouts_count", objects.count { it.optBoolean("timeout") })
            .put("error_types_count", errorTypes)
    }

    /**
     * Turns the report into one overall verdict, a failing stage and a list of findings. General
     * warnings come first. The when block then takes the first failing stage in order: baseline,
     * endpoint, core start, routing or tunnel, HTTP, throughput, stability. Two extra warnings are
     * added after it. Every branch assigns overall, stage and summary exactly once.
     */
    private fun diagnose(report: JSONObject, routing: JSONObject, performance: JSONObject): JSONObject {
        val findings = JSONArray()
        fun finding(severity: String, code: String, message: String) {
            findings.put(JSONObject()
                .put("severity", severity)
                .put("code", code)
                .put("message", message))
        }

        // baseReport starts server_sync as false, so this warning appears unless a caller changed
        // it.
        if (!report.optBoolean("server_sync")) {
            finding("warning", "SERVER_SYNC_DISABLED", "Server-side diagnostics were not synchronized, so server-side packet/log correlation is unavailable.")
        }

        val vpnStatus = report.optJSONObject("")
        val wasConnected = vpnStatus?.optBoolean("was_connected_before_test") == true
        // A dirty baseline means the VPN was already up and was not disconnected before the
        // baseline ran.
        val disconnected = report.optJSONObject("test_config")?.optBoolean("disconnect_vpn_for_baseline") == true
        if (wasConnected && !disconnected) {
            finding("warning", "DIRTY_BASELINE", "VPN was already connected and baseline checks were not run from a clean non-VPN state.")
        }

        val vpnRoutingContext = report.optJSONObject("vpn_routing_context")
        if (vpnRoutingContext?.optBoolean("app_level_checks_bypass_vpn") == true) {
            finding("warning", "APP_LEVEL_CHECKS_BYPASS_VPN", "The app is excluded from Android VPN, so app-level public IP and HTTP checks may bypass the tunnel. Tunnel-level SOCKS checks are authoritative.")
        }

        val baseline = report.optJSONObject("")
        // A baseline public IP alone is enough for the baseline to pass, even when every baseline
        // HTTP check failed.
        val baselineHttpOk = anyHttpSuccess(baseline?.optJSONArray("http_tests")) || !baseline?.optString("public_ip").isNullOrBlank()
        // endpointJson does not add reachability. Unless the caller stores it there, both flags
        // read false and the verdict stops at VPN_ENDPOINT_UNREACHABLE.
        val endpointReachability = report.optJSONObject("endpoint")?.optJSONObject("reachability")
        val endpointDnsOk = endpointReachability?.optBoolean("dns_ok") == true
        val endpointTcpOk = endpointReachability?.optBoolean("tcp_connect_ok") == true
        // A missing core_started flag reads as false and stops the verdict at the vpn_connect
        // stage.
        val coreStarted = vpnStatus?.optBoolean("core_started") == true
        val routeValidated = routing.optBoolean("route_validated")
        val publicIpChanged = routing.optBoolean("public_ip_changed")
        val appLevelBypass = report.optJSONObject("vpn_routing_context")?.optBoolean("app_level_checks_bypass_vpn") == true
        val tunnel = report.optJSONObject("tunnel_level")
        val tunnelValidationEnabled = tunnel?.optBoolean("enabled") == true
        val tunnelValidationOk = tunnel?.optBoolean("validated") == true
        val tunnelIpSameAsApp = routing.optBoolean("tunnel_ip_same_as_app_level")
        // With bypass on and a tunnel result present, only tunnel HTTP checks count. App-level
        // checks could have succeeded outside the VPN.
        val postHttpOk = if (appLevelBypass && tunnel != null) {
            anyHttpSuccess(tunnel.optJSONArray("http_tests"))
        } else {
            anyHttpSuccess(report.optJSONObject("")?.optJSONArray("http_tests"))
        }
        val downloadTests = if (appLevelBypass && tunnel != null) {
            tunnel.optJSONArray("download_tests")
        } else {
            report.optJSONObject("")?.optJSONArray("download_tests")
        }
        val download = firstDownload(downloadTests)
        // Needs an error-free first download of more than 100,000 bytes, strictly greater.
        val downloadOk = download != null && download.isNull("error") && download.optLong("bytes_downloaded") > 100_000
        val downloadSpeed = download?.optDouble("", 0.0) ?: 0.0
        // Defaults to 1.0 when stability data is missing or its rate is null, so no stability
        // finding is raised then.
        val stabilityRate = performance.optJSONObject("stability")?.optDouble("success_rate", 1.0) ?: 1.0

        val overall: String
        val stage: String
        val summary: String
        when {
            !baselineHttpOk -> {
                overall = "fail"
                stage = "baseline"
                summary = "Internet without VPN is not working reliably, so VPN cannot be evaluated cleanly."
                finding("fail", "BASELINE_INTERNET_FAILED", "Baseline public IP/HTTP checks failed before VPN connection.")
            }
            !endpointDnsOk || !endpointTcpOk -> {
                overall = "fail"
                stage = "endpoint_reachability"
                summary = "VPN server endpoint is not reachable from the current network."
                finding("fail", "VPN_ENDPOINT_UNREACHABLE", "DNS or TCP connect to the selected VPN endpoint failed before VPN connection.")
            }
            !coreStarted -> {
                overall = "fail"
                stage = "vpn_connect"
                summary = "VPN core did not start successfully."
                finding("fail", "VPN_CORE_NOT_STARTED", "Android service did not report Xray/TUN startup.")
            }
            // Entered when checks go through the VPN or tunnel validation ran. The else branch
            // covers bypass with tunnel validation disabled or absent.
            !appLevelBypass || tunnelValidationEnabled -> {
                // Each inner check runs only if the earlier ones passed, so one run reports at
                // most one of these failures.
                if (appLevelBypass && !tunnelValidationOk) {
                    val failureStage = transportFailureStage(report)
                    overall = "fail"
                    stage = failureStage ?: "routing"
                    // Names the stage reported by the transport diagnostics when it is a
                    // recognised one, and falls back to routing otherwise.
                    summary = "VPN core starts, but tunnel-level validation through Xray local SOCKS failed${observedStageNote(failureStage)}."
                    finding("fail", "TUNNEL_LEVEL_VALIDATION_FAILED", "HTTP/IP checks through the Xray local SOCKS diagnostic inbound failed${observedStageSuffix(failureStage)}.")
                } else if (appLevelBypass && tunnelIpSameAsApp) {
                    overall = "fail"
                    stage = "routing"
                    summary = "Tunnel-level public IP matches app-level public IP. VPN routing is not proven."
                    finding("fail", "TUNNEL_IP_SAME_AS_APP_LEVEL", "Public IP through Xray local SOCKS matches app-level public IP, so tunnel egress does not look different from the client network.")
                } else if (!appLevelBypass && !routeValidated) {
                    overall = "fail"
                    stage = "routing"
                    summary = "VPN core starts, but traffic is not proven to route through VPN: public IP did not change or HTTPS failed."
                    finding("fail", "PUBLIC_IP_NOT_CHANGED", "Public IP before and after VPN is the same or unavailable. Android VPN routing may be broken.")
                } else if (!postHttpOk) {
                    overall = "fail"
                    stage = "http"
                    summary = "Tunnel routing is validated, but HTTP checks through the tunnel failed."
                    finding("fail", "POST_VPN_HTTP_FAILED", "HTTP/HTTPS tests after VPN did not return a successful status.")
                } else if (!downloadOk || downloadSpeed < 0.5) {
                    overall = "warning"
                    stage = "throughput"
                    summary = "VPN routes traffic, but download throughput is degraded or timing out."
                    finding("warning", "THROUGHPUT_DEGRADED", "1 MB download after VPN was too slow, incomplete, or failed.")
                } else if (stabilityRate < 0.75) {
                    overall = "warning"
                    stage = "stability"
                    summary = "VPN works initially, but stability samples show repeated errors or timeouts."
                    finding("warning", "STABILITY_DEGRADED", "Less than 75% of post-VPN stability samples succeeded.")
                } else {
                    overall = ""
                    stage = ""
                    summary = "VPN connectivity validated: public IP changed and HTTPS traffic works through VPN."
                }
            }
            else -> {
                overall = "warning"
                stage = "routing_validation_incomplete"
                summary = "VPN core starts, but tunnel-level validation could not be started. App-level checks may bypass VPN, so routing cannot be judged reliably."
                finding("warning", "TUNNEL_LEVEL_VALIDATION_UNAVAILABLE", "Xray local SOCKS diagnostics did not start or did not return a result.")
            }
        }
        // Added alongside a validated tunnel, so the unchanged app-level IP is explained rather
        // than counted as a failure.
        if (!publicIpChanged && appLevelBypass && tunnelValidationOk) {
            finding("warning", "APP_LEVEL_PUBLIC_IP_UNCHANGED", "App-level public IP did not change, but tunnel-level SOCKS validation succeeded. This is expected when the app is excluded from Android VPN.")
        }
        // Uses the same postHttpOk choice as above, tunnel or app-level, depending on bypass.
        if (publicIpChanged && !postHttpOk) {
            finding("warning", "DPI_OR_HTTP_PATH_SUSPECT", "Endpoint can connect and IP changes, but HTTP/download checks fail; this can indicate DPI throttling, HTTP path issues, or DNS/routing problems.")
        }
        return JSONObject().put("overall", overall).put("stage", stage).put("summary", summary).put("findings", findings)
    }

    /**
     * Reads failure_stage from the xray_transport_diagnostics section the caller stores. Values
     * outside the known set give null, so diagnose reports the generic routing stage.
     */
    private fun transportFailureStage(report: JSONObject): String? {
        val stages = setOf("dns", "tcp_connect", "tls_handshake", "http_transport", "", "vless_handshake", "remote_close")
        return report.optJSONObject("xray_transport_diagnostics")
            ?.optString("failure_stage")
            ?.takeIf { it in stages }
    }

    /**
     * Text appended to the finding message. A null stage adds nothing.
     */
    private fun observedStageSuffix(stage: String?): String = if (stage == null) "" else " at observed stage $stage"
    private fun observedStageNote(stage: String?): String = if (stage == null) "" else "" + stage

    /**
     * True if any entry has a status from 200 to 399. Missing statuses read as 0, and non-object
     * entries read as null, so neither counts. A null array gives false.
     */
    private fun anyHttpSuccess(tests: JSONArray?): Boolean {
        if (tests == null) return false
        return (0 until tests.length()).any { index ->
            tests.optJSONObject(index)?.optInt("status_code") in 200..399
        }
    }

    /**
     * Returns the first object entry. In both phases the 1 MB download is put first, so throughput
     * checks use that file.
     */
    private fun firstDownload(downloads: JSONArray?): JSONObject? {
        if (downloads == null) return null
        return (0 until downloads.length()).asSequence().mapNotNull { downloads.optJSONObject(it) }.firstOrNull()
    }

    /**
     * Averages only error-free checks with a positive total. For example, totals of 100 and 200
     * plus one failed check give 150, and an all-failed array gives null.
     */
    private fun averageTotalMs(tests: JSONArray?): Long? {
        if (tests == null) return null
        val values = (0 until tests.length()).mapNotNull { tests.optJSONObject(it)?.takeIf { item -> item.isNull("error") }?.optLong("total_ms")?.takeIf { ms -> ms > 0 } }
        return if (values.isEmpty()) null else values.average().toLong()
    }

    /**
     * Counts entries whose timeout flag is true. A null array counts as 0.
     */
    private fun countTimeouts(tests: JSONArray?): Int {
        if (tests == null) return 0
        return (0 until tests.length()).count { tests.optJSONObject(it)?.optBoolean("timeout") == true }
    }

    /**
     * Null endpoint fields become explicit JSON null, so the keys stay in the report; a plain
     * Kotlin null would remove them.
     */
    private fun endpointJson(endpoint: EndpointInfo): JSONObject = JSONObject()
        .put("host", endpoint.host ?: JSONObject.NULL)
        .put("port", endpoint.port ?: JSONObject.NULL)
        .put("transport", endpoint.transport)
        .put("security", endpoint.security)
        .put("", endpoint.sni ?: JSONObject.NULL)
        .put("path", endpoint.path ?: JSONObject.NULL)

    /**
     * A failure to read the core version is stored as JSON null instead of failing the whole
     * report.
     */
    private fun appJson(context: Context): JSONObject = JSONObject()
        .put("version", appVersion(context))
        .put("platform", "android")
        .put("xray_core_version", runCatching { Libv2ray.checkVersionX() }.getOrNull() ?: JSONObject.NULL)

    /**
     * Fields this code does not measure are written as JSON null, so the report keeps a fixed
     * shape.
     */
    private fun systemJson(context: Context): JSONObject = JSONObject()
        .put("android_version", Build.VERSION.RELEASE)
        .put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        .put("network_type", networkType(context))
        .put("is_roaming", JSONObject.NULL)
        .put("operator_name", JSONObject.NULL)
        .put("operator_country", JSONObject.NULL)
        .put("timezone", TimeZone.getDefault().id)
        .put("battery_saver", JSONObject.NULL)
        .put("vpn_always_on", JSONObject.NULL)

    /**
     * Checks transports in the order Wi-Fi, cellular, Ethernet, and returns the first match. A
     * missing service, active network or capabilities object gives "unknown".
     */
    private fun networkType(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "unknown"
        val active = manager.activeNetwork ?: return "unknown"
        val caps = manager.getNetworkCapabilities(active) ?: return "unknown"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "unknown"
        }
    }

    private fun appVersion(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from Android P. Older releases use the deprecated Int
        // versionCode, widened to Long.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        return String.format(Locale.US, "", info.versionName ?: "", code)
    }

    /**
     * Uses the monotonic nanoTime clock, so wall-clock changes do not skew durations. The result
     * is rounded down to milliseconds and clamped at 0.
     */
    private fun elapsedMs(startedNs: Long): Long = ((System.nanoTime() - startedNs) / 1_000_000L).coerceAtLeast(0L)

    /**
     * Matches by class name or message text. For example, a SocketTimeoutException matches by its
     * class name even when it has no message.
     */
    private fun isTimeout(error: Throwable): Boolean = error.javaClass.simpleName.contains("Timeout", ignoreCase = true) ||
        (error.message ?: "").contains("timeout", ignoreCase = true) ||
        (error.message ?: "").contains("timed out", ignoreCase = true)

    // Error responses expose their body through errorStream, which may be absent.
    private fun HttpURLConnection.stream(status: Int): InputStream? =
        if (status >= 400) errorStream else inputStream

    private fun round(value: Double): Double = "".format(Locale.US, value).toDouble()
}
