/*
 * Produces Xray JSON config strings, either built from a parsed ProxyNode or taken from an
 * imported raw JSON object, and amends stored configs for diagnostics. build assembles a fixed
 * skeleton in which one rule sends the tun-in inbound to the outbound tagged "proxy";
 * buildProxyOutbound fills that outbound per protocol, and buildStreamSettings adds the transport
 * and security blocks. buildFromRawConfig keeps the user's JSON but wraps a bare outbound, strips
 * metadata, forces debug logging and stats counters, and adds a tun inbound if none exists.
 * withDiagnosticSocksInbound and the diagnosticRoute functions find the outbound or balancer that
 * VPN traffic reaches, then add a loopback socks inbound whose routing rule is placed first.
 */
package com.alrerio.vpn

import org.json.JSONArray
import org.json.JSONObject

/** Builds Xray JSON configs from parsed nodes and from raw imported configs. */
object XrayConfigBuilder {
    /**
     * The proxy outbound comes first in the array, so Xray also uses it for traffic that no rule
     * matches; the freedom outbound tagged "direct" is only an extra target. The single routing
     * rule points at "proxy", the tag every protocol branch sets. An unsupported protocol makes
     * the build throw ProfileImportException.
     */
    fun build(node: ProxyNode): String =
        JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("stats", JSONObject())
            .put("policy", buildPolicy())
            .put("dns", buildDns())
            .put("inbounds", JSONArray().put(buildTunInbound()))
            .put(
                "outbounds",
                JSONArray()
                    .put(buildProxyOutbound(node))
                    .put(JSONObject().put("tag", "direct").put("protocol", "freedom")),
            )
            .put("routing", buildRouting())
            .toString(2)

    /**
     * Uses a raw Xray JSON object as imported, wrapping a bare outbound object into a full config.
     * Client metadata keys are stripped; debug logging, stats/policy and a tun inbound are ensured.
     */
    fun buildFromRawConfig(configJson: String): String {
        val parsed = JSONObject(configJson)
        // The input counts as a full config when any of the four top-level keys is present;
        // otherwise the whole object is taken as one outbound. For example,
        // {"protocol":"vless","settings":{...}} has none of them, so it is wrapped, with a
        // "direct" freedom outbound added after it.
        val root =
            if (parsed.has("outbounds") || parsed.has("inbounds") || parsed.has("routing") || parsed.has("dns")) {
                JSONObject(parsed.toString())
            } else {
                JSONObject()
                    .put("log", JSONObject().put("loglevel", "warning"))
                    .put(
                        "outbounds",
                        JSONArray()
                            .put(sanitizeMetadata(JSONObject(parsed.toString())))
                            .put(JSONObject().put("tag", "direct").put("protocol", "freedom")),
                    )
            }
        sanitizeMetadata(root)
        // This runs after the wrapper has set "warning", so every config returned here ends up
        // with loglevel "debug". A wrapped config gets no routing section, so tun traffic falls to
        // the first outbound, which is the imported one.
        enableDebugLog(root)
        ensureStatsAndPolicy(root)
        ensureTunInbound(root)
        return root.toString(2)
    }

    /** Resolves the tag of the route target used for diagnostics. */
    fun diagnosticOutboundTag(configJson: String): String =
        diagnosticRouteTarget(configJson).tag

    /**
     * Throws IllegalArgumentException when no single route target can be found; see
     * resolveDiagnosticRouteTarget.
     */
    fun diagnosticRouteTarget(configJson: String): DiagnosticRouteTarget =
        resolveDiagnosticRouteTarget(JSONObject(configJson))

    /**
     * JSONObject.NULL is used because put with a Kotlin null would drop the key, and the key must
     * stay present. When type is "outbound" or "balancer", exactly one of outbound_tag and
     * balancer_tag holds the tag.
     */
    fun diagnosticRouteMetadata(target: DiagnosticRouteTarget): JSONObject =
        JSONObject()
            .put("target_type", target.type)
            .put("target_tag", target.tag)
            .put("outbound_tag", if (target.type == "outbound") target.tag else JSONObject.NULL)
            .put("balancer_tag", if (target.type == "balancer") target.tag else JSONObject.NULL)

