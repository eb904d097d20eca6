/*
 * Enumerates the six lifecycle states of a stats collector.
 */
package com.alrerio.vpn

internal enum class StatsCollectorState {
    NOT_STARTED,
    STARTING,
    READY,
    DEGRADED,
    STOPPED,
    FAILED
}
