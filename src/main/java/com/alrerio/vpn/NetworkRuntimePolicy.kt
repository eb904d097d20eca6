/*
 * Combines the detected network environment with saved settings into an immutable runtime policy.
 * resolve reads the environment once, then picks the MTU and the DNS list given to Android. It
 * also copies the validated custom DNS lists and flags into the result.
 */
package com.alrerio.vpn

import android.content.Context
import android.net.Network

data class NetworkRuntimePolicy(
    val underlyingNetwork: Network?,
    val mtu: Int,
    val ipv6Enabled: Boolean,
    val androidDnsServers: List<String>,
    val customDnsEnabled: Boolean,
    val dnsMode: DnsMode,
    val plainDnsServers: List<String>,
    val dohServers: List<String>,
    val dnsThroughVpn: Boolean
) {
    companion object {
        fun resolve(
            context: Context,
            settings: AlreRioSettingsStore
        ): NetworkRuntimePolicy {
            val environment = NetworkEnvironmentResolver.resolve(context)
            val ipv6Enabled = settings.ipv6Enabled
            // In automatic mode the detected MTU is accepted only within 1280..1500 when IPv6 is
            // on, or within 1000..1500 otherwise. For example, a detected 1200 with IPv6 enabled,
            // or no detected value, falls back to 1500.
            val mtu = when (settings.mtuMode) {
                MtuMode.CUSTOM -> AlreRioSettingsStore.validateMtu(settings.customMtu, ipv6Enabled)
                else -> environment.mtu?.takeIf {
                    it in (if (ipv6Enabled) 1280 else 1000)..1500
                } ?: 1500
            }
            val plainDnsServers = AlreRioSettingsStore.validatePlainDns(settings.plainDnsServers)
            val dohServers = AlreRioSettingsStore.validateDoh(settings.dohServers)
            // Branch order matters here: custom DNS takes priority over dnsThroughVpn. In DoH
            // mode, custom DNS hands Android one fixed address instead of the plain server list.
            val dnsServers = when {
                settings.customDnsEnabled && settings.dnsMode == DnsMode.DOH -> {
                    listOf("10.10.10.1")
                }
                settings.customDnsEnabled -> plainDnsServers
                // Without custom DNS, the fixed pair is used when DNS goes through the VPN, and
                // also when the environment reports no servers.
                settings.dnsThroughVpn -> listOf("1.1.1.1", "8.8.8.8")
                else -> environment.dnsServers.ifEmpty { listOf("1.1.1.1", "8.8.8.8") }
            }
            return NetworkRuntimePolicy(
                underlyingNetwork = environment.network,
                mtu = mtu,
                ipv6Enabled = ipv6Enabled,
                androidDnsServers = dnsServers,
                customDnsEnabled = settings.customDnsEnabled,
                dnsMode = settings.dnsMode,
                plainDnsServers = plainDnsServers,
                dohServers = dohServers,
                dnsThroughVpn = settings.dnsThroughVpn
            )
        }
    }
}