    /**
     * Adds an isolated loopback socks inbound for diagnostics. Its traffic is routed to
     * [forcedTargetTag] when given, otherwise to the target that the VPN traffic is routed to.
     */
    @JvmOverloads
    fun withDiagnosticSocksInbound(
        configJson: String,
        port: Int,
        forcedTargetTag: String? = null,
        forcedTargetType: String = "outbound",
    ): String {
        val root = JSONObject(configJson)
        // Debug logging is forced so that diagnostic runs always produce verbose logs.
        enableDebugLog(root)
        // A blank forced tag counts as absent and falls back to the route VPN traffic takes. The
        // type is validated, so "Balancer" becomes "balancer", while a value such as "direct"
        // throws.
        val target =
            forcedTargetTag?.takeIf { it.isNotBlank() }?.let {
                DiagnosticRouteTarget(normalizeDiagnosticTargetType(forcedTargetType), it)
            } ?: resolveDiagnosticRouteTarget(root)
        val inbounds = root.optJSONArray("inbounds") ?: JSONArray().also { root.put("inbounds", it) }
        var replaced = false
        // Every existing inbound tagged diagnostic-socks is rebound to loopback and the new port
        // rather than duplicated, so calling this again on its own output only changes the port.
        for (i in 0 until inbounds.length()) {
            val inbound = inbounds.optJSONObject(i) ?: continue
            if (inbound.optString("tag") == "diagnostic-socks") {
                inbound.put("listen", "127.0.0.1").put("port", port)
                replaced = true
            }
        }
        if (!replaced) {
            inbounds.put(
                JSONObject()
                    .put("tag", "diagnostic-socks")
                    .put("listen", "127.0.0.1")
                    .put("port", port)
                    .put("protocol", "socks")
                    .put("settings", JSONObject().put("auth", "noauth").put("udp", false)),
            )
        }
        val routing = root.optJSONObject("routing") ?: JSONObject().also { root.put("routing", it) }
        val existingRules = routing.optJSONArray("rules") ?: JSONArray().also { routing.put("rules", it) }
        // The rule key depends on the target kind: Xray takes balancerTag for balancers and
        // outboundTag for single outbounds.
        val diagnosticRule =
            JSONObject()
                .put("type", "field")
                .put("inboundTag", JSONArray().put("diagnostic-socks"))
                .put(if (target.type == "balancer") "balancerTag" else "outboundTag", target.tag)
        // The new rules array starts with the diagnostic rule, and Xray applies the first matching
        // rule, so no existing rule can capture the diagnostic traffic.
        val rules = JSONArray().put(diagnosticRule)
        for (i in 0 until existingRules.length()) {
            val rule = existingRules.optJSONObject(i)
            val inboundTags = rule?.optJSONArray("inboundTag")
            // Earlier diagnostic rules are dropped by searching the inboundTag array's JSON text
            // for the substring. Entries that are not objects, and rules without inboundTag, pass
            // through unchanged and keep their order.
            if (rule == null || inboundTags == null || inboundTags.toString().contains("diagnostic-socks").not()) {
                rules.put(rule)
            }
        }
        routing.put("rules", rules)
        return root.toString(2)
    }

    /**
     * Rules are scanned in order. The first rule that has an inboundTag of tun-in, socks or http
     * and a usable target decides the result, and balancerTag wins over outboundTag within that
     * rule.
     */
    private fun resolveDiagnosticRouteTarget(root: JSONObject): DiagnosticRouteTarget {
        val routing = root.optJSONObject("routing")
        val rules = routing?.optJSONArray("rules") ?: JSONArray()
        for (i in 0 until rules.length()) {
            val rule = rules.optJSONObject(i) ?: continue
            val inboundTags = rule.optJSONArray("inboundTag") ?: continue
            val routesVpnTraffic = (0 until inboundTags.length()).any {
                inboundTags.optString(it) in setOf("tun-in", "socks", "http")
            }
            if (routesVpnTraffic) {
                rule.optString("balancerTag").takeIf { it.isNotBlank() }?.let {
                    return DiagnosticRouteTarget("balancer", it)
                }
                rule.optString("outboundTag").takeIf {
                    // Targets "direct" and "blocked" are skipped, so the scan continues to later
                    // rules rather than returning them.
                    it.isNotBlank() && it !in setOf("direct", "blocked")
                }?.let {
                    return DiagnosticRouteTarget("outbound", it)
                }
            }
        }
        // Fallback when no rule names a target: count the outbounds whose lowercased protocol is
        // in SubscriptionParser.proxyProtocols, taking "proxy" as the tag when none is set. A
        // config built by build, with a "proxy" outbound and a "direct" freedom outbound, resolves
        // here only when freedom is outside that set.
        val proxyTags = (0 until (root.optJSONArray("outbounds") ?: JSONArray()).length()).mapNotNull { index ->
            val outbound = root.optJSONArray("outbounds")?.optJSONObject(index) ?: return@mapNotNull null
            if (outbound.optString("protocol").lowercase() in SubscriptionParser.proxyProtocols) {
                outbound.optString("tag").takeIf { it.isNotBlank() } ?: "proxy"
            } else {
                null
            }
        }
        return when (proxyTags.size) {
            1 -> DiagnosticRouteTarget("outbound", proxyTags.single())
            // Zero or several candidates throw, because picking one would make the diagnostic test
            // an arbitrary outbound.
            0 -> throw IllegalArgumentException("No proxy outbound is available for diagnostics")
            else -> throw IllegalArgumentException("Multiple proxy outbounds require an explicit selected route")
        }
    }

