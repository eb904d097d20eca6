/*
 * Builds a JSON snapshot of local readiness. It covers the active network's type and capabilities,
 * whether VPN permission is granted, how many outbounds the profile's config yields, and whether
 * DNS looks usable. A profile parse failure is caught and recorded as a string in the errors array
 * instead of being thrown.
 */
package com.alrerio.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject

object LocalPrecheckCollector {
    fun collect(context: Context, profile: ResearchProfile): JSONObject {
        val errors = JSONArray()
        // With no ConnectivityManager or no active network, capabilities and link properties stay
        // null and later become JSONObject.NULL or UNKNOWN.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetwork = connectivityManager?.activeNetwork
        val capabilities = activeNetwork?.let { connectivityManager?.getNetworkCapabilities(it) }
        val linkProperties = activeNetwork?.let { connectivityManager?.getLinkProperties(it) }
        // On a parse exception, the message, or the class name if there is none, goes into errors.
        // An empty array is used instead, so outbound_count becomes 0.
        val outbounds = runCatching { StageDiagnostics.parseOutbounds(profile.configJson) }.getOrElse {
            errors.put("PROFILE_PARSE_ERROR: ${it.message ?: it.javaClass.simpleName}")
            JSONArray()
        }
        val dnsServers = linkProperties?.dnsServers.orEmpty()
        // Without configured DNS servers, fall back to a test lookup.
        val dnsAvailable = if (dnsServers.isNotEmpty()) {
            true
        } else {
            // Any exception from the lookup is caught and counts as DNS unavailable.
            runCatching { InetAddress.getAllByName("example.com").isNotEmpty() }.getOrDefault(false)
        }
        // profile_valid and has_outbounds share one test, outbound count above zero.
        // vpn_permission_granted is true when VpnService.prepare returns no consent intent.
        return JSONObject()
            .put("active_network", activeNetwork != null)
            .put("network_type", networkType(capabilities))
            .put("internet_capability", capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: JSONObject.NULL)
            .put("validated_capability", capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ?: JSONObject.NULL)
            .put("captive_portal", capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) ?: JSONObject.NULL)
            .put("vpn_permission_granted", VpnService.prepare(context) == null)
            .put("profile_valid", outbounds.length() > 0)
            .put("has_outbounds", outbounds.length() > 0)
            .put("outbound_count", outbounds.length())
            .put("dns_available", dnsAvailable)
            .put("dns_servers", JSONArray(dnsServers.map { it.hostAddress }))
            .put("errors", errors)
    }

    /**
     * The first matching transport wins, so a network reporting both Wi-Fi and VPN transports is
     * labeled WIFI.
     */
    private fun networkType(capabilities: NetworkCapabilities?): String = when {
        capabilities == null -> "UNKNOWN"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "MOBILE"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
        else -> "OTHER"
    }
}
