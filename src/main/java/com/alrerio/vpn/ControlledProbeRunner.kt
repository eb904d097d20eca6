/*
 * Runs network diagnostics for each outbound in a research profile and returns one JSON report.
 * `run` resolves each outbound's server host and makes three TCP connects over the underlying
 * network, then pings `/diagnostics/ping` at the diagnostics base URL over the underlying and the
 * VPN network, then adds a per-outbound HTTPS entry. The dns, tcp and per-outbound arrays are
 * built in outbound order, and `mergeOutboundDiagnostics` joins them by index. Every probe record
 * starts as a copy of `pathMeta` output made by `baseProbe`, so all records share the same routing
 * fields.
 */
package com.alrerio.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state; every call builds fresh JSON objects, so calls do not affect each other.
 */
object ControlledProbeRunner {
    /**
     * Applies to each TCP connect attempt separately; three attempts per outbound can wait up to
     * 15 seconds in total.
     */
    private const val TCP_TIMEOUT_MS = 5_000
    /**
     * Used as both the connect and the read timeout of an HTTPS probe.
     */
    private const val HTTP_TIMEOUT_MS = 10_000
    private const val USER_AGENT = "AlreRio/0.4 diagnostics"

    /**
     * Both `findNetwork` results may be null; the probes then fall back to default routing, and
     * `pathMeta` records `bind_method` "default" with a null network handle.
     */
    fun run(
        context: Context,
        profile: ResearchProfile,
        diagnosticsBaseUrl: String,
    ): JSONObject {
        val outbounds = StageDiagnostics.parseOutbounds(profile.configJson)
        val underlyingNetwork = findNetwork(context, requireVpn = false)
        val vpnNetwork = findNetwork(context, requireVpn = true)
        val dns = JSONArray()
        val tcp = JSONArray()
        // DNS and TCP results are appended in the same loop, so `dns[i]` and `tcp[i]` always
        // belong to `outbounds[i]`.
        for (index in 0 until outbounds.length()) {
            val outbound = outbounds.getJSONObject(index)
            dns.put(dnsProbe(outbound, underlyingNetwork, ProbePath.UNDERLYING))
            tcp.put(tcpReachability(outbound, underlyingNetwork, ProbePath.UNDERLYING))
        }
        val directControl = httpsControlProbe(diagnosticsBaseUrl, underlyingNetwork, ProbePath.UNDERLYING, null)
        val vpnControl = httpsControlProbe(diagnosticsBaseUrl, vpnNetwork, ProbePath.VPN, null)
        val perOutbound = JSONArray()
        // `socksPort` is null here, so each entry is NOT_RUN or DEFERRED and never PASS; in this
        // report every merged result is therefore BLOCKED_OR_UNREACHABLE or INCONCLUSIVE.
        for (index in 0 until outbounds.length()) {
            val outbound = outbounds.getJSONObject(index)
            perOutbound.put(
                perOutboundHttpsProbe(
                    outbound = outbound,
                    diagnosticsBaseUrl = diagnosticsBaseUrl,
                    socksPort = null,
                ),
            )
        }
        return JSONObject()
            .put("dns", dns)
            .put("tcp_reachability", tcp)
            .put("https_control_direct", directControl)
            .put("https_control_vpn", vpnControl)
            .put("per_outbound_https", perOutbound)
            .put("outbound_diagnostics", mergeOutboundDiagnostics(outbounds, dns, tcp, perOutbound))
    }

