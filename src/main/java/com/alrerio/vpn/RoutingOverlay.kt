/*
 * Rewrites an Xray JSON config so that enabled user routing rules, and optional LAN and
 * Russian-service bypasses, sit ahead of the config's own routing rules. apply parses the config
 * and resolves the outbound each action needs: a proxy outbound or balancer for VPN, a
 * freedom/direct outbound for DIRECT, and a blackhole outbound for BLOCK. It then rebuilds
 * routing.rules. resolveVpnTarget tries three sources in turn: a rule bound to a tun inbound, then
 * a catch-all rule, then a lone proxy outbound. The helpers mutate the parsed root in place, so
 * any outbounds or tags they add appear in the returned JSON.
 */
package com.alrerio.vpn

import org.json.JSONArray
import org.json.JSONObject

object RoutingOverlay {
    /**
     * Applies user routing rules to an Xray JSON config.
     *
     * User rules are placed before the original rules — within them, order is
     * preserved as authored — so the first matching rule wins.
     */
    fun apply(configJson: String, settings: RoutingSettings): String {
        // Disabled rules are dropped first, so with only disabled rules and both bypasses off, the
        // input string is returned untouched and is not reformatted.
        val rules = settings.rules.filter(RoutingRule::enabled).map(RoutingRule::normalized)
        if (rules.isEmpty() && !settings.bypassLan && !settings.bypassRuServices) return configJson

        val root = JSONObject(configJson)
        // A missing routing object is created and attached to root, so the rules written later
        // reach the output.
        val routing = root.optJSONObject("routing") ?: JSONObject().also { root.put("routing", it) }
        val originalRules = routing.optJSONArray("rules") ?: JSONArray()
        // This is resolved even when no VPN rule exists, so it may still add an outbounds array or
        // write a generated tag into a lone proxy outbound.
        val vpnTarget = resolveVpnTarget(root)
        // VPN rules need a proxy outbound or balancer, so without one the import fails with a
        // localized error.
        if (rules.any { it.action == RoutingRuleAction.VPN } && vpnTarget == null) {
            throw ProfileImportException(R.string.routing_vpn_target_missing)
        }
        // The direct outbound is looked up, or added if absent, unconditionally; a config lacking
        // one gains an outbound tagged "direct" or a suffixed variant.
        val directTag = resolveDirectTarget(root).tag
        // A blackhole outbound is only looked up or added when some rule blocks, so configs
        // without BLOCK rules keep their outbound list.
        val blockTag = if (rules.any { it.action == RoutingRuleAction.BLOCK }) {
            ensureOutbound(
                root = root,
                protocols = setOf("blackhole", "block"),
                preferred = "blocked",
                protocol = "blackhole",
            )
        } else {
            null
        }

        val managedRules = JSONArray().apply {
            rules.forEach { rule ->
                put(JSONObject().put("type", "field"))
                // This fetches back the object just appended, so the branches below add their keys
                // to it.
                val ruleJson = getJSONObject(length() - 1)
                when (rule.type) {
                    // The prefixes follow Xray's domain syntax: full: matches the exact host,
                    // domain: matches the host and its subdomains, and keyword: matches any host
                    // containing the value. For example, example.com as a suffix becomes
                    // "domain:example.com".
                    RoutingRuleType.DOMAIN_EXACT -> ruleJson.put("domain", JSONArray().put("full:${rule.value}"))
                    RoutingRuleType.DOMAIN_SUFFIX -> ruleJson.put("domain", JSONArray().put("domain:${rule.value}"))
                    RoutingRuleType.DOMAIN_KEYWORD -> ruleJson.put("domain", JSONArray().put("keyword:${rule.value}"))
                    RoutingRuleType.IP_CIDR -> ruleJson.put("ip", JSONArray().put(rule.value))
                }
                when (rule.action) {
                    RoutingRuleAction.DIRECT -> ruleJson.put("outboundTag", directTag)
                    RoutingRuleAction.BLOCK -> ruleJson.put("outboundTag", blockTag)
                    // The not-null assertion holds because the check above throws when a VPN rule
                    // has no target; the target supplies both the JSON key and the tag.
                    RoutingRuleAction.VPN -> ruleJson.put(vpnTarget!!.ruleKey, vpnTarget.tag)
                }
            }
            // Bypass rules come after the user rules, so a user rule for a private address wins
            // over the LAN bypass.
            if (settings.bypassLan) {
                directRule(key = "ip", value = "geoip:private", tag = directTag)
            }
            if (settings.bypassRuServices) {
                // Russian domains and IP ranges go out directly.
                directRule(key = "domain", value = "geosite:category-ru", tag = directTag)
                directRule(key = "ip", value = "geoip:ru", tag = directTag)
            }
            // Original rules are appended last in their own order, so they see only traffic that
            // no user or bypass rule matched.
            for (index in 0 until originalRules.length()) {
                put(originalRules.get(index))
            }
        }
        routing.put("rules", managedRules)
        // Two-space indentation means even the original content comes back reformatted.
        return root.toString(2)
    }

