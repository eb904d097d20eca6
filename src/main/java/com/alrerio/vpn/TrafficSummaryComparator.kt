/*
 * Orders JSON records by their timestamp_utc value, oldest first. Any timestamp that parseInstant
 * returns null for counts as the epoch and so sorts first.
 */
package com.alrerio.vpn

import java.time.Instant
import java.util.Comparator
import org.json.JSONObject

private class TrafficSummaryComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = (LiveUsageDiagnostics.parseInstant(a.optString("timestamp_utc")) ?: Instant.EPOCH).compareTo(LiveUsageDiagnostics.parseInstant(b.optString("timestamp_utc")) ?: Instant.EPOCH)
}