    /**
     * Records `bind_success` true only when a SOCKS port is given; `network` stays null, so the
     * network handle is null and `bind_method` is "local_socks".
     */
    fun perOutboundHttpsProbe(
        outbound: JSONObject,
        diagnosticsBaseUrl: String,
        socksPort: Int?,
    ): JSONObject {
        val tag = outbound.optString("tag")
        val meta = pathMeta(ProbePath.PER_OUTBOUND, null, socksPort != null, false)
            .put("outbound_tag", tag)
        // A blank base URL is checked before the port, so it yields NOT_RUN even when a port is
        // given.
        if (diagnosticsBaseUrl.isBlank()) {
            return baseProbe("per_outbound_https", ProbePath.PER_OUTBOUND, meta)
                .put("status", "NOT_RUN")
                .put("error_code", "DIAGNOSTICS_BASE_URL_MISSING")
        }
        if (socksPort == null) {
            return baseProbe("per_outbound_https", ProbePath.PER_OUTBOUND, meta)
                .put("status", "DEFERRED_TO_ROUTE_DIAGNOSTICS")
                .put("error_code", "PER_OUTBOUND_PROBE_DEFERRED")
                .put("per_outbound_probe_status", "DEFERRED_TO_ROUTE_DIAGNOSTICS")
                .put("message", "Per-outbound HTTPS requires a temporary diagnostic SOCKS inbound pinned to this outbound.")
        }
        // The proxy is on loopback, and `httpsProbe` takes the proxy branch, which ignores any
        // network.
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
        return httpsProbe(
            label = "per_outbound_https",
            baseUrl = diagnosticsBaseUrl,
            path = ProbePath.PER_OUTBOUND,
            network = null,
            proxy = proxy,
            extraMeta = meta,
        )
    }

    /**
     * Joins the three probe arrays to the outbounds by index; a missing entry becomes an empty
     * object, whose empty status is neither FAIL nor PASS.
     */
    private fun mergeOutboundDiagnostics(
        outbounds: JSONArray,
        dns: JSONArray,
        tcp: JSONArray,
        perOutbound: JSONArray,
    ): JSONArray {
        val merged = JSONArray()
        for (index in 0 until outbounds.length()) {
            // The outbound is copied through its JSON text, so the later puts never change the
            // caller's `outbounds` array.
            val base = JSONObject(outbounds.getJSONObject(index).toString())
            val reachability = tcp.optJSONObject(index) ?: JSONObject()
            val dnsProbe = dns.optJSONObject(index) ?: JSONObject()
            val per = perOutbound.optJSONObject(index) ?: JSONObject()
            base.put("dns", dnsProbe)
                .put("reachability", reachability)
                .put("per_outbound_https_probe", per)
                .put(
                    "handshake",
                    JSONObject().put("status", if (per.optString("status") == "PASS") "PASS" else "INCONCLUSIVE").put("source", if (per.optString("status") == "PASS") "controlled_probe" else "none"),
                )
                .put("traffic", JSONObject().put("uplink_bytes", 0L).put("downlink_bytes", 0L).put("first_uplink_at_utc", JSONObject.NULL).put("first_downlink_at_utc", JSONObject.NULL).put("ttfb_ms", JSONObject.NULL))
                .put(
                    "result",
                    when {
                        // Reachability is checked first, so TCP FAIL with per-outbound PASS gives
                        // BLOCKED_OR_UNREACHABLE; a DEGRADED TCP status is not FAIL and falls
                        // through.
                        reachability.optString("status") == "FAIL" -> "BLOCKED_OR_UNREACHABLE"
                        per.optString("status") == "PASS" -> "WORKING"
                        else -> "INCONCLUSIVE"
                    },
                )
            merged.put(base)
        }
        return merged
    }

