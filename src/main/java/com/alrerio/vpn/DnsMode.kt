/*
 * Lists exactly two DNS modes, PLAIN and DOH.
 */
package com.alrerio.vpn

enum class DnsMode {
    PLAIN,
    DOH
}
