/*
 * Turns the JSON configs of research profiles into per-outbound route candidates, grades each
 * route's probe results into a health status, ranks the routes and writes an auto-route report.
 * extractRoutes reads the proxy outbounds with extractEndpoint and endpointKey, and
 * planConnections drops duplicate servers across profiles to build diagnostic targets.
 * healthFromRoute or healthFromResearchReport map probe JSON to a RouteHealthResult. routeScore
 * and bestRoute then pick a winner, and buildReport with routeJson serializes everything. The
 * object keeps no mutable state, and config JSON that cannot be parsed yields empty route lists
 * rather than exceptions.
 */
package com.alrerio.vpn

import java.time.Instant
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AutoRouteDiagnostics {
    /**
     * Outbounds whose lowercased protocol is not in this collection are neither counted nor turned
     * into routes by extractRoutes.
     */
    private val proxyProtocols = SubscriptionParser.proxyProtocols

    /**
     * Each route is matched back to its outbound by tag, and a target is emitted unless an earlier
     * outbound had the same protocol, settings and streamSettings. Tags are left out of the key,
     * so a standalone profile and an Auto profile holding the same server yield one target. The
     * stable sort on a Boolean puts single-route profiles first, so that target belongs to the
     * standalone profile.
     */
    fun planConnections(profiles: List<ResearchProfile>): List<ConnectionDiagnosticTarget> {
        val result = mutableListOf<ConnectionDiagnosticTarget>()
        val seen = linkedSetOf<String>()
        // Single-route profiles are planned before multi-route (Auto) profiles.
        val ordered = profiles.sortedBy { extractRoutes(it).size > 1 }
        for (profile in ordered) {
            val outbounds = runCatching {
                // Bad config JSON or missing outbounds gives an empty array, so every route of
                // that profile finds no outbound and is skipped.
                JSONObject(profile.configJson).optJSONArray("outbounds") ?: JSONArray()
            }.getOrElse { JSONArray() }
            val routes = extractRoutes(profile)
            for (route in routes) {
                val outbound = (0 until outbounds.length())
                    .asSequence()
                    .mapNotNull { idx -> outbounds.optJSONObject(idx) }
                    .find { it.optString("tag") == route.outboundTag }
                    ?: continue
                val protocol = outbound.optString("protocol").lowercase(Locale.ROOT)
                val settings = outbound.optJSONObject("settings")?.toString().orEmpty()
                val stream = outbound.optJSONObject("streamSettings")?.toString().orEmpty()
                // Missing settings or streamSettings become empty strings, so two such outbounds
                // with the same protocol share one key.
                val dedupeKey = listOf(protocol, settings, stream).joinToString("|")
                if (!seen.add(dedupeKey)) continue
                result += ConnectionDiagnosticTarget(
                    profile = profile,
                    candidate = route,
                    protocol = protocol
                )
            }
        }
        return result
    }

    fun extractRoutes(autoProfile: ResearchProfile): List<AutoRouteCandidate> {
        return runCatching {
            val json = JSONObject(autoProfile.configJson)
            val outbounds = json.optJSONArray("outbounds") ?: JSONArray()
            // Counts every proxy outbound, including those dropped below for a blank tag, and this
            // count decides the naming rule.
            val proxyCount = (0 until outbounds.length()).count { idx ->
                val item = outbounds.optJSONObject(idx) ?: return@count false
                item.optString("protocol").lowercase(Locale.ROOT) in proxyProtocols
            }
            (0 until outbounds.length()).mapNotNull { idx ->
                val outbound = outbounds.optJSONObject(idx) ?: return@mapNotNull null
                val protocol = outbound.optString("protocol").lowercase(Locale.ROOT)
                if (protocol !in proxyProtocols) return@mapNotNull null
                val tag = outbound.optString("tag").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // Underscores become spaces before the tag is parsed into a display name and icon.
                val parsedIdentity = ServerDisplayNameParser.parse(tag.replace('_', ' '))
                val endpoint = extractEndpoint(outbound)
                val routeId = routeProfileId(autoProfile.id, tag)
                AutoRouteCandidate(
                    profileId = routeId,
                    autoProfileId = autoProfile.id,
                    outboundTag = tag,
                    originalName = tag,
                    displayName = if (proxyCount == 1) autoProfile.displayName else parsedIdentity.displayName.ifBlank { tag },
                    icon = if (proxyCount == 1) autoProfile.icon else parsedIdentity.icon,
                    endpoint = endpoint,
                    endpointKey = endpointKey(endpoint)
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * For example, profile "p1" with tag "de_1" gives "p1::route::de_1", which is unique within a
     * profile as long as its tags are.
     */
    fun routeProfileId(autoProfileId: String, outboundTag: String): String =
        "$autoProfileId::route::$outboundTag"

    /**
     * Host "h" with port 443 gives "h:443". A blank or null host, or a port that is null or not
     * positive, gives null.
     */
    fun endpointKey(endpoint: EndpointInfo): String? {
        val host = endpoint.host?.takeIf { it.isNotBlank() }
        val port = endpoint.port?.takeIf { it > 0 }
        return if (host != null && port != null) "$host:$port" else null
    }

    /**
     * The checks run in priority order: reachability, then tunnel validation and HTTP, then
     * throughput. optBoolean reads missing keys as false, so empty input objects end as BLOCKED at
     * endpoint_reachability.
     */
    fun healthFromRoute(
        candidate: AutoRouteCandidate,
        endpointReachability: JSONObject,
        tunnelLevel: JSONObject
    ): RouteHealthResult {
        val dnsOk = endpointReachability.optBoolean("dns_ok")
        val tcpOk = endpointReachability.optBoolean("tcp_connect_ok")
        val validated = tunnelLevel.optBoolean("validated")
        val httpOk = anyHttpSuccess(tunnelLevel.optJSONArray("http_tests"))
        val download = firstDownload(tunnelLevel.optJSONArray("download_tests"))
        // optDouble yields NaN when mbps is absent or not numeric, and that becomes null.
        val downloadMbps = download?.optDouble("mbps")?.takeIf { !it.isNaN() }
        // A download counts as failed on a timeout flag or on a non-null, non-blank error.
        val downloadFailed = download?.optBoolean("timeout") == true ||
            (download != null && !download.isNull("error") && download.optString("error").isNotBlank())
        val throughputWeak = downloadFailed || download?.optBoolean("stalled") == true
        val finalHealth: RouteHealthStatus
        val stage: String
        val summary: String
        when {
            !dnsOk || !tcpOk -> {
                finalHealth = RouteHealthStatus.BLOCKED
                stage = "endpoint_reachability"
                summary = "VPN endpoint is not reachable from this network."
            }
            !validated || !httpOk -> {
                finalHealth = RouteHealthStatus.BLOCKED
                stage = "routing"
                summary = "Tunnel-level HTTP validation failed for this route."
            }
            // A speed of 0.4 Mbps is SLOW, while 0.5 Mbps passes. With no download test at all,
            // both the speed and the weak flag stay unset, so the route is WORKING.
            throughputWeak || (downloadMbps != null && downloadMbps < 0.5) -> {
                finalHealth = RouteHealthStatus.SLOW
                stage = "throughput"
                summary = "Route connects, but download throughput is degraded or timing out."
            }
            else -> {
                finalHealth = RouteHealthStatus.WORKING
                stage = "ok"
                summary = "Route works normally."
            }
        }
        return RouteHealthResult(
            profileId = candidate.profileId,
            profileName = candidate.displayName,
            outboundTag = candidate.outboundTag,
            endpointKey = candidate.endpointKey,
            health = finalHealth,
            stage = stage,
            summary = summary,
            downloadMbps = downloadMbps,
            stabilitySuccessRate = null
        )
    }

    /**
     * A missing diagnosis reads as overall "warning" with stage "unknown", which maps to UNKNOWN.
     * A warning becomes SLOW only for the three listed stages, and any unrecognized overall value
     * is UNKNOWN.
     */
    fun healthFromResearchReport(profile: ResearchProfile, report: JSONObject): RouteHealthResult {
        val diagnosis = report.optJSONObject("diagnosis") ?: JSONObject()
        val performance = report.optJSONObject("performance_summary") ?: JSONObject()
        val overall = diagnosis.optString("overall", "warning")
        val stage = diagnosis.optString("stage", "unknown")
        val health = when {
            overall == "ok" -> RouteHealthStatus.WORKING
            overall == "warning" && (stage == "throughput" || stage == "stability" || stage == "routing_validation_incomplete") -> RouteHealthStatus.SLOW
            overall == "fail" -> RouteHealthStatus.BLOCKED
            else -> RouteHealthStatus.UNKNOWN
        }
        // Prefers the target tag reported by the diagnostic SOCKS block and falls back to the tag
        // XrayConfigBuilder derives from the config. Any exception there gives null.
        val outboundTag = report.optJSONObject("diagnostic_socks")
            ?.optString("target_tag")
            ?.takeIf { it.isNotBlank() }
            ?: runCatching { XrayConfigBuilder.diagnosticOutboundTag(profile.configJson) }.getOrNull()
        return RouteHealthResult(
            profileId = profile.id,
            profileName = profile.displayName,
            outboundTag = outboundTag,
            endpointKey = endpointKey(profile.endpoint),
            health = health,
            stage = stage,
            summary = diagnosis.optString("summary", "Network Research completed."),
            downloadMbps = optDoubleOrNull(performance, "download_mbps_1mb"),
            stabilitySuccessRate = optDoubleOrNull(performance, "stability_success_rate")
        )
    }

    /**
     * The status dominates the score, and download Mbps plus stability rate × 100 only reorder
     * routes within a status. For example, a WORKING route at 12 Mbps with a 0.9 rate scores 10000
     * + 12 + 90 = 10102. Failures at the reachability or routing stages lose a further 500.
     */
    fun routeScore(result: RouteHealthResult): Double {
        val statusScore = when (result.health) {
            RouteHealthStatus.WORKING -> 10_000.0
            RouteHealthStatus.SLOW -> 5_000.0
            RouteHealthStatus.BLOCKED -> 0.0
            RouteHealthStatus.NOT_TESTED -> 100.0
            RouteHealthStatus.UNKNOWN -> 50.0
        }
        val downloadScore = result.downloadMbps ?: 0.0
        val stabilityScore = (result.stabilitySuccessRate ?: 0.0) * 100.0
        val baseline = if (result.stage == "endpoint_reachability" || result.stage == "routing") -500.0 else 0.0
        return statusScore + downloadScore + stabilityScore + baseline
    }

    /**
     * Only WORKING and SLOW routes qualify, and the result is null when none do. On equal scores
     * maxByOrNull keeps the earlier result.
     */
    fun bestRoute(results: List<RouteHealthResult>): RouteHealthResult? =
        results.filter {
            it.health == RouteHealthStatus.WORKING || it.health == RouteHealthStatus.SLOW
        }.maxByOrNull(::routeScore)

    @Throws(JSONException::class)
    fun buildReport(
        autoProfile: ResearchProfile,
        results: List<AutoRouteCheckResult>
    ): JSONObject {
        // A fresh random id is made for each report, so rebuilding from the same results gives a
        // different session_id.
        val sessionId = UUID.randomUUID().toString()
        val routes = JSONArray()
        for (result in results) {
            routes.put(routeJson(result))
        }
        val best = bestRoute(results.map { it.healthResult })
        val recommendation = JSONObject().apply {
            if (best == null) {
                // JSONObject.NULL keeps the best_route key present with an explicit null.
                put("best_route", JSONObject.NULL)
                put("summary", "No working route found on this network.")
            } else {
                put("best_route", JSONObject().apply {
                    put("outbound_tag", best.outboundTag ?: JSONObject.NULL)
                    put("display_name", best.profileName)
                })
                put("summary", "Best checked route: ${best.profileName}.")
            }
        }
        return JSONObject().apply {
            put("schema_version", 1)
            put("session_id", sessionId)
            put("type", "auto_route_diagnostics")
            put("started_at_utc", Instant.now().toString())
            put("finished_at_utc", Instant.now().toString())
            put("auto_profile", JSONObject().apply {
                put("id", autoProfile.id)
                put("name", autoProfile.originalName)
            })
            put("routes", routes)
            put("recommendation", recommendation)
        }
    }

    /**
     * The endpoint reachability and diagnostic SOCKS objects are embedded as given. The tunnel
     * level is reduced to validated, public IP, an HTTP success flag and the first download's
     * mbps.
     */
    @Throws(JSONException::class)
    fun routeJson(result: AutoRouteCheckResult): JSONObject =
        JSONObject().apply {
            val route = result.candidate
            put("profile_id", route.profileId)
            put("outbound_tag", route.outboundTag)
            put("display_name", route.displayName)
            put("icon", route.icon ?: JSONObject.NULL)
            put("endpoint", endpointJson(route.endpoint))
            put("endpoint_reachability", result.endpointReachability)
            put("tunnel_level", JSONObject().apply {
                put("validated", result.tunnelLevel.optBoolean("validated"))
                // opt returns null for an absent public_ip, and org.json's put removes the key for
                // a null value, so the field is omitted rather than set to null.
                put("public_ip", result.tunnelLevel.opt("public_ip"))
                put("http_ok", anyHttpSuccess(result.tunnelLevel.optJSONArray("http_tests")))
                put(
                    "download_mbps",
                    firstDownload(result.tunnelLevel.optJSONArray("download_tests"))?.opt("mbps")
                        ?: JSONObject.NULL
                )
            })
            put("health", result.healthResult.health.wire)
            put("stage", result.healthResult.stage)
            put("summary", result.healthResult.summary)
            put("diagnostic_socks", result.diagnosticSocks)
        }

    /**
     * vless and vmess read the first vnext entry, while the servers-based protocols read the first
     * servers entry or fall back to settings itself. For WireGuard, host and port come from the
     * first peer's endpoint string and take precedence, and a parse failure falls back to the
     * address fields.
     */
    fun extractEndpoint(outbound: JSONObject): EndpointInfo {
        val stream = outbound.optJSONObject("streamSettings")
        val protocol = outbound.optString("protocol").lowercase(Locale.ROOT)
        val settings = outbound.optJSONObject("settings") ?: JSONObject()
        val address = when (protocol) {
            "vless", "vmess" -> settings.optJSONArray("vnext")?.optJSONObject(0)
            "shadowsocks", "trojan", "hysteria", "socks" ->
                settings.optJSONArray("servers")?.optJSONObject(0) ?: settings
            else -> settings
        }
        val wireguardEndpoint = if (protocol == "wireguard") {
            runCatching {
                val peer = settings.optJSONArray("peers")?.optJSONObject(0)
                SubscriptionParser.parseEndpoint(peer?.optString("endpoint").orEmpty())
            }.getOrNull()
        } else null
        // Hysteria and WireGuard get fixed transports, and hysteria also gets fixed tls security.
        // Other protocols use the stream's network and security, defaulting to "raw" and "none".
        val transport = when {
            protocol == "hysteria" -> "hysteria"
            protocol == "wireguard" -> "wireguard"
            else -> stream?.optString("network").orEmpty().ifBlank { "raw" }
        }
        val security = when {
            protocol == "hysteria" -> "tls"
            else -> stream?.optString("security").orEmpty().ifBlank { "none" }
        }
        val host = wireguardEndpoint?.first
            ?: address?.optString("address").orEmpty().ifBlank { null }
        val port = wireguardEndpoint?.second
            ?: address?.optInt("port").takeIf { it != null && it > 0 }
        // A Reality serverName is preferred over a TLS one, and blank values count as missing.
        val sni = stream?.optJSONObject("realitySettings")?.optString("serverName").orEmpty().ifBlank { null }
            ?: stream?.optJSONObject("tlsSettings")?.optString("serverName").orEmpty().ifBlank { null }
        val path = when (transport.lowercase(Locale.ROOT)) {
            "websocket" -> stream?.optJSONObject("wsSettings")?.optString("path").orEmpty().ifBlank { null }
            "httpupgrade" -> stream?.optJSONObject("httpupgradeSettings")?.optString("path").orEmpty().ifBlank { null }
            "xhttp" -> stream?.optJSONObject("xhttpSettings")?.optString("path").orEmpty().ifBlank { null }
            "grpc" -> stream?.optJSONObject("grpcSettings")?.optString("serviceName").orEmpty().ifBlank { null }
            else -> null
        }
        return EndpointInfo(
            host = host,
            port = port,
            transport = transport,
            security = security,
            sni = sni,
            path = path
        )
    }

    @Throws(JSONException::class)
    private fun endpointJson(endpoint: EndpointInfo): JSONObject =
        JSONObject().apply {
            put("host", endpoint.host ?: JSONObject.NULL)
            put("port", endpoint.port ?: JSONObject.NULL)
            put("transport", endpoint.transport)
            put("security", endpoint.security)
            put("sni", endpoint.sni ?: JSONObject.NULL)
            put("path", endpoint.path ?: JSONObject.NULL)
        }

    /**
     * Any status from 200 to 399 counts, so redirects pass. A null array, non-object entries and
     * missing codes, which read as 0, all fail.
     */
    private fun anyHttpSuccess(tests: JSONArray?): Boolean {
        if (tests == null) return false
        return (0 until tests.length()).any { index ->
            val item = tests.optJSONObject(index)
            val code = item?.optInt("status_code") ?: 0
            code in 200..399
        }
    }

    /**
     * Returns the first entry that is an object, skipping others, and later download tests are
     * ignored.
     */
    private fun firstDownload(downloads: JSONArray?): JSONObject? {
        if (downloads == null) return null
        return (0 until downloads.length()).asSequence()
            .mapNotNull { downloads.optJSONObject(it) }
            .firstOrNull()
    }

    /**
     * Gives null for a missing key, for JSON null and for values optDouble cannot read as a
     * number.
     */
    private fun optDoubleOrNull(obj: JSONObject, name: String): Double? =
        if (obj.isNull(name)) null else obj.optDouble(name).takeIf { !it.isNaN() }
}