    private fun dnsProbe(outbound: JSONObject, network: Network?, path: ProbePath): JSONObject {
        val host = outbound.optString("server_host")
        val meta = pathMeta(path, network, network != null, false)
            .put("outbound_tag", outbound.optString("tag"))
        val started = Instant.now().toString()
        val startNanos = System.nanoTime()
        // A blank host fails at once, without the host, start time or addresses fields.
        if (host.isBlank()) {
            return baseProbe("dns", path, meta).put("status", "FAIL").put("error_code", "SERVER_DNS_FAILED").put("duration_ms", 0)
        }
        return runCatching {
            // With a network, the lookup goes through that network's resolver; without one,
            // through the process-wide resolver.
            val addresses = (network?.getAllByName(host)?.toList() ?: InetAddress.getAllByName(host).toList())
                .mapNotNull { it.hostAddress }
            baseProbe("dns", path, meta)
                .put("status", if (addresses.isEmpty()) "FAIL" else "PASS")
                .put("host", host)
                .put("started_at_utc", started)
                .put("duration_ms", elapsedMs(startNanos))
                .put("addresses", JSONArray(addresses))
                .put("error", JSONObject.NULL)
                .put("error_code", if (addresses.isEmpty()) "SERVER_DNS_FAILED" else JSONObject.NULL)
        }.getOrElse { error ->
            baseProbe("dns", path, meta)
                .put("status", "FAIL")
                .put("host", host)
                .put("started_at_utc", started)
                .put("duration_ms", elapsedMs(startNanos))
                .put("addresses", JSONArray())
                .put("error", error.message ?: error.javaClass.simpleName)
                .put("error_code", "SERVER_DNS_FAILED")
        }
    }

    /**
     * Runs three sequential connects and reduces them to PASS (3 successes), DEGRADED (1–2) or
     * FAIL (0).
     */
    private fun tcpReachability(outbound: JSONObject, network: Network?, path: ProbePath): JSONObject {
        val host = outbound.optString("server_host")
        val port = outbound.optInt("server_port", -1)
        val attempts = JSONArray()
        repeat(3) {
            attempts.put(tcpAttempt(host, port, network, path, outbound.optString("tag")))
        }
        // Only attempts with status "success" count; their durations are sorted for the median.
        val successDurations = jsonObjects(attempts).filter { it.optString("status") == "success" }.map { it.optLong("duration_ms") }.sorted()
        // Takes the element at index size/2: successes [12, 30, 45] give 30, and two successes
        // [12, 30] also give 30.
        val median = successDurations.getOrNull(successDurations.size / 2).takeIf { successDurations.isNotEmpty() }
        val status = when {
            successDurations.size == 3 -> "PASS"
            successDurations.isNotEmpty() -> "DEGRADED"
            else -> "FAIL"
        }
        val meta = pathMeta(path, network, network != null, false).put("outbound_tag", outbound.optString("tag"))
        return baseProbe("tcp_reachability", path, meta)
            .put("status", status)
            .put("host", host)
            .put("port", port)
            .put("attempts", attempts)
            .put("median_connect_ms", median ?: JSONObject.NULL)
            .put("error_code", if (status == "FAIL") jsonObjects(attempts).firstOrNull()?.optString("error_code") ?: "SERVER_UNREACHABLE" else JSONObject.NULL)
    }