    /**
     * Comparison is case-insensitive, and the lowercased value is returned.
     */
    private fun normalizeDiagnosticTargetType(value: String): String =
        value.lowercase().takeIf { it == "outbound" || it == "balancer" }
            ?: throw IllegalArgumentException("Unsupported diagnostic target type: $value")

    /** Returns the stored config, compacted, as the only runtime candidate. */
    fun runtimeCandidates(configJson: String): List<RuntimeConfigCandidate> {
        // Parsing first means invalid JSON throws JSONException here instead of reaching the
        // runtime, and the whitespace added by toString(2) is removed.
        val compactJson = JSONObject(configJson).toString()
        return listOf(RuntimeConfigCandidate("original", compactJson))
    }

    /**
     * The DNS module resolves to IPv4 addresses only and queries these two fixed servers.
     */
    private fun buildDns(): JSONObject =
        JSONObject()
            .put("queryStrategy", "UseIPv4")
            .put("servers", JSONArray().put("1.1.1.1").put("8.8.8.8"))

    /**
     * These four flags, together with the empty "stats" object, turn on traffic counters per
     * inbound and per outbound.
     */
    private fun buildPolicy(): JSONObject =
        JSONObject().put(
            "system",
            JSONObject()
                .put("statsInboundUplink", true)
                .put("statsInboundDownlink", true)
                .put("statsOutboundUplink", true)
                .put("statsOutboundDownlink", true),
        )
    /**
     * The inbound is marked internal so it can also be built outside this object. Sniffing
     * replaces the destination with the domain found in HTTP, TLS or QUIC traffic, so domain-based
     * routing still works for connections made by IP.
     */
    internal fun buildTunInbound(): JSONObject =
        JSONObject()
            .put("tag", "tun-in")
            .put("port", 0)
            .put("protocol", "tun")
            .put(
                "settings",
                JSONObject()
                    .put("name", "alrerio0")
                    .put("mtu", 1500)
                    .put("dns", JSONArray().put("1.1.1.1").put("8.8.8.8")),
            )
            .put(
                "sniffing",
                JSONObject()
                    .put("enabled", true)
                    .put("destOverride", JSONArray().put("http").put("tls").put("quic")),
            )

    /**
     * VLESS has its own builder because its user object and flow field differ. All other protocols
     * share the server object below, with address and port.
     */
    private fun buildProxyOutbound(node: ProxyNode): JSONObject {
        if (node.protocol == "vless") return buildVlessOutbound(node)
        val outbound = JSONObject().put("tag", "proxy").put("protocol", node.protocol)
        val server = JSONObject().put("address", node.address).put("port", node.port)
        when (node.protocol) {
            "vmess" -> {
                // When the "scy" parameter is blank, the vmess cipher defaults to "auto".
                val user = JSONObject()
                    .put("id", node.parameter("id"))
                    .put("security", node.parameter("scy").ifBlank { "auto" })
                outbound
                    .put("settings", JSONObject().put("vnext", JSONArray().put(server.put("users", JSONArray().put(user)))))
                    .put("streamSettings", buildStreamSettings(node))
            }
            "trojan" -> outbound
                .put("settings", server.put("password", node.parameter("password")))
                .put("streamSettings", buildStreamSettings(node))
            "shadowsocks" -> outbound.put(
                "settings",
                server
                    .put("method", node.parameter("method"))
                    .put("password", node.parameter("password")),
            )
            "socks" -> {
                // A password is only written when a user name is set; a password without a user is
                // dropped.
                if (node.parameter("user").isNotBlank()) server.put("user", node.parameter("user")).put("pass", node.parameter("pass"))
                outbound.put("settings", server)
            }
            "wireguard" -> {
                // An address containing ':' is taken as IPv6 and bracketed, so "2001:db8::1" with
                // port 51820 becomes "[2001:db8::1]:51820". The peer always routes all IPv4 and
                // IPv6 traffic.
                val peer = JSONObject()
                    .put("endpoint", "${if (node.address.contains(':')) "[${node.address}]" else node.address}:${node.port}")
                    .put("publicKey", node.parameter("publickey"))
                    .put("allowedIPs", JSONArray().put("0.0.0.0/0").put("::/0"))
                peer.putIfNotBlank("preSharedKey", node.parameter("presharedkey"))
                node.parameter("keepalive").toIntOrNull()?.let { peer.put("keepAlive", it) }
                val settings = JSONObject()
                    .put("secretKey", node.parameter("secretkey"))
                    .put("noKernelTun", true)
                    .put("mtu", node.parameter("mtu").toIntOrNull() ?: 1420)
                    .put("domainStrategy", "ForceIP")
                    .put("peers", JSONArray().put(peer))
                if (node.parameter("address").isNotBlank()) {
                    settings.put("address", JSONArray(node.parameter("address").split(',').map { it.trim() }))
                }
                if (node.parameter("reserved").isNotBlank()) {
                    // Each reserved value must be an integer: "1, 2,3" gives [1,2,3], while a
                    // non-numeric part throws NumberFormatException.
                    settings.put("reserved", JSONArray(node.parameter("reserved").split(',').map { it.trim().toInt() }))
                }
                outbound.put("settings", settings)
            }
            "hysteria" -> outbound
                .put("settings", server.put("version", 2))
                .put(
                    "streamSettings",
                    JSONObject()
                        .put("network", "hysteria")
                        .put("security", "tls")
                        .put("tlsSettings", buildTlsSettings(node))
                        .put("hysteriaSettings", JSONObject().put("version", 2).put("auth", node.parameter("auth"))),
                )
            else -> throw ProfileImportException(R.string.import_invalid_profile)
        }
        return outbound
    }

