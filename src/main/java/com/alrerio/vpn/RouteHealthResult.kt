/*
 * Holds the outcome of one health check for a profile's route and converts it to and from a JSON
 * object with snake_case keys. toJson and fromJson are meant to round-trip: optional fields travel
 * as JSON null, and reading back fills in defaults for anything missing.
 */
package com.alrerio.vpn

import java.time.Instant
import org.json.JSONObject

/**
 * Per-target / per-route health record.
 *
 * [outboundTag] and [endpointKey] identify the exact endpoint; either can be null.
 */
data class RouteHealthResult(
    val profileId: String,
    val profileName: String,
    val outboundTag: String? = null,
    val endpointKey: String? = null,
    val health: RouteHealthStatus,
    val stage: String,
    val summary: String,
    val lastCheckedAtUtc: String = Instant.now().toString(),
    val downloadMbps: Double? = null,
    val stabilitySuccessRate: Double? = null,
    val stale: Boolean = false,
) {
    /**
     * Null optional fields are written as JSONObject.NULL, so every key is always present, and
     * health is stored as its wire string.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("profile_id", profileId)
            .put("profile_name", profileName)
            .put("outbound_tag", outboundTag ?: JSONObject.NULL)
            .put("endpoint_key", endpointKey ?: JSONObject.NULL)
            .put("health", health.wire)
            .put("stage", stage)
            .put("summary", summary)
            .put("last_checked_at_utc", lastCheckedAtUtc)
            .put("download_mbps", downloadMbps ?: JSONObject.NULL)
            .put("stability_success_rate", stabilitySuccessRate ?: JSONObject.NULL)
            .put("stale", stale)

    companion object {
        // Missing text keys become empty strings. A tag or key that is blank or explicitly JSON
        // null becomes null. An unrecognised health such as "fast" becomes NOT_TESTED. A blank
        // timestamp is replaced by the current time. The numbers stay null only when the key is
        // absent or null.
        fun fromJson(json: JSONObject): RouteHealthResult =
            RouteHealthResult(
                profileId = json.optString("profile_id"),
                profileName = json.optString("profile_name"),
                outboundTag = json.optString("outbound_tag").takeIf { it.isNotBlank() && !json.isNull("outbound_tag") },
                endpointKey = json.optString("endpoint_key").takeIf { it.isNotBlank() && !json.isNull("endpoint_key") },
                health = RouteHealthStatus.fromWire(json.optString("health")),
                stage = json.optString("stage", "unknown"),
                summary = json.optString("summary"),
                lastCheckedAtUtc = json.optString("last_checked_at_utc").ifBlank { Instant.now().toString() },
                downloadMbps = if (json.isNull("download_mbps")) null else json.optDouble("download_mbps"),
                stabilitySuccessRate =
                    if (json.isNull("stability_success_rate")) null
                    else json.optDouble("stability_success_rate"),
                stale = json.optBoolean("stale", false),
            )
    }
}