    private fun tcpAttempt(host: String, port: Int, network: Network?, path: ProbePath, tag: String): JSONObject {
        val started = Instant.now().toString()
        val startNanos = System.nanoTime()
        val meta = pathMeta(path, network, network != null, false).put("outbound_tag", tag)
        // A blank host or a port outside 1..65535, including the -1 default for a missing port,
        // fails without timing fields.
        if (host.isBlank() || port !in 1..65535) {
            return baseProbe("tcp_attempt", path, meta).put("status", "failed").put("error_code", "SERVER_UNREACHABLE")
        }
        return runCatching {
            // A network's socket factory makes a socket bound to that network; otherwise a plain
            // socket uses default routing.
            val socket = network?.socketFactory?.createSocket() ?: Socket()
            // `use` closes the socket right after connecting, so the duration covers only the
            // connect.
            socket.use { it.connect(InetSocketAddress(host, port), TCP_TIMEOUT_MS) }
            baseProbe("tcp_attempt", path, meta)
                .put("status", "success")
                .put("started_at_utc", started)
                .put("duration_ms", elapsedMs(startNanos))
                .put("error_code", JSONObject.NULL)
        }.getOrElse { error ->
            val message = error.message.orEmpty().lowercase()
            val type = error.javaClass.simpleName
            // The timeout test runs first and the class-name check is case-sensitive; for example,
            // a message "Connection reset by peer" maps to SERVER_TCP_RESET.
            val code = when {
                type.contains("Timeout") || message.contains("timed out") -> "SERVER_TCP_CONNECT_TIMEOUT"
                message.contains("refused") -> "SERVER_TCP_CONNECTION_REFUSED"
                message.contains("reset") -> "SERVER_TCP_RESET"
                else -> "SERVER_UNREACHABLE"
            }
            // Only "success" counts in `tcpReachability`; these other statuses are for reading the
            // attempt list.
            val status = when (code) {
                "SERVER_TCP_CONNECT_TIMEOUT" -> "timeout"
                "SERVER_TCP_CONNECTION_REFUSED" -> "refused"
                "SERVER_TCP_RESET" -> "reset"
                else -> "failed"
            }
            baseProbe("tcp_attempt", path, meta)
                .put("status", status)
                .put("started_at_utc", started)
                .put("duration_ms", elapsedMs(startNanos))
                .put("error_code", code)
                .put("error", error.message ?: error.javaClass.simpleName)
        }
    }

    private fun httpsControlProbe(baseUrl: String, network: Network?, path: ProbePath, proxy: Proxy?): JSONObject {
        if (baseUrl.isBlank()) {
            return baseProbe("https_control", path, pathMeta(path, network, network != null, false))
                .put("status", "NOT_RUN")
                .put("error_code", "DIAGNOSTICS_BASE_URL_MISSING")
        }
        return httpsProbe("https_control", baseUrl, path, network, proxy, pathMeta(path, network, network != null, false))
    }

