/*
 * Holds one user routing rule and normalizes its value before use: it trims the value, strips a
 * leading "*." from suffix rules, rejects blank values or values containing whitespace, validates
 * CIDR rules with the companion check and lowercases every other type. Any invalid value throws
 * ProfileImportException with the same message id.
 */
package com.alrerio.vpn

import java.net.InetAddress
import java.util.Locale

data class RoutingRule(
    val id: String,
    val enabled: Boolean,
    val type: RoutingRuleType,
    val value: String,
    val action: RoutingRuleAction,
) {
    fun normalized(): RoutingRule {
        val cleanValue = value.trim()
            .let { if (type == RoutingRuleType.DOMAIN_SUFFIX) it.removePrefix("*.") else it }
        if (cleanValue.isBlank() || cleanValue.any(Char::isWhitespace)) {
            throw ProfileImportException(R.string.routing_invalid_rule)
        }
        // IP_CIDR values keep their case, because the validator accepts IPv6 hex digits in either
        // case.
        val normalized = if (type == RoutingRuleType.IP_CIDR) {
            if (!isValidIpCidr(cleanValue)) throw ProfileImportException(R.string.routing_invalid_rule)
            cleanValue
        } else {
            cleanValue.lowercase(Locale.ROOT)
        }
        return copy(value = normalized)
    }

    companion object {
        // Accepts an IPv4 or IPv6 address with an optional "/prefix" length.
        fun isValidIpCidr(value: String): Boolean {
            val parts = value.split('/')
            if (parts.size !in 1..2) return false
            val address = parts[0]
            val ipv6 = address.contains(':')
            if (ipv6) {
                // The character filter runs before getByName, so only literal-looking IPv6 text is
                // parsed, and any thrown failure counts as invalid.
                if (address.any { it !in "0123456789abcdefABCDEF:." }) return false
                if (runCatching { InetAddress.getByName(address) }.isFailure) return false
            } else {
                val octets = address.split('.')
                if (octets.size != 4 || octets.any { octet ->
                        octet.isEmpty() || octet.any { !it.isDigit() } ||
                            octet.toIntOrNull() !in 0..255
                    }
                ) return false
            }
            if (parts.size == 1) return true
            val prefix = parts[1]
            if (prefix.isEmpty() || prefix.any { it !in '0'..'9' }) return false
            return prefix.toIntOrNull() in 0..if (ipv6) 128 else 32
        }
    }
}
