package com.alrerio.vpn

/**
 * Health states of a route, with their wire values.
 *
 * Wire values that are missing or not recognised map to [NOT_TESTED].
 */
enum class RouteHealthStatus(val wire: String) {
    WORKING("working"),
    SLOW("slow"),
    BLOCKED("blocked"),
    NOT_TESTED("not_tested"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Missing and unrecognised values both give NOT_TESTED; UNKNOWN comes only from the exact
         * wire value "unknown".
         */
        fun fromWire(value: String?): RouteHealthStatus =
            values().firstOrNull { it.wire == value } ?: NOT_TESTED
    }
}
