/*
 * Turns pasted JSON text, either one config object or an array of them, into importable profiles,
 * each with a title, the JSON to store, optional proxy metadata and an optional group title. parse
 * picks a path by the first character. parseObject then tries explicit "routes" entries first.
 * Next it keeps the whole config when it has routing or observatory sections, no or one proxy
 * outbound, or an "auto" title. Otherwise it splits the config into one profile per proxy
 * outbound. Split and route profiles are built by standaloneConfig or standaloneBalancerConfig,
 * which reserialize the source into a deep copy, so the caller's JSONObject is left unchanged.
 */
package com.alrerio.vpn

import org.json.JSONArray
import org.json.JSONObject

object JsonProfileImporter {
    /**
     * Whitespace is trimmed before the shape check. Blank input throws IllegalArgumentException,
     * another first character throws IllegalStateException, and malformed JSON throws
     * JSONException from the org.json constructors, so callers must catch all three.
     */
    fun parse(source: String): List<ImportedJsonProfile> {
        val trimmed = source.trim()
        require(trimmed.isNotBlank()) { "JSON-профиль пуст." }
        return when {
            trimmed.startsWith("[") -> parseArray(JSONArray(trimmed))
            // A lone object gets index 1, so an untitled one becomes "JSON профиль 1".
            trimmed.startsWith("{") -> parseObject(JSONObject(trimmed), index = 1)
            else -> error("Ожидался JSON object или JSON array.")
        }
    }

