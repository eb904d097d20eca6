/*
 * Immutable value pairing an Xray config string with its SOCKS endpoint details.
 */
package com.alrerio.vpn

data class RawJsonBridgePlan(
    val xrayConfig: String,
    val socksHost: String,
    val socksPort: Int,
    val socksInboundTag: String,
    val injectedSocksInbound: Boolean
)
