/*
 * Lists the four rule types; normalization treats DOMAIN_SUFFIX and IP_CIDR specially.
 */
package com.alrerio.vpn

enum class RoutingRuleType {
    DOMAIN_EXACT,
    DOMAIN_SUFFIX,
    DOMAIN_KEYWORD,
    IP_CIDR,
}
