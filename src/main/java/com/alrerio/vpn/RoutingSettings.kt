/*
 * Holds bypass toggles, bypassed package names and routing rules, all defaulting to off or empty.
 */
package com.alrerio.vpn

data class RoutingSettings(
    val bypassRuServices: Boolean = false,
    val bypassLan: Boolean = false,
    val appsBypassEnabled: Boolean = false,
    val bypassPackages: Set<String> = emptySet(),
    val rules: List<RoutingRule> = emptyList(),
)
