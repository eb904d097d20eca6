/*
 * Keeps the latest TUN interface state as a single JSON snapshot. The VPN start path overwrites it
 * on success, on failure or on stop, and readers receive copies. Every read and write holds one
 * lock, and each write replaces the whole object instead of editing fields, so readers never see a
 * half-updated mix.
 */
package com.alrerio.vpn

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object VpnRuntimeDiagnostics {
    private val lock = Any()
    private var snapshot = stoppedSnapshot()

    fun recordTunCreated(
        fd: Int,
        sessionName: String,
        assignedAddresses: JSONArray,
        configuredDns: JSONArray,
        routeCount: Int,
        mtu: Int,
        startedAtUtc: String,
        durationMs: Long,
    ) {
        synchronized(lock) {
            // Validity comes only from fd being non-negative. vpn_network_active samples
            // AlreRioVpnService.isRunning at this moment, and unlike the stopped shape, no
            // last_updated_at_utc key is written here.
            snapshot = JSONObject()
                .put("tun_created", fd >= 0)
                .put("tun_interface_name", "android-vpn")
                .put("tun_fd", fd)
                .put("tun_fd_valid", fd >= 0)
                .put("session_name", sessionName)
                .put("assigned_addresses", assignedAddresses)
                .put("configured_dns", configuredDns)
                .put("route_count", routeCount)
                .put("mtu", mtu)
                .put("vpn_network_active", AlreRioVpnService.isRunning)
                .put("vpn_network_handle", JSONObject.NULL)
                .put("tun_created_at_utc", startedAtUtc)
                .put("tun_start_duration_ms", durationMs.coerceAtLeast(0))
                .put("errors", JSONArray())
        }
    }

    fun recordTunFailure(error: String, startedAtUtc: String? = null, durationMs: Long? = null) {
        synchronized(lock) {
            // Starting from the stopped shape makes every key present. errors then holds only the
            // single string passed in.
            snapshot = stoppedSnapshot()
                .put("tun_created", false)
                .put("tun_fd_valid", false)
                .put("tun_created_at_utc", startedAtUtc ?: JSONObject.NULL)
                .put("tun_start_duration_ms", durationMs ?: JSONObject.NULL)
                .put("errors", JSONArray().put(error))
        }
    }

    fun recordStopped() { synchronized(lock) { snapshot = stoppedSnapshot() } }

    /**
     * Re-parsing the text yields a deep copy, so callers can change the result without affecting
     * the shared snapshot.
     */
    fun snapshot(): JSONObject = synchronized(lock) { JSONObject(snapshot.toString()) }

    private fun stoppedSnapshot(): JSONObject = JSONObject()
        .put("tun_created", false)
        .put("tun_interface_name", JSONObject.NULL)
        .put("tun_fd", JSONObject.NULL)
        .put("tun_fd_valid", false)
        .put("assigned_addresses", JSONArray())
        .put("configured_dns", JSONArray())
        .put("route_count", 0)
        .put("mtu", JSONObject.NULL)
        .put("vpn_network_active", false)
        .put("vpn_network_handle", JSONObject.NULL)
        .put("tun_created_at_utc", JSONObject.NULL)
        .put("tun_start_duration_ms", JSONObject.NULL)
        .put("last_updated_at_utc", Instant.now().toString())
        .put("errors", JSONArray())
}