    private fun JSONArray.directRule(key: String, value: String, tag: String) {
        put(
            JSONObject()
                .put("type", "field")
                .put(key, JSONArray().put(value))
                .put("outboundTag", tag),
        )
    }

    /** Finds the proxy outbound or balancer that tunnel traffic is routed to, if any. */
    internal fun resolveVpnTarget(root: JSONObject): RouteTarget? {
        // A missing outbounds array is inserted into root as a side effect.
        val outbounds = root.optJSONArray("outbounds") ?: JSONArray().also { root.put("outbounds", it) }
        val outboundObjects = (0 until outbounds.length()).mapNotNull(outbounds::optJSONObject)
        val proxyOutbounds = outboundObjects.filter { outbound ->
            outbound.optString("protocol").lowercase() in SubscriptionParser.proxyProtocols
        }
        val proxyTags = proxyOutbounds.mapNotNull { it.optString("tag").takeIf(String::isNotBlank) }.toSet()
        val routing = root.optJSONObject("routing") ?: JSONObject()
        val rules = routing.optJSONArray("rules") ?: JSONArray()
        // These are the tags of tun inbounds; when none has a tag, the name "tun-in" is assumed.
        val tunnelInbounds = root.optJSONArray("inbounds")?.let { inbounds ->
            (0 until inbounds.length())
                .mapNotNull(inbounds::optJSONObject)
                .filter { it.optString("protocol") == "tun" }
                .mapNotNull { it.optString("tag").takeIf(String::isNotBlank) }
        }.orEmpty().ifEmpty { listOf("tun-in") }
        val balancers = routing.optJSONArray("balancers") ?: JSONArray()
        val balancerObjects = (0 until balancers.length()).mapNotNull(balancers::optJSONObject)
        // A balancer qualifies when a selector entry is a prefix of some proxy tag; selector
        // "proxy" matches tags "proxy" and "proxy_1".
        val balancerTags = balancerObjects.mapNotNull { balancer ->
            val selector = balancer.optJSONArray("selector") ?: JSONArray()
            val usesProxy = (0 until selector.length()).any { index ->
                val selectedTag = selector.optString(index)
                proxyTags.any { proxyTag -> proxyTag.startsWith(selectedTag) }
            }
            balancer.optString("tag").takeIf { usesProxy && it.isNotBlank() }
        }.toSet()

        val ruleObjects = (0 until rules.length()).mapNotNull(rules::optJSONObject)
        // outboundTag is checked before balancerTag, and each must name a proxy outbound or a
        // proxy-backed balancer.
        fun routeTarget(rule: JSONObject): RouteTarget? {
            rule.optString("outboundTag").takeIf(proxyTags::contains)?.let { tag ->
                return RouteTarget("outbound", tag)
            }
            rule.optString("balancerTag").takeIf(balancerTags::contains)?.let { tag ->
                return RouteTarget("balancer", tag)
            }
            return null
        }

        // The first pass takes the first rule, in order, that names a tunnel inbound and routes to
        // a proxy target.
        ruleObjects.firstNotNullOfOrNull { rule ->
            val inbounds = rule.optJSONArray("inboundTag") ?: return@firstNotNullOfOrNull null
            val appliesToVpn = (0 until inbounds.length()).any { index ->
                inbounds.optString(index) in tunnelInbounds
            }
            if (appliesToVpn) routeTarget(rule) else null
        }?.let { return it }

        val matchConditions = listOf(
            "domain", "domains", "ip", "port", "sourceIP", "source", "sourcePort", "user",
            "vlessRoute", "protocol", "attrs", "localIP", "localPort", "process", "webhook",
        )
        // The second pass looks for a catch-all: no inboundTag, no match condition, and coverage
        // of both TCP and UDP.
        ruleObjects.firstNotNullOfOrNull { rule ->
            if (hasNonEmptyValue(rule, "inboundTag")) {
                return@firstNotNullOfOrNull null
            }
            if (matchConditions.any { hasNonEmptyValue(rule, it) }) {
                return@firstNotNullOfOrNull null
            }
            if (rule.coversAllNetworks()) routeTarget(rule) else null
        }?.let { return it }

        // As a last resort, exactly one proxy outbound is used, and it gets a fresh "proxy" tag if
        // untagged; with zero or several proxy outbounds the result is null.
        return proxyOutbounds.singleOrNull()?.let { outbound ->
            val tag = outbound.optString("tag").ifBlank {
                freshTag(root, "proxy").also { generated -> outbound.put("tag", generated) }
            }
            RouteTarget("outbound", tag)
        }
    }

