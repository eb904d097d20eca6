/*
 * Rewrites a raw JSON proxy config so that it can run behind a local SOCKS entry point, and
 * reports where that entry point is. prepare removes the remarks and profile fields, filters the
 * inbounds and switches on stats and the inbound and outbound traffic counters. It then either
 * reuses a qualifying loopback SOCKS inbound or appends a new one on a free port. The returned
 * plan carries the serialized config together with the SOCKS host, port and tag.
 */
package com.alrerio.vpn

import org.json.JSONArray
import org.json.JSONObject
import java.net.ServerSocket

object RawJsonBridgeRuntime {
    fun prepare(rawConfig: String): RawJsonBridgePlan {
        // Malformed input makes JSONObject throw a JSONException, which propagates to the caller.
        val root = JSONObject(rawConfig)
        root.remove("remarks")
        root.remove("profile")

        // Drop the app's own TUN inbound; every other entry is kept as is.
        val inbounds = JSONArray()
        val existingInbounds = root.optJSONArray("inbounds") ?: JSONArray()
        for (index in 0 until existingInbounds.length()) {
            val inbound = existingInbounds.optJSONObject(index)
            // Entries that are not objects count as not the app's TUN, so they are copied through
            // unchanged.
            val isAppTun = inbound != null &&
                inbound.optString("protocol") == "tun" &&
                inbound.optString("tag") == "tun-in" &&
                inbound.optJSONObject("settings")?.optString("name") == "alrerio0"
            if (!isAppTun) {
                inbounds.put(existingInbounds.get(index))
            }
        }
        root.put("inbounds", inbounds)

        // An existing stats value is left as it is, whatever its type.
        if (!root.has("stats")) {
            root.put("stats", JSONObject())
        }
        // A missing policy or system key, or one that is not an object, is replaced with a new
        // empty object before the flags are set.
        val policy = root.optJSONObject("policy") ?: JSONObject().also { root.put("policy", it) }
        val system = policy.optJSONObject("system") ?: JSONObject().also { policy.put("system", it) }
        listOf(
            "statsInboundUplink",
            "statsInboundDownlink",
            "statsOutboundUplink",
            "statsOutboundDownlink"
        ).forEach { system.put(it, true) }

        val usableSocks = (0 until inbounds.length())
            .mapNotNull(inbounds::optJSONObject)
            .filter { inbound ->
                val settings = inbound.optJSONObject("settings")
                inbound.optString("protocol") == "socks" &&
                    inbound.optInt("port") in 1..65535 &&
                    inbound.optString("listen") in setOf("127.0.0.1", "localhost", "::1") &&
                    (settings?.optString("auth").isNullOrBlank() ||
                        settings?.optString("auth") == "noauth") &&
                    settings?.optBoolean("udp") == true
            }
        // A qualifying inbound tagged "socks" wins; otherwise the first qualifying one in array
        // order is used.
        val appSocks = usableSocks.firstOrNull { it.optString("tag") == "socks" }
            ?: usableSocks.firstOrNull()
        if (appSocks != null) {
            return RawJsonBridgePlan(
                xrayConfig = root.toString(),
                socksHost = appSocks.getString("listen"),
                socksPort = appSocks.getInt("port"),
                socksInboundTag = appSocks.optString("tag"),
                injectedSocksInbound = false
            )
        }

        // Untagged inbounds add "" to this set, because optString returns an empty string for a
        // missing key.
        val existingTags = (0 until inbounds.length())
            .mapNotNull { inbounds.optJSONObject(it)?.optString("tag") }
            .toSet()
        // If "socks" is already held by an inbound that failed the filter, the fallback tag is
        // used; require throws IllegalArgumentException only when both tags are taken.
        val socksTag = if ("socks" !in existingTags) "socks" else "alrerio-bridge-socks"
        require(socksTag !in existingTags) {
            "Raw config already uses the bridge SOCKS tag without a usable SOCKS listener."
        }
        // Port 0 asks the OS for any free port; the socket is closed straight away so the proxy
        // can bind that port later.
        val socksPort = ServerSocket(0).use { it.localPort }
        inbounds.put(
            JSONObject()
                .put("tag", socksTag)
                .put("protocol", "socks")
                .put("listen", "127.0.0.1")
                .put("port", socksPort)
                .put(
                    "settings",
                    JSONObject()
                        .put("auth", "noauth")
                        .put("udp", true)
                )
                .put(
                    "sniffing",
                    JSONObject()
                        .put("enabled", true)
                        .put("routeOnly", false)
                        .put("destOverride", JSONArray().put("http").put("tls").put("quic"))
                )
        )
        // injectedSocksInbound is true only when the inbound was added here.
        return RawJsonBridgePlan(
            xrayConfig = root.toString(),
            socksHost = "127.0.0.1",
            socksPort = socksPort,
            socksInboundTag = socksTag,
            injectedSocksInbound = true
        )
    }
}
