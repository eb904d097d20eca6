/*
 * Persists VPN routing, connection, MTU, DNS and subscription settings in a private
 * SharedPreferences file, exposing each one as a typed property or setter that applies its default
 * on read. Routing rules and DNS server lists are stored as JSON array strings, and reads fall
 * back to defaults or an empty list when parsing fails. Rule, MTU, IPv6 and DNS list writes
 * validate first and throw ProfileImportException with a string resource, so a rejected value is
 * never saved. A pending-reconnect flag is raised during an active VPN session and cleared when
 * read through consumePendingSettingsReconnect.
 */
package com.alrerio.vpn

import android.content.Context
import java.net.InetAddress
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class AlreRioSettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("alrerio_settings", Context.MODE_PRIVATE)

    fun load(): RoutingSettings {
        // The runCatching wraps the whole loop, so one malformed entry, such as a missing key or
        // an unknown enum name, drops every stored rule rather than just that entry.
        val rules = runCatching {
            val array = JSONArray(prefs.getString("custom_routing_rules", "[]"))
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                // A missing "enabled" key loads as true, and each rule is normalized on the way in
                // as well as on save.
                RoutingRule(
                    item.getString("id"),
                    item.optBoolean("enabled", true),
                    RoutingRuleType.valueOf(item.getString("type")),
                    item.getString("value"),
                    RoutingRuleAction.valueOf(item.getString("action"))
                ).normalized()
            }
        }.getOrDefault(emptyList())
        // The package set is copied with toSet() so the caller never holds the instance that
        // SharedPreferences returned.
        return RoutingSettings(
            prefs.getBoolean("bypass_ru_services", false),
            prefs.getBoolean("bypass_lan", false),
            prefs.getBoolean("apps_bypass_enabled", false),
            prefs.getStringSet("bypass_packages", emptySet()).orEmpty().toSet(),
            rules
        )
    }

    fun setRu(enabled: Boolean) = prefs.edit().putBoolean("bypass_ru_services", enabled).apply()

    fun setLan(enabled: Boolean) = prefs.edit().putBoolean("bypass_lan", enabled).apply()

    fun setApps(enabled: Boolean) = prefs.edit().putBoolean("apps_bypass_enabled", enabled).apply()

    fun setPackages(packages: Set<String>) = prefs.edit().putStringSet("bypass_packages", packages.toSet()).apply()

    fun saveRules(rules: List<RoutingRule>) {
        val normalized = rules.map { it.normalized() }
        // Uniqueness is judged on type, value and action after normalization, ignoring id and
        // enabled, so two rules that differ only in id or enabled state are rejected together.
        if (normalized.map { Triple(it.type, it.value, it.action) }.toSet().size != normalized.size) {
            throw ProfileImportException(R.string.routing_duplicate_rule)
        }
        prefs.edit().putString("custom_routing_rules", JSONArray().apply {
            normalized.forEach { rule ->
                put(JSONObject()
                    .put("id", rule.id)
                    .put("enabled", rule.enabled)
                    .put("type", rule.type.name)
                    .put("value", rule.value)
                    .put("action", rule.action.name))
            }
        }.toString()).apply()
    }

    var autoConnect: Boolean
        get() = prefs.getBoolean("auto_connect", false)
        set(value) {
            prefs.edit().putBoolean("auto_connect", value).apply()
        }

    var autoReconnect: Boolean
        get() = prefs.getBoolean("auto_reconnect", true)
        set(value) {
            prefs.edit().putBoolean("auto_reconnect", value).apply()
        }

    var reconnectOnNetworkChange: Boolean
        get() = prefs.getBoolean("reconnect_on_network_change", true)
        set(value) {
            prefs.edit().putBoolean("reconnect_on_network_change", value).apply()
        }

    val mtuMode: MtuMode
        get() = runCatching {
            // A stored name that no longer matches an enum constant falls back to AUTO instead of
            // throwing; dnsMode does the same with PLAIN.
            MtuMode.valueOf(prefs.getString("mtu_mode", MtuMode.AUTO.name)!!)
        }.getOrDefault(MtuMode.AUTO)

    val customMtu: Int
        get() = prefs.getInt("custom_mtu", 1500)

    /**
     * The default argument reuses the stored customMtu, so switching to AUTO keeps the last custom
     * number. Only CUSTOM is validated, against the current ipv6Enabled; for example CUSTOM 1200
     * with IPv6 on throws the IPv6 MTU error.
     */
    fun setMtu(mode: MtuMode, value: Int = customMtu) {
        if (mode == MtuMode.CUSTOM) validateMtu(value, ipv6Enabled)
        prefs.edit().putString("mtu_mode", mode.name).putInt("custom_mtu", value).apply()
    }

    var ipv6Enabled: Boolean
        get() = prefs.getBoolean("ipv6_enabled", false)
        set(value) {
            // Turning IPv6 on while a custom MTU below 1280 is stored throws before the flag is
            // saved; turning it off is never checked.
            if (value && mtuMode == MtuMode.CUSTOM) validateMtu(customMtu, true)
            prefs.edit().putBoolean("ipv6_enabled", value).apply()
        }

    var customDnsEnabled: Boolean
        get() = prefs.getBoolean("custom_dns_enabled", false)
        set(value) {
            prefs.edit().putBoolean("custom_dns_enabled", value).apply()
        }

    var dnsMode: DnsMode
        get() = runCatching {
            DnsMode.valueOf(prefs.getString("dns_mode", DnsMode.PLAIN.name)!!)
        }.getOrDefault(DnsMode.PLAIN)
        set(value) {
            prefs.edit().putString("dns_mode", value.name).apply()
        }

    var dnsThroughVpn: Boolean
        get() = prefs.getBoolean("dns_through_vpn", true)
        set(value) {
            prefs.edit().putBoolean("dns_through_vpn", value).apply()
        }

    /**
     * A missing key or unparsable JSON yields the defaults, but a stored empty array would yield
     * an empty list; the setters reject empty lists before saving.
     */
    private fun servers(key: String, defaults: List<String>): List<String> =
        runCatching {
            prefs.getString(key, null)?.let { raw ->
                JSONArray(raw).let { array -> List(array.length()) { index -> array.getString(index) } }
            } ?: defaults
        }.getOrDefault(defaults)

    var plainDnsServers: List<String>
        get() = servers("plain_dns_servers", listOf("1.1.1.1", "8.8.8.8"))
        set(value) {
            prefs.edit().putString("plain_dns_servers", JSONArray(validatePlainDns(value)).toString()).apply()
        }

    var dohServers: List<String>
        get() = servers(
            "doh_servers",
            listOf("https://cloudflare-dns.com/dns-query", "https://dns.google/dns-query")
        )
        set(value) {
            prefs.edit().putString("doh_servers", JSONArray(validateDoh(value)).toString()).apply()
        }

    var subscriptionAutoUpdateHours: Int
        get() {
            val hours = prefs.getInt("subscription_auto_update_hours", 0)
            // Only 0, 6, 12 and 24 are accepted on read and on write, and any other value becomes
            // 0; setting 8 stores 0.
            return if (hours in setOf(0, 6, 12, 24)) hours else 0
        }
        set(value) {
            val normalized = if (value in setOf(0, 6, 12, 24)) value else 0
            prefs.edit().putInt("subscription_auto_update_hours", normalized).apply()
        }

    var subscriptionLastAutoUpdateAt: Long
        get() = prefs.getLong("subscription_last_auto_update_at", 0)
        set(value) {
            prefs.edit().putLong("subscription_last_auto_update_at", value).apply()
        }

    var pendingSettingsReconnect: Boolean
        get() = prefs.getBoolean("pending_settings_reconnect", false)
        set(value) {
            prefs.edit().putBoolean("pending_settings_reconnect", value).apply()
        }

    fun markSettingsReconnectIfVpnActive() {
        // The flag is raised only while a session is active, so a settings change with the VPN off
        // queues no reconnect.
        if (AlreRioVpnService.isSessionActive) {
            pendingSettingsReconnect = true
        }
    }

    fun consumePendingSettingsReconnect(): Boolean {
        // Read-then-clear means each pending reconnect is reported once to whichever caller
        // consumes it first.
        val pending = pendingSettingsReconnect
        pendingSettingsReconnect = false
        return pending
    }

    companion object {
        fun validateMtu(value: Int, ipv6: Boolean): Int {
            // The range is inclusive, and IPv6 needs at least 1280, so 1280 passes with IPv6 on
            // while 1279 throws.
            if (value !in 1000..1500) throw ProfileImportException(R.string.network_mtu_invalid)
            if (ipv6 && value < 1280) throw ProfileImportException(R.string.network_ipv6_mtu_error)
            return value
        }

        fun normalizeIp(value: String): String = value.trim().also { ip ->
            val valid = ip.contains(':').let { ipv6 ->
                if (ipv6) {
                    ip.matches(Regex("[0-9a-fA-F:.]+")) && runCatching { InetAddress.getByName(ip) }.isSuccess
                } else {
                    val parts = ip.split('.')
                    parts.size == 4 && parts.all { it.isNotEmpty() && it.length <= 3 && it.all { c -> c in '0'..'9' } && it.toInt() in 0..255 }
                }
            }
            if (!valid) throw ProfileImportException(R.string.network_dns_invalid_ip)
        }

        fun validatePlainDns(values: List<String>): List<String> =
            values.map(::normalizeIp).also {
                // Duplicates are compared on parsed address bytes, so "::1" and "0:0:0:0:0:0:0:1"
                // count as the same server.
                validateList(it.map { ip -> InetAddress.getByName(ip).address.toList() })
            }

        fun normalizeDoh(value: String): String {
            val text = value.trim()
            val uri = runCatching { URI(text) }.getOrNull()
                ?: throw ProfileImportException(R.string.network_dns_invalid_doh)
            if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.rawUserInfo != null ||
                uri.rawFragment != null || uri.port !in -1..65535
            ) throw ProfileImportException(R.string.network_dns_invalid_doh)
            return if (uri.rawPath == "/" && uri.rawQuery == null) text.dropLast(1) else text
        }

        fun validateDoh(values: List<String>): List<String> =
            values.map(::normalizeDoh).also { normalized ->
                // Duplicates are detected by host, effective port, path and query.
                validateList(normalized.map { text ->
                    val uri = URI(text)
                    listOf(uri.host.lowercase(), (if (uri.port == -1) 443 else uri.port).toString(), uri.rawPath ?: "", uri.rawQuery)
                })
            }

        private fun <T> validateList(values: List<T>) {
            // An empty list is rejected before the duplicate check, so every DNS list save keeps
            // at least one server.
            if (values.isEmpty()) throw ProfileImportException(R.string.network_dns_last_server)
            if (values.distinct().size != values.size) throw ProfileImportException(R.string.network_dns_duplicate)
        }
    }
}
