/*
 * Persists route health results as one JSON array in private shared preferences, storing each
 * result under several alias keys. upsert loads the map, writes the result under every key from
 * keysFor, and saves the whole map back. find tries the id first, then the outbound tag, then the
 * endpoint, then the name. Stored text that is blank or fails to parse loads as an empty map.
 */
package com.alrerio.vpn

import android.content.Context
import org.json.JSONArray

object RouteHealthCache {
    private const val PREFS = "route_health_cache"
    private const val KEY_RESULTS = "results"

    fun load(context: Context): Map<String, RouteHealthResult> {
        val source = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_RESULTS, "[]")
            .orEmpty()
        return decode(source)
    }

    fun save(context: Context, results: Map<String, RouteHealthResult>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_RESULTS, encode(results))
            .apply()
    }

    /**
     * Only the keys this result produces are overwritten; entries an earlier result left under
     * other keys remain.
     */
    fun upsert(context: Context, result: RouteHealthResult) {
        val current = load(context).toMutableMap()
        keysFor(result).forEach { key -> current[key] = result }
        save(context, current)
    }

    /**
     * If the id is absent but "tag:proxy" exists, that entry is returned even when a "name:" entry
     * also matches.
     */
    fun find(
        cache: Map<String, RouteHealthResult>,
        profileId: String,
        profileName: String,
        outboundTag: String?,
        endpointKey: String?
    ): RouteHealthResult? =
        cache["id:$profileId"]
            ?: outboundTag?.let { cache["tag:$it"] }
            ?: endpointKey?.let { cache["endpoint:$it"] }
            ?: cache["name:$profileName"]

    /**
     * Keys are matched as full prefixed strings such as "id:abc"; the linked map keeps the cache's
     * order.
     */
    fun markStaleForMissingProfiles(
        cache: Map<String, RouteHealthResult>,
        activeKeys: Set<String>
    ): Map<String, RouteHealthResult> =
        cache.mapValuesTo(linkedMapOf()) { (key, result) ->
            if (key in activeKeys) result else result.copy(stale = true)
        }

    fun encode(results: Map<String, RouteHealthResult>): String {
        val array = JSONArray()
        results.forEach { (key, result) ->
            array.put(result.toJson().put("cache_key", key))
        }
        return array.toString()
    }

    /**
     * Any parse failure, including one inside fromJson, yields an empty map instead of throwing.
     */
    fun decode(source: String): Map<String, RouteHealthResult> = runCatching {
        val array = JSONArray(source.ifBlank { "[]" })
        buildMap {
            for (index in 0 until array.length()) {
                val json = array.optJSONObject(index) ?: continue
                // Entries without a non-blank cache_key cannot be addressed, so they are dropped.
                val key = json.optString("cache_key").takeIf(String::isNotBlank) ?: continue
                put(key, RouteHealthResult.fromJson(json))
            }
        }
    }.getOrDefault(emptyMap())

    fun keysFor(result: RouteHealthResult): Set<String> = buildSet {
        // The id key is added even when profileId is blank, unlike the other keys.
        add("id:${result.profileId}")
        if (result.profileName.isNotBlank()) add("name:${result.profileName}")
        result.outboundTag?.takeIf(String::isNotBlank)?.let { add("tag:$it") }
        result.endpointKey?.takeIf(String::isNotBlank)?.let { add("endpoint:$it") }
    }
}