    private fun buildVlessOutbound(node: ProxyNode): JSONObject {
        val network = normalizeNetwork(node.transport)
        val user = JSONObject()
            .put("id", node.parameter("id"))
            .put("encryption", node.parameter("encryption").ifBlank { "none" })
        // Flow is only written for the raw transport; with any other network it is left out even
        // when the parameter is set.
        if (network == "raw") user.putIfNotBlank("flow", node.parameter("flow"))
        val server = JSONObject()
            .put("address", node.address)
            .put("port", node.port)
            .put("users", JSONArray().put(user))
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", buildStreamSettings(node))
    }

    private fun buildRouting(outboundTag: String = "proxy"): JSONObject =
        JSONObject()
            .put("domainStrategy", "AsIs")
            .put(
                "rules",
                JSONArray().put(
                    JSONObject()
                        .put("type", "field")
                        .put("inboundTag", JSONArray().put("tun-in"))
                        .put("outboundTag", outboundTag),
                ),
            )

    /**
     * Security is lowercased before matching, so "TLS" and "tls" are treated the same. A network
     * outside the listed cases, and any security other than tls or reality, adds no settings
     * block.
     */
    private fun buildStreamSettings(node: ProxyNode): JSONObject {
        val network = normalizeNetwork(node.transport)
        val security = node.security.lowercase()
        val stream =
            JSONObject()
                .put("network", network)
                .put("security", security)
        when (network) {
            "raw" -> stream.putIfNotEmpty("rawSettings", buildRawSettings(node))
            "websocket" -> stream.put("wsSettings", buildWebSocketSettings(node))
            "grpc" -> stream.put("grpcSettings", buildGrpcSettings(node))
            "httpupgrade" -> stream.put("httpupgradeSettings", buildHttpUpgradeSettings(node))
            "xhttp" -> stream.put("xhttpSettings", buildXhttpSettings(node))
            "mkcp" -> stream.putIfNotEmpty("kcpSettings", buildKcpSettings(node))
        }
        when (security) {
            "tls" -> stream.put("tlsSettings", buildTlsSettings(node))
            "reality" -> stream.put("realitySettings", buildRealitySettings(node))
        }
        return stream
    }

    private fun buildRawSettings(node: ProxyNode): JSONObject {
        val raw = JSONObject()
        val headerType = node.parameter("headertype")
        // A header type of "none" is treated like a blank one and adds no header.
        if (headerType.isNotBlank() && headerType != "none") raw.put("header", JSONObject().put("type", headerType))
        return raw
    }

    private fun buildWebSocketSettings(node: ProxyNode): JSONObject {
        // A blank path becomes "/", and a Host header is only sent when the host parameter is set.
        val websocket = JSONObject().put("path", node.parameter("path").ifBlank { "/" })
        node.parameter("host").takeIf { it.isNotBlank() }?.let {
            websocket.put("headers", JSONObject().put("Host", it))
        }
        return websocket
    }