    /**
     * Non-object elements are skipped, but numbering still follows the array position: if element
     * two is skipped, element three still gets the fallback number 3.
     */
    private fun parseArray(array: JSONArray): List<ImportedJsonProfile> {
        val result = mutableListOf<ImportedJsonProfile>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            result += parseObject(item, index + 1)
        }
        // parseObject returns at least one profile for every object, so this fails only for an
        // empty array or one with no object elements.
        require(result.isNotEmpty()) { "JSON-массив не содержит валидных объектов профилей." }
        return result
    }

    private fun parseObject(profile: JSONObject, index: Int): List<ImportedJsonProfile> {
        val groupTitle = extractGroupTitle(profile)
        val title = extractTitle(profile).ifBlank { "JSON профиль $index" }
        val outbounds = proxyOutbounds(profile)
        val declaredRoutes = declaredRouteProfiles(profile, outbounds, groupTitle)
        // declaredRouteProfiles returns an empty list unless every route resolved, so a partly
        // resolvable "routes" array falls through to the handling below.
        if (declaredRoutes.isNotEmpty()) return declaredRoutes

        // Any routing, observatory or burstObservatory section stores the config unchanged as one
        // profile. The first proxy outbound, if any, only supplies display metadata.
        if (profile.has("routing") || profile.has("observatory") || profile.has("burstObservatory")) {
            val representative = outbounds.firstOrNull()
            return listOf(
                ImportedJsonProfile(
                    title = connectionTitle(profile, title, outbounds),
                    content = profile.toString(2),
                    metadataNode = representative?.let { metadataNode(connectionTitle(profile, title, outbounds), it) },
                    groupTitle = groupTitle
                )
            )
        }
        // With no proxy outbound, metadataNode stays null.
        if (outbounds.isEmpty() || shouldKeepWholeProfile(title, outbounds) || hasRoutingBalancer(profile)) {
            val representative = outbounds.firstOrNull()
            return listOf(
                ImportedJsonProfile(
                    title = connectionTitle(profile, title, outbounds),
                    content = profile.toString(2),
                    metadataNode = representative?.let { metadataNode(connectionTitle(profile, title, outbounds), it) },
                    groupTitle = groupTitle
                )
            )
        }

        // Reaching here means at least two proxy outbounds and no routing section. Example:
        // proxies tagged "de_1" and "" plus a non-proxy outbound, with title "My", give profiles
        // "de 1" and "My 2", each with its own standalone config.
        return outbounds.mapIndexed { outboundIndex, outbound ->
            val rawTitle = outbound.optString("tag").trim().ifBlank {
                if (outbounds.size == 1) title else "$title ${outboundIndex + 1}"
            }
            // Only the displayed title is cleaned. The raw tag, underscores included, is written
            // into the config's remarks.
            val outboundTitle = rawTitle.cleanTitle()
            ImportedJsonProfile(
                title = outboundTitle,
                content = standaloneConfig(profile, outbound, rawTitle).toString(2),
                metadataNode = metadataNode(outboundTitle, outbound),
                groupTitle = groupTitle
            )
        }
    }

    /**
     * An "auto" title is matched case-insensitively anywhere in the string.
     */
    private fun shouldKeepWholeProfile(title: String, proxyOutbounds: List<JSONObject>): Boolean {
        return proxyOutbounds.size == 1 || title.contains("auto", ignoreCase = true)
    }

    private fun hasRoutingBalancer(profile: JSONObject): Boolean {
        val balancers = profile.optJSONObject("routing")?.optJSONArray("balancers") ?: return false
        return balancers.length() > 0
    }

    private fun proxyOutbounds(profile: JSONObject): List<JSONObject> {
        // Without an "outbounds" array the object is treated as a bare outbound: it is its own
        // single proxy outbound if its protocol matches, otherwise there are none.
        val outbounds = profile.optJSONArray("outbounds") ?: return if (profile.optString("protocol").lowercase() in SubscriptionParser.proxyProtocols) {
            listOf(profile)
        } else {
            emptyList()
        }
        return buildList {
            for (index in 0 until outbounds.length()) {
                val item = outbounds.optJSONObject(index) ?: continue
                // Non-object entries and non-proxy protocols are dropped, and the array order is
                // kept.
                if (item.optString("protocol").lowercase() in SubscriptionParser.proxyProtocols) add(item)
            }
        }
    }

    private fun standaloneConfig(source: JSONObject, selectedOutbound: JSONObject, title: String): JSONObject {
        // Reserializing gives a deep copy, so the edits below never reach source. A config without
        // "outbounds" only gets its remarks replaced.
        val result = JSONObject(source.toString()).put("remarks", title)
        if (source.has("outbounds")) {
            val hasDynamicRouting = source.has("routing") || source.has("observatory") || source.has("burstObservatory")
            // Without dynamic routing, the selected proxy goes first, followed by every non-proxy
            // outbound; all other proxies are removed. Example: [de, nl, direct] with nl selected
            // becomes [nl, direct].
            if (!hasDynamicRouting) {
                val filtered = JSONArray().put(JSONObject(selectedOutbound.toString()))
                val outbounds = source.getJSONArray("outbounds")
                for (index in 0 until outbounds.length()) {
                    val item = outbounds.optJSONObject(index) ?: continue
                    if (item.optString("protocol").lowercase() !in SubscriptionParser.proxyProtocols) {
                        filtered.put(JSONObject(item.toString()))
                    }
                }
                result.put("outbounds", filtered)
            }
            // The routing object is added even when the selected outbound has no tag and no rule
            // is written.
            val routing = result.optJSONObject("routing") ?: JSONObject().also { result.put("routing", it) }
            val rules = routing.optJSONArray("rules") ?: JSONArray()
            val outboundTag = selectedOutbound.optString("tag")
            if (outboundTag.isNotBlank()) {
                // The new tun-in rule goes ahead of the existing rules, which are copied after it
                // in their original order, so it is checked before them.
                val newRules = JSONArray()
                    .put(
                        JSONObject()
                            .put("type", "field")
                            .put("inboundTag", JSONArray().put("tun-in"))
                            .put("outboundTag", outboundTag)
                    )
                for (index in 0 until rules.length()) newRules.put(rules.get(index))
                routing.put("rules", newRules)
            }
        }
        return result
    }

    private fun declaredRouteProfiles(
        profile: JSONObject,
        proxyOutbounds: List<JSONObject>,
        groupTitle: String?
    ): List<ImportedJsonProfile> {
        val routes = profile.optJSONArray("routes") ?: return emptyList()
        // associateBy keeps the last outbound for a duplicated tag.
        val exactOutbounds = proxyOutbounds.associateBy { it.optString("tag").trim() }
        val balancers = profile.optJSONObject("routing")?.optJSONArray("balancers")
        val result = mutableListOf<ImportedJsonProfile>()

        for (index in 0 until routes.length()) {
            // A skipped route, whether not an object or with a blank title, also leaves the result
            // shorter than routes.length(), which discards all declared routes.
            val route = routes.optJSONObject(index) ?: continue
            val title = declaredRouteTitle(route)
            if (title.isBlank()) continue
            val targetType = route.optString("target_type").trim().lowercase()
            val targetTag = route.optString("target_tag").trim()
            // An explicit outbound_tag wins. target_tag is used only when target_type is
            // "outbound".
            val routeTarget = route.optString("outbound_tag").trim().ifBlank {
                if (targetType == "outbound") targetTag else ""
            }
            val matchedBalancer = findRouteBalancer(balancers, route, title)
            // A matched balancer with no explicit outbound target becomes a balancer profile, and
            // continue skips the outbound lookup. A balancer with a blank tag leaves the route
            // unresolved.
            if (matchedBalancer != null && routeTarget.isBlank()) {
                val balancerTag = matchedBalancer.optString("tag").trim()
                if (balancerTag.isNotBlank()) {
                    val selector = matchedBalancer.optJSONArray("selector")
                    // optString(0) gives "" for a missing or empty selector, and every tag starts
                    // with "", so the first proxy outbound becomes the representative.
                    val representativePrefix = selector?.optString(0).orEmpty()
                    val representative = proxyOutbounds.firstOrNull { it.optString("tag").startsWith(representativePrefix) }
                    result += ImportedJsonProfile(
                        title = title,
                        content = standaloneBalancerConfig(profile, balancerTag, title).toString(2),
                        metadataNode = representative?.let { metadataNode(title, it) },
                        groupTitle = groupTitle
                    )
                }
                continue
            }
            // With no explicit target, the title itself is tried as an outbound tag. Example:
            // title "nl" matches a proxy outbound tagged "nl".
            val target = routeTarget.ifBlank { title.takeIf { it in exactOutbounds } ?: "" }
            val outbound = exactOutbounds[target]
            if (outbound != null) {
                result += ImportedJsonProfile(
                    title = title,
                    content = standaloneConfig(profile, outbound, title).toString(2),
                    metadataNode = metadataNode(title, outbound),
                    groupTitle = groupTitle
                )
            } else if (matchedBalancer != null) {
                val balancerTag = matchedBalancer.optString("tag").trim()
                if (balancerTag.isNotBlank()) {
                    val selector = matchedBalancer.optJSONArray("selector")
                    val representativePrefix = selector?.optString(0).orEmpty()
                    val representative = proxyOutbounds.firstOrNull { it.optString("tag").startsWith(representativePrefix) }
                    result += ImportedJsonProfile(
                        title = title,
                        content = standaloneBalancerConfig(profile, balancerTag, title).toString(2),
                        metadataNode = representative?.let { metadataNode(title, it) },
                        groupTitle = groupTitle
                    )
                }
            }
        }
        // Declared routes are only used when every route could be resolved.
        return if (result.size == routes.length()) result else emptyList()
    }

    /**
     * Example: inbound_name "Main", target_type "outbound", country "DE" and no flag give "Main —
     * DE". For balancer routes, display_emoji serves as the flag and the country is left out.
     */
    private fun declaredRouteTitle(route: JSONObject): String {
        val inboundName = route.optString("inbound_name").trim()
        if (inboundName.isNotBlank()) {
            val targetType = route.optString("target_type").trim().lowercase()
            val flag = if (targetType == "balancer") route.optString("display_emoji").trim() else route.optString("country_flag").trim()
            val countryCode = route.optString("country").trim()
            return buildString {
                if (flag.isNotBlank()) append(flag).append(' ')
                append(inboundName)
                if (targetType != "balancer" && countryCode.isNotBlank()) append(" — ").append(countryCode)
            }
        }
        // Without inbound_name, route_name is used, then display_name, possibly "".
        return route.optString("route_name").trim().ifBlank { route.optString("display_name").trim() }
    }

    /**
     * Balancers are checked one at a time in array order. An earlier balancer whose selector
     * contains the title therefore wins over a later one whose tag equals the explicit tag.
     * Selector entries are trimmed and compared exactly with the title.
     */
    private fun findRouteBalancer(balancers: JSONArray?, route: JSONObject, title: String): JSONObject? {
        if (balancers == null) return null
        val targetType = route.optString("target_type").trim().lowercase()
        val explicitBalancerTag = route.optString("balancer_tag").trim().ifBlank {
            if (targetType == "balancer") route.optString("target_tag").trim() else ""
        }
        for (index in 0 until balancers.length()) {
            val balancer = balancers.optJSONObject(index) ?: continue
            if (explicitBalancerTag.isNotBlank() && balancer.optString("tag") == explicitBalancerTag) return balancer
            val selector = balancer.optJSONArray("selector") ?: continue
            for (selectorIndex in 0 until selector.length()) {
                if (selector.optString(selectorIndex).trim() == title) return balancer
            }
        }
        return null
    }

    private fun standaloneBalancerConfig(source: JSONObject, balancerTag: String, title: String): JSONObject {
        val result = JSONObject(source.toString()).put("remarks", title)
        val routing = result.optJSONObject("routing") ?: JSONObject().also { result.put("routing", it) }
        val rules = routing.optJSONArray("rules") ?: JSONArray().also { routing.put("rules", it) }
        var routingRule: JSONObject? = null
        // The loop keeps overwriting, so the last rule with an inboundTag and an outbound or
        // balancer target is the one rewritten.
        for (index in 0 until rules.length()) {
            val rule = rules.optJSONObject(index) ?: continue
            if (rule.has("inboundTag") && (rule.has("outboundTag") || rule.has("balancerTag"))) {
                routingRule = rule
            }
        }
        // If there is no such rule, a socks/http rule is appended after all existing rules. rules
        // is already attached to the copy's routing, so the append lands in result.
        if (routingRule == null) {
            routingRule = JSONObject()
                .put("type", "field")
                .put("inboundTag", JSONArray().put("socks").put("http"))
            rules.put(routingRule)
        }
        // The rule is a live element of the copy's rules array. Dropping outboundTag leaves it
        // pointing only at the balancer.
        routingRule.remove("outboundTag")
        routingRule.put("balancerTag", balancerTag)
        return result
    }

    /**
     * runCatching turns any exception from endpoint extraction into null. Null is also returned
     * for a non-proxy protocol, a missing or blank host, or a port outside 1..65535.
     */
    private fun metadataNode(title: String, outbound: JSONObject) = runCatching {
        val protocol = outbound.optString("protocol").lowercase()
        if (protocol !in SubscriptionParser.proxyProtocols) return@runCatching null
        val endpoint = ProfileStore.extractEndpoint(outbound.toString())
        val host = endpoint.host?.takeIf { it.isNotBlank() } ?: return@runCatching null
        val port = endpoint.port?.takeIf { it in 1..65535 } ?: return@runCatching null
        val settings = outbound.optJSONObject("settings") ?: JSONObject()
        GenericProxyNode(
            sourceLink = "",
            protocol = protocol,
            address = host,
            port = port,
            remark = title,
            transport = endpoint.transport,
            security = endpoint.security,
            parameters = mapOf(
                "sni" to (endpoint.sni ?: ""),
                "path" to (endpoint.path ?: ""),
                "method" to settings.optString("method").ifBlank { endpoint.security }
            )
        )
    }.getOrNull()

    /**
     * Priority order is remarks, then profile.title, then tag, then the first non-blank tag among
     * all outbounds, non-proxy ones included. Returning "" lets parseObject substitute its
     * numbered fallback.
     */
    private fun extractTitle(profile: JSONObject): String {
        profile.optString("remarks").trim().takeIf { it.isNotBlank() }?.let { return it }
        profile.optJSONObject("profile")?.optString("title")?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        profile.optString("tag").trim().takeIf { it.isNotBlank() }?.let { return it }
        val outbounds = profile.optJSONArray("outbounds")
        for (index in 0 until (outbounds?.length() ?: 0)) {
            val tag = outbounds?.optJSONObject(index)?.optString("tag")?.trim()
            if (!tag.isNullOrBlank()) return tag
        }
        return ""
    }

    /**
     * profile.title can act as both the title and the group title. The result is null when no
     * source is non-blank.
     */
    private fun extractGroupTitle(profile: JSONObject): String? {
        profile.optString("subscription_name").trim().takeIf { it.isNotBlank() }?.let { return it }
        profile.optJSONObject("profile")?.optString("title")?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        return profile.optString("display_name").trim().takeIf { it.isNotBlank() }
    }

    /**
     * Priority order: a fallback for which the parser reports an icon, then the first balancer's
     * tag (only index 0 is checked), then an "auto" fallback, then the first proxy outbound's tag.
     * Only the final fallback is returned uncleaned.
     */
    private fun connectionTitle(profile: JSONObject, fallback: String, proxyOutbounds: List<JSONObject>): String {
        if (ServerDisplayNameParser.parse(fallback).icon != null) return fallback.cleanTitle()
        val balancers = profile.optJSONObject("routing")?.optJSONArray("balancers")
        if (balancers != null && balancers.length() > 0) {
            val balancerTag = balancers.optJSONObject(0)?.optString("tag")?.trim()
            if (!balancerTag.isNullOrBlank()) return balancerTag.cleanTitle()
        }
        if (fallback.contains("auto", ignoreCase = true)) return fallback.cleanTitle()
        return proxyOutbounds.firstOrNull()?.optString("tag")?.trim()?.takeIf { it.isNotBlank() }?.cleanTitle() ?: fallback
    }

    /**
     * Example: "DE_Fast_" becomes "DE Fast".
     */
    private fun String.cleanTitle(): String = replace('_', ' ').trim()
}
