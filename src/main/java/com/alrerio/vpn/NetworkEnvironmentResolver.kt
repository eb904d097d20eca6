/*
 * Picks the non-VPN internet network in preference order: the active one, then validated Wi-Fi,
 * then validated cellular, then any. It returns that network with its normalized DNS servers and
 * MTU.
 */
package com.alrerio.vpn

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

object NetworkEnvironmentResolver {
    @SuppressLint("NewApi")
    fun resolve(context: Context): NetworkEnvironment {
        // Without a ConnectivityManager, it returns no network, no MTU and no DNS servers.
        val cm = context.getSystemService(ConnectivityManager::class.java)
            ?: return NetworkEnvironment(null, null, emptyList())
        // Candidates must have internet and must not be VPNs, so a running tunnel is never chosen.
        val candidates = cm.allNetworks.filter { network ->
            val caps = cm.getNetworkCapabilities(network)
            caps != null &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
        // The active network counts only under the same internet and non-VPN test. The result is
        // null when there are no candidates.
        val selected = cm.activeNetwork?.takeIf { network ->
            val caps = cm.getNetworkCapabilities(network)
            caps != null &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
            ?: candidates.firstOrNull { network ->
                cm.getNetworkCapabilities(network)?.let { caps ->
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                } == true
            }
            ?: candidates.firstOrNull { network ->
                cm.getNetworkCapabilities(network)?.let { caps ->
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                } == true
            }
            ?: candidates.firstOrNull()
        val props = selected?.let(cm::getLinkProperties)
        // Each address goes through AlreRioSettingsStore.normalizeIp. Any that throw are dropped,
        // and duplicates are removed after normalization.
        val dns = props?.dnsServers
            .orEmpty()
            .mapNotNull { server ->
                server.hostAddress?.let { host ->
                    runCatching { AlreRioSettingsStore.normalizeIp(host) }.getOrNull()
                }
            }
            .distinct()
        // LinkProperties.getMtu exists from Android Q onward. A value of 0 or less is treated as
        // unknown.
        val mtu = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            props?.mtu?.takeIf { it > 0 }
        } else {
            null
        }
        return NetworkEnvironment(selected, mtu, dns)
    }
}
