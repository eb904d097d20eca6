/*
 * Snapshot of the chosen network, its MTU and DNS server addresses.
 */
package com.alrerio.vpn

import android.net.Network

data class NetworkEnvironment(
    val network: Network?,
    val mtu: Int?,
    val dnsServers: List<String>
)
