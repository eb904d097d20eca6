/*
 * Enumerates three probe paths: underlying network, VPN, and per-outbound.
 */
package com.alrerio.vpn

enum class ProbePath {
    UNDERLYING,
    VPN,
    PER_OUTBOUND
}
