package com.alrerio.vpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes the DNS, MTU and IPv6 choices of a NetworkRuntimePolicy into a core config.
 */
object AdvancedNetworkingOverlay {
    private const val DNS_TAG = "dns-internal"

    fun apply(config: String, policy: NetworkRuntimePolicy): String {
        val root = JSONObject(config)
        val inbounds = root.optJSONArray("inbounds") ?: JSONArray()
        for (index in 0 until inbounds.length()) {
            val inbound = inbounds.optJSONObject(index) ?: continue
            if (inbound.optString("protocol") != "tun") continue
            val settings = inbound.optJSONObject("settings") ?: JSONObject().also { inbound.put("settings", it) }
            settings.put("mtu", policy.mtu).put("dns", JSONArray(policy.androidDnsServers))
        }
        val dns = root.optJSONObject("dns") ?: JSONObject().also { root.put("dns", it) }
        if (policy.customDnsEnabled) {
            dns.put("servers", JSONArray(if (policy.dnsMode == DnsMode.DOH) policy.dohServers else policy.plainDnsServers))
        }
        dns.put("queryStrategy", if (policy.ipv6Enabled) "UseIP" else "UseIPv4").put("tag", DNS_TAG)
        // The core's own DNS queries leave through the proxy when DNS goes through the VPN, and
        // directly otherwise.
        val outbounds = root.optJSONArray("outbounds") ?: JSONArray()
        val proxyTag = (0 until outbounds.length()).mapNotNull { outbounds.optJSONObject(it)?.optString("tag") }
            .firstOrNull { it.isNotBlank() && it !in setOf("direct", "blocked") }
        val dnsOutbound = if (policy.dnsThroughVpn && proxyTag != null) proxyTag else "direct"
        val routing = root.optJSONObject("routing") ?: JSONObject().also { root.put("routing", it) }
        val rules = JSONArray().put(
            JSONObject().put("type", "field").put("inboundTag", JSONArray().put(DNS_TAG)).put("outboundTag", dnsOutbound)
        )
        val existing = routing.optJSONArray("rules") ?: JSONArray()
        for (index in 0 until existing.length()) rules.put(existing.get(index))
        routing.put("rules", rules)
        return root.toString(2)
    }
}