    private fun hasNonEmptyValue(root: JSONObject, key: String): Boolean {
        // Missing keys and JSON null count as empty, strings, arrays and objects are empty at
        // length zero, and numbers or booleans count as set.
        val value = root.opt(key) ?: return false
        return value != JSONObject.NULL &&
            (value as? String)?.isNotEmpty() ?: (value as? JSONArray)?.length()?.let { it > 0 } ?: (value as? JSONObject)?.length()?.let { it > 0 } ?: true
    }

    private fun JSONObject.coversAllNetworks(): Boolean {
        // An absent or empty network field means the rule matches every network.
        if (!hasNonEmptyValue(this, "network")) {
            return true
        }
        // A string or an array of strings is accepted; any other shape disqualifies the rule.
        val networks = when (val value = opt("network")) {
            is String -> listOf(value)
            is JSONArray -> (0 until value.length()).map { index ->
                (value.opt(index) as? String) ?: return false
            }
            else -> return false
        }
        // Entries may be comma-separated, so "tcp,udp" and ["TCP", " udp"] both give {tcp, udp},
        // and the set must equal exactly that pair.
        val coverage = networks
            .flatMap { it.split(',') }
            .map { it.trim().lowercase() }
            .toSet()
        return coverage == setOf("tcp", "udp")
    }

    internal fun resolveDirectTarget(root: JSONObject): RouteTarget {
        val tag = ensureOutbound(
            root = root,
            protocols = setOf("freedom", "direct"),
            preferred = "direct",
            protocol = "freedom",
        )
        return RouteTarget("outbound", tag)
    }

    internal fun freshTag(root: JSONObject, preferred: String): String {
        // Non-object entries yield null tags, which never match a candidate.
        val tags = root.optJSONArray("outbounds").orEmpty()
            .mapTags()
            .toSet()
        var candidate = preferred
        var index = 1
        // Suffixes count up from 1, so with "direct" and "direct_1" taken, the result is
        // "direct_2".
        while (candidate in tags) {
            candidate = "${preferred}_${index++}"
        }
        return candidate
    }

    private fun ensureOutbound(
        root: JSONObject,
        protocols: Set<String>,
        preferred: String,
        protocol: String,
    ): String {
        val outbounds = root.optJSONArray("outbounds") ?: JSONArray().also { root.put("outbounds", it) }
        // The first outbound whose protocol, ignoring case, is in the set is reused, so "Freedom"
        // satisfies the direct lookup; if it is untagged, a fresh tag is written into it so rules
        // can reference it.
        val existing = (0 until outbounds.length())
            .mapNotNull(outbounds::optJSONObject)
            .firstOrNull { it.optString("protocol").lowercase() in protocols }
        if (existing != null) {
            return existing.optString("tag").ifBlank {
                val tag = freshTag(root, preferred)
                existing.put("tag", tag)
                tag
            }
        }

        val tag = freshTag(root, preferred)
        // Otherwise a minimal outbound holding only a tag and a protocol is appended.
        outbounds.put(JSONObject().put("tag", tag).put("protocol", protocol))
        return tag
    }

    private fun JSONArray?.orEmpty(): JSONArray = this ?: JSONArray()

    private fun JSONArray.mapTags(): List<String?> =
        (0 until length()).map { optJSONObject(it)?.optString("tag") }
}