    private fun buildGrpcSettings(node: ProxyNode): JSONObject =
        JSONObject()
            .putIfNotBlank("serviceName", node.parameter("servicename"))
            .putIfNotBlank("authority", node.parameter("authority"))
            .apply { if (node.parameter("mode").isNotBlank()) put("multiMode", node.parameter("mode") == "multi") }

    private fun buildHttpUpgradeSettings(node: ProxyNode): JSONObject =
        JSONObject()
            .put("path", node.parameter("path").ifBlank { "/" })
            .putIfNotBlank("host", node.parameter("host"))

    private fun buildXhttpSettings(node: ProxyNode): JSONObject {
        val xhttp = JSONObject()
            .put("path", node.parameter("path").ifBlank { "/" })
            .putIfNotBlank("host", node.parameter("host"))
            .putIfNotBlank("mode", node.parameter("mode"))
        // The extra parameter must hold a JSON object; invalid text throws JSONException and stops
        // the build.
        if (node.parameter("extra").isNotBlank()) xhttp.put("extra", JSONObject(node.parameter("extra")))
        return xhttp
    }

    private fun buildKcpSettings(node: ProxyNode): JSONObject {
        val kcp = JSONObject().putIfNotBlank("seed", node.parameter("seed"))
        val headerType = node.parameter("headertype")
        if (headerType.isNotBlank() && headerType != "none") kcp.put("header", JSONObject().put("type", headerType))
        return kcp
    }

    private fun buildRealitySettings(node: ProxyNode): JSONObject =
        JSONObject()
            .putIfNotBlank("serverName", node.parameter("sni"))
            .putIfNotBlank("fingerprint", node.parameter("fp"))
            .putIfNotBlank("publicKey", node.parameter("pbk"))
            .putIfNotBlank("shortId", node.parameter("sid"))
            .putIfNotBlank("spiderX", node.parameter("spx"))

    private fun buildTlsSettings(node: ProxyNode): JSONObject {
        val tls = JSONObject()
            .putIfNotBlank("serverName", node.parameter("sni"))
            .putIfNotBlank("fingerprint", node.parameter("fp"))
        // ALPN values are split on commas and trimmed, so "h2, http/1.1" becomes
        // ["h2","http/1.1"].
        node.parameter("alpn").takeIf { it.isNotBlank() }?.let { tls.put("alpn", JSONArray(it.split(",").map { value -> value.trim() })) }
        // Only the exact strings "1" and "true" enable allowInsecure; otherwise the key is left
        // out.
        if (node.parameter("insecure") in setOf("1", "true")) tls.put("allowInsecure", true)
        return tls
    }

    private fun normalizeNetwork(value: String): String = SubscriptionParser.normalizeTransport(value)

    private fun JSONObject.putIfNotBlank(name: String, value: String): JSONObject =
        if (value.isNotBlank()) put(name, value) else this

    private fun JSONObject.putIfNotEmpty(name: String, value: JSONObject): JSONObject =
        if (value.length() > 0) put(name, value) else this

    private fun ensureStatsAndPolicy(root: JSONObject) {
        // An existing stats object is kept as it is, and existing policy and system objects keep
        // their other keys; only the four counter flags are forced to true.
        if (!root.has("stats")) root.put("stats", JSONObject())
        val policy = root.optJSONObject("policy") ?: JSONObject().also { root.put("policy", it) }
        val system = policy.optJSONObject("system") ?: JSONObject().also { policy.put("system", it) }
        system.put("statsInboundUplink", true)
        system.put("statsInboundDownlink", true)
        system.put("statsOutboundUplink", true)
        system.put("statsOutboundDownlink", true)
    }

    private fun ensureTunInbound(root: JSONObject) {
        val inbounds = root.optJSONArray("inbounds") ?: JSONArray().also { root.put("inbounds", it) }
        var hasTun = false
        for (index in 0 until inbounds.length()) {
            // Only an inbound whose protocol is exactly "tun" counts, and its tag is not checked.
            if (inbounds.optJSONObject(index)?.optString("protocol") == "tun") hasTun = true
        }
        if (!hasTun) inbounds.put(buildTunInbound())
    }

    /**
     * Only the top-level keys are removed; nested objects keep any remarks or profile keys.
     */
    private fun sanitizeMetadata(value: JSONObject): JSONObject {
        value.remove("remarks")
        value.remove("profile")
        return value
    }

    private fun enableDebugLog(root: JSONObject) {
        val log = root.optJSONObject("log") ?: JSONObject().also { root.put("log", it) }
        // Any existing log level is overwritten, while other keys in the log object are kept.
        log.put("loglevel", "debug")
    }
}