    private fun httpsProbe(
        label: String,
        baseUrl: String,
        path: ProbePath,
        network: Network?,
        proxy: Proxy?,
        extraMeta: JSONObject,
    ): JSONObject {
        // Trailing slashes are trimmed first, so a base ending in "/" or "//" still yields a
        // single "/diagnostics/ping".
        val url = "${baseUrl.trimEnd('/')}/diagnostics/ping"
        val started = Instant.now().toString()
        val startNanos = System.nanoTime()
        // Kept outside `runCatching` so a failure record still reports the status code, bytes and
        // first-byte time reached before the exception.
        var firstByteMs: Long? = null
        var bytes = 0L
        var statusCode: Int? = null
        return runCatching {
            val javaUrl = URL(url)
            val connection = (
                if (proxy != null) {
                    // A proxy takes precedence over a network; both null means the default route.
                    javaUrl.openConnection(proxy)
                } else {
                    network?.openConnection(javaUrl) ?: javaUrl.openConnection()
                }
                ) as HttpURLConnection
            connection.connectTimeout = HTTP_TIMEOUT_MS
            connection.readTimeout = HTTP_TIMEOUT_MS
            connection.setRequestProperty("User-Agent", USER_AGENT)
            try {
                connection.connect()
                val code = connection.responseCode
                statusCode = code
                // Codes of 400 and above read the error stream, which may be null; the body is
                // then skipped and `bytes` stays 0.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                stream?.use { input ->
                    val buffer = ByteArray(1025)
                    // Reads until the body ends or passes 1024 bytes. `ttfb_ms` is the time until
                    // the first read returned data.
                    val buffered = BufferedInputStream(input)
                    // Each read asks for at most 1025 - bytes, so at most 1025 bytes are counted;
                    // 1024 bytes keeps looping until end of stream, while 1025 stops and fails the
                    // size check. Data is overwritten at offset 0 because only the count is used.
                    while (bytes <= 1024) {
                        val read = buffered.read(buffer, 0, (buffer.size - bytes).toInt())
                        if (read <= 0) break
                        if (firstByteMs == null) firstByteMs = elapsedMs(startNanos)
                        bytes += read.toLong()
                    }
                }
                // A 204 or a small 2xx body counts as a valid ping response.
                val ok = code == 204 || (code in 200..299 && bytes <= 1024)
                baseProbe(label, path, extraMeta)
                    .put("status", if (ok) "PASS" else "FAIL")
                    .put("url", url)
                    .put("started_at_utc", started)
                    .put("status_code", code)
                    .put("ttfb_ms", firstByteMs ?: JSONObject.NULL)
                    .put("total_ms", elapsedMs(startNanos))
                    .put("response_bytes", bytes)
                    .put("error", JSONObject.NULL)
                    .put("error_code", if (ok) JSONObject.NULL else "HTTPS_CONTROL_UNEXPECTED_RESPONSE")
            } finally {
                // Runs even when reading throws, after which `getOrElse` builds the FAIL record.
                connection.disconnect()
            }
        }.getOrElse { error ->
            baseProbe(label, path, extraMeta)
                .put("status", "FAIL")
                .put("url", url)
                .put("started_at_utc", started)
                .put("status_code", statusCode ?: JSONObject.NULL)
                .put("ttfb_ms", firstByteMs ?: JSONObject.NULL)
                .put("total_ms", elapsedMs(startNanos))
                .put("response_bytes", bytes)
                .put("error", error.message ?: error.javaClass.simpleName)
                .put("error_code", if (isTimeout(error)) "HTTPS_CONTROL_TIMEOUT" else "HTTPS_CONTROL_FAILED")
        }
    }

    // Picks the first VPN network, or the first non-VPN network with internet; falls back to the active network for the non-VPN case.
    private fun findNetwork(context: Context, requireVpn: Boolean): Network? {
        // If the service is missing or not a ConnectivityManager, both lookups return null and the
        // probes use default routing.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        // "First" follows the order `allNetworks` returns; networks without capabilities are
        // skipped.
        return manager.allNetworks.firstOrNull { network ->
            val caps = manager.getNetworkCapabilities(network) ?: return@firstOrNull false
            if (requireVpn) caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) else !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } ?: if (requireVpn) null else manager.activeNetwork
    }

    /**
     * PER_OUTBOUND always reports "local_socks" regardless of network; every caller in this object
     * passes `vpnBypassed` false.
     */
    private fun pathMeta(path: ProbePath, network: Network?, bindSuccess: Boolean, vpnBypassed: Boolean): JSONObject =
        JSONObject()
            .put("requested_path", path.name)
            .put("actual_network_handle", network?.networkHandle?.toString() ?: JSONObject.NULL)
            .put("bind_method", if (path == ProbePath.PER_OUTBOUND) "local_socks" else if (network != null) "android_network" else "default")
            .put("bind_success", bindSuccess)
            .put("vpn_bypassed", vpnBypassed)

    /**
     * Copies `meta` through its JSON text so the caller's later puts never change the shared meta
     * object.
     */
    private fun baseProbe(label: String, path: ProbePath, meta: JSONObject): JSONObject =
        JSONObject(meta.toString()).put("label", label).put("requested_path", path.name)

    /**
     * Uses the monotonic clock and truncates, so 1,999,999 ns gives 1 ms; negative values become
     * 0.
     */
    private fun elapsedMs(startedNs: Long): Long = ((System.nanoTime() - startedNs) / 1_000_000L).coerceAtLeast(0L)

    /**
     * Matches the class name and message case-insensitively, so both a SocketTimeoutException and
     * a message "Read timed out" count as timeouts.
     */
    private fun isTimeout(error: Throwable): Boolean =
        error.javaClass.simpleName.contains("Timeout", ignoreCase = true) || (error.message ?: "").contains("timed out", ignoreCase = true)

    /**
     * Entries that are not JSON objects are skipped, so the list can be shorter than the array.
     */
    private fun jsonObjects(array: JSONArray): List<JSONObject> =
        buildList {
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let(::add)
            }
        }
}
