/*
 * Lists the three actions a routing rule can specify.
 */
package com.alrerio.vpn

enum class RoutingRuleAction {
    VPN,
    DIRECT,
    BLOCK,
}
