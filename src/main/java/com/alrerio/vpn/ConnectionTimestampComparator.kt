/*
 * Sorts connection JSON entries chronologically by comparing the instants
 * StageDiagnostics.parseInstant derives from each entry's timestamp_utc string.
 */
package com.alrerio.vpn

import kotlin.comparisons.compareValues
import org.json.JSONObject

// Orders connection entries by their parsed "timestamp_utc" value.
internal class ConnectionTimestampComparator : Comparator<JSONObject> {
    /**
     * optString returns an empty string for a missing key, so parseInstant decides where such
     * entries fall.
     */
    override fun compare(left: JSONObject, right: JSONObject) =
        compareValues(
            StageDiagnostics.parseInstant(left.optString("timestamp_utc")),
            StageDiagnostics.parseInstant(right.optString("timestamp_utc"))
        )
}
