/*
 * Settings for a diagnostics run; baseline VPN disconnect defaults on.
 */
package com.alrerio.vpn

data class ResearchOptions(
    val diagnosticsBaseUrl: String,
    val includeRawLogs: Boolean,
    val durationSeconds: Int,
    val disconnectVpnForBaseline: Boolean = true
)
