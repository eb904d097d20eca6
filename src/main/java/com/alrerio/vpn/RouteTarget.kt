package com.alrerio.vpn

/**
 * Identifies a routing target — either a balancer or a concrete outbound, named by [tag].
 */
data class RouteTarget(
    val type: String,
    val tag: String,
) {
    /**
     * Any type other than exactly "balancer" (case-sensitive) selects "outboundTag".
     */
    val ruleKey: String get() = if (type == "balancer") "balancerTag" else "outboundTag"
}
