package com.alrerio.vpn

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The launcher screen: the power button with the session status, and the stored servers, added
 * from the clipboard or fetched from subscriptions. Entries live in this activity's preferences
 * under "stored_entries", in the shape StoredEntriesSettingsStore reads.
 */
class MainActivity : LocalizedActivity() {
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var ui: SettingsUi
    private var statusView: TextView? = null
    private var trafficView: TextView? = null
    private var powerButton: NeonPowerButton? = null
    private var running = false
    private var statusText = ""
    private var trafficText = ""

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            running = intent.getBooleanExtra(AlreRioVpnService.EXTRA_IS_RUNNING, false)
            statusText = intent.getStringExtra(AlreRioVpnService.EXTRA_STATUS_TEXT).orEmpty()
            trafficText = if (running) getString(
                R.string.traffic_down_up_via_vpn,
                speed(intent.getLongExtra(AlreRioVpnService.EXTRA_DOWN_SPEED, 0L)),
                speed(intent.getLongExtra(AlreRioVpnService.EXTRA_UP_SPEED, 0L)),
                megabytes(intent.getLongExtra(AlreRioVpnService.EXTRA_DOWN_TOTAL, 0L)),
                megabytes(intent.getLongExtra(AlreRioVpnService.EXTRA_UP_TOTAL, 0L))
            ) else ""
            showStatus()
        }
    }

    private val prefs get() = getSharedPreferences("MainActivity", Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = SettingsUi(this)
        running = AlreRioVpnService.isRunning
        registerReceiver(statusReceiver, IntentFilter(AlreRioVpnService.ACTION_STATUS_CHANGED), Context.RECEIVER_NOT_EXPORTED)
        render()
        if (savedInstanceState == null) {
            handleRequests(intent)
            if (AlreRioSettingsStore(this).autoConnect && !AlreRioVpnService.isSessionActive) connect()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleRequests(intent)
    }

    override fun onResume() {
        super.onResume()
        render()
        // Routing and app-bypass changes are marked while a session runs; they take effect by
        // restarting the session with a newly composed config.
        if (AlreRioSettingsStore(this).consumePendingSettingsReconnect() && AlreRioVpnService.isSessionActive) startVpn()
    }

    override fun onDestroy() {
        runCatching { unregisterReceiver(statusReceiver) }
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun handleRequests(intent: Intent) {
        val store = AlreRioSettingsStore(this)
        val hours = store.subscriptionAutoUpdateHours
        val due = hours > 0 && System.currentTimeMillis() - store.subscriptionLastAutoUpdateAt >= hours * 3_600_000L
        when {
            intent.getBooleanExtra(EXTRA_SYNC_ACCOUNT, false) -> syncAccountSubscriptions()
            intent.getBooleanExtra(EXTRA_REFRESH_ALL, false) -> refreshAllSubscriptions()
            // A due auto-update with no subscriptions has nothing to do.
            due && StoredEntriesSettingsStore.subscriptions(this).isNotEmpty() -> refreshAllSubscriptions()
        }
    }

    private fun render(): Unit = ui.show(R.string.app_name) { body ->
        val powerCard = ui.card().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16))
        }
        powerButton = NeonPowerButton(this).apply {
            setActive(running)
            setOnClickListener { if (running || AlreRioVpnService.isSessionActive) disconnect() else connect() }
        }
        powerCard.addView(powerButton, LinearLayout.LayoutParams(ui.dp(180), ui.dp(180)))
        statusView = ui.label("", 16, true).apply { gravity = Gravity.CENTER }
        trafficView = ui.label("", 13, color = ui.muted).apply { gravity = Gravity.CENTER }
        powerCard.addView(statusView, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(12) })
        powerCard.addView(trafficView, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(6) })
        body.addView(powerCard)
        showStatus()

        ui.caption(body, R.string.add_menu_heading)
        body.addView(ui.card().apply {
            addView(ui.row(R.drawable.ic_clipboard, getString(R.string.from_clipboard), getString(R.string.add_data_from_the_clipboard_or_a_qr_code_using_the_menu)) { addFromClipboard() })
        })
        body.addView(ui.card().apply {
            addView(ui.row(R.drawable.ic_settings, getString(R.string.settings), getString(R.string.general)) {
                startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
            })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(12) })

        ui.caption(body, R.string.profiles_and_subscriptions)
        val entries = readEntries()
        if (entries.length() == 0) {
            body.addView(ui.label(getString(R.string.no_profiles_yet), 14, color = ui.muted))
            return@show
        }
        val selected = prefs.getString(PREF_SELECTED_ID, null)
        val listed = (0 until entries.length()).mapNotNull(entries::optJSONObject)
            .flatMap { listOf("id:" + it.optString("id"), "name:" + ServerDisplayNameParser.parse(it.optString("displayName")).displayName) }
        val health = RouteHealthCache.markStaleForMissingProfiles(RouteHealthCache.load(this), listed.toSet())
        val card = ui.card()
        for (index in 0 until entries.length()) {
            val entry = entries.optJSONObject(index) ?: continue
            if (index > 0) ui.divider(card)
            card.addView(entryRow(entry, entry.optString("id") == selected, health))
        }
        body.addView(card)
    }

    private fun entryRow(entry: JSONObject, selected: Boolean, health: Map<String, RouteHealthResult>) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        val name = ServerDisplayNameParser.parse(entry.optString("displayName"))
        val kind = if (entry.optString("kind") == "SUBSCRIPTION") {
            listOfNotNull(entry.optString("groupTitle").ifBlank { getString(R.string.subscription) }, subscriptionUsageText(entry.optString("source")))
                .joinToString(" · ")
        } else {
            getString(if (entry.optString("type") == ImportedDataType.JSON_PROFILE.name) R.string.local_json else R.string.profile)
        }
        val title = "${name.icon.orEmpty()} ${name.displayName}".trim()
        addView(
            ui.row(if (selected) R.drawable.ic_check_circle else R.drawable.ic_profile_tag, title, kind) {
                prefs.edit().putString(PREF_SELECTED_ID, entry.optString("id")).apply()
                render()
            },
            LinearLayout.LayoutParams(0, ui.dp(68), 1f)
        )
        // The server's last checked route health; a result left from a removed server counts as not tested.
        val result = RouteHealthCache.find(health, entry.optString("id"), name.displayName, null, null)?.takeUnless { it.stale }
        val (word, color) = when (result?.health) {
            RouteHealthStatus.WORKING -> R.string.working to ui.palette.online
            RouteHealthStatus.SLOW -> R.string.slow to ui.palette.slow
            RouteHealthStatus.BLOCKED -> R.string.blocked to ui.palette.offline
            RouteHealthStatus.UNKNOWN -> R.string.unknown to ui.palette.checking
            else -> R.string.not_tested to ui.palette.checking
        }
        addView(ui.label(getString(word), 12, true, color))
        addView(
            ImageButton(this@MainActivity).apply {
                setImageResource(R.drawable.ic_delete)
                setColorFilter(ui.palette.delete)
                setBackgroundColor(0)
                contentDescription = getString(R.string.delete_entry)
                setOnClickListener { deleteEntry(entry.optString("id")) }
            },
            LinearLayout.LayoutParams(ui.dp(48), ui.dp(48))
        )
    }

    private fun showStatus() {
        powerButton?.setActive(running)
        statusView?.text = statusText.ifBlank { getString(if (running) R.string.vpn_connected_ef200e else R.string.ready_to_connect) }
        trafficView?.text = trafficText
    }

    private fun readEntries(): JSONArray =
        runCatching { JSONArray(prefs.getString(PREF_ENTRIES, "[]")) }.getOrDefault(JSONArray())

    private fun writeEntries(entries: JSONArray) = prefs.edit().putString(PREF_ENTRIES, entries.toString()).apply()

    private fun deleteEntry(id: String) {
        val kept = JSONArray()
        val entries = readEntries()
        for (index in 0 until entries.length()) {
            entries.optJSONObject(index)?.takeIf { it.optString("id") != id }?.let(kept::put)
        }
        writeEntries(kept)
        if (prefs.getString(PREF_SELECTED_ID, null) == id) prefs.edit().remove(PREF_SELECTED_ID).apply()
        render()
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    private fun addFromClipboard() {
        val text = getSystemService(ClipboardManager::class.java).primaryClip
            ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()?.trim().orEmpty()
        if (text.isBlank()) return toast(getString(R.string.clipboard_is_empty))
        val type = when {
            text.startsWith("http://", true) || text.startsWith("https://", true) -> ImportedDataType.SUBSCRIPTION
            text.startsWith("{") || text.startsWith("[") -> ImportedDataType.JSON_PROFILE
            SubscriptionParser.isSupportedLink(text) -> ImportedDataType.PROXY_PROFILE
            else -> return toast(getString(R.string.could_not_recognize_the_data_format))
        }
        try {
            when (type) {
                ImportedDataType.SUBSCRIPTION -> return updateSubscriptions(listOf(text)) { updated, _ ->
                    if (updated > 0) toast(getString(R.string.subscription_updated))
                }
                ImportedDataType.JSON_PROFILE -> {
                    val profiles = JsonProfileImporter.parse(text)
                    addEntries(profiles.map { profile ->
                        newEntry("PROFILE", type, "local_json", profile.title, profile.groupTitle).put("config", profile.content)
                    })
                    toast(getString(R.string.json_profiles_added, profiles.size))
                }
                ImportedDataType.PROXY_PROFILE -> {
                    val node = SubscriptionParser.parseLink(text)
                    addEntries(listOf(newEntry("PROFILE", type, text, node.displayName, null).put("link", text)))
                    toast(getString(if (node is VlessNode) R.string.local_vless_profile_added else R.string.local_proxy_profile_added))
                }
            }
        } catch (error: Exception) {
            toast(ClientErrorMapper.message(this, error, R.string.could_not_add_the_profile))
        }
        render()
    }

    private fun newEntry(kind: String, type: ImportedDataType, source: String, name: String, group: String?) =
        JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("kind", kind)
            .put("type", type.name)
            .put("source", source)
            .put("displayName", name)
            .put("groupTitle", group.orEmpty())
            .put("updatedAt", System.currentTimeMillis())
            .put("favorite", false)

    private fun addEntries(added: List<JSONObject>) {
        val entries = readEntries()
        added.forEach(entries::put)
        writeEntries(entries)
        if (prefs.getString(PREF_SELECTED_ID, null) == null) {
            added.firstOrNull()?.let { prefs.edit().putString(PREF_SELECTED_ID, it.optString("id")).apply() }
        }
    }

    /**
     * Fetches each feed off the main thread and replaces that subscription's servers; done gets
     * the number of feeds updated and the first error, on the main thread.
     */
    private fun updateSubscriptions(urls: List<String>, done: (Int, Throwable?) -> Unit) {
        toast(getString(R.string.updating_subscription))
        worker.execute {
            var updated = 0
            var firstError: Throwable? = null
            urls.forEach { url ->
                runCatching { fetchSubscription(url) }
                    .onSuccess { updated += 1 }
                    .onFailure { if (firstError == null) firstError = it }
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                firstError?.let { toast(ClientErrorMapper.message(this, it, R.string.could_not_update_the_subscription)) }
                render()
                done(updated, firstError)
            }
        }
    }

    private fun fetchSubscription(url: String) {
        val conn = URL(url).openConnection() as HttpURLConnection
        val body = try {
            conn.connectTimeout = 12000
            conn.readTimeout = 22000
            conn.setRequestProperty("User-Agent", "AlreRio Android")
            if (DeviceIdentity.isCanonicalSubscription(url)) {
                conn.setRequestProperty("X-Device-Id", DeviceIdentity.hardwareId(this))
                conn.setRequestProperty("X-Installation-Id", DeviceIdentity.installationId(this))
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                val error = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                throw SubscriptionHttpException(code, DeviceIdentity.serverErrorCode(error))
            }
            SubscriptionUsage.parse(conn.getHeaderField("subscription-userinfo"))?.let { usage ->
                prefs.edit().putString(usageKey(url), JSONObject()
                    .put("upload", usage.uploadBytes).put("download", usage.downloadBytes)
                    .put("total", usage.totalBytes).put("expire", usage.expiresAtEpochSeconds).toString()).apply()
            }
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
        val decoded = SubscriptionParser.decodeSubscriptionBody(body)
        val group = runCatching { URL(url).host }.getOrNull() ?: url
        val servers = if (decoded.startsWith("{") || decoded.startsWith("[")) {
            JsonProfileImporter.parse(decoded).map { profile ->
                newEntry("SUBSCRIPTION", ImportedDataType.JSON_PROFILE, url, profile.title, profile.groupTitle ?: group)
                    .put("config", profile.content)
            }
        } else {
            SubscriptionParser.parse(decoded).map { node ->
                newEntry("SUBSCRIPTION", ImportedDataType.PROXY_PROFILE, url, node.displayName, group).put("link", node.sourceLink)
            }
        }
        synchronized(this) {
            val kept = JSONArray()
            val entries = readEntries()
            for (index in 0 until entries.length()) {
                val entry = entries.optJSONObject(index) ?: continue
                if (entry.optString("kind") != "SUBSCRIPTION" || entry.optString("source") != url) kept.put(entry)
            }
            servers.forEach(kept::put)
            prefs.edit().putString(PREF_ENTRIES, kept.toString()).commit()
            if (prefs.getString(PREF_SELECTED_ID, null) == null) {
                servers.firstOrNull()?.let { prefs.edit().putString(PREF_SELECTED_ID, it.optString("id")).commit() }
            }
        }
    }

    private fun usageKey(url: String) = "subscription_usage_$url"

    /**
     * The traffic and expiry a feed reported for the subscription, or null.
     */
    private fun subscriptionUsageText(url: String): String? {
        val usage = prefs.getString(usageKey(url), null)?.let(::JSONObject) ?: return null
        val used = usage.optLong("upload") + usage.optLong("download")
        val expire = usage.optLong("expire")
        return listOfNotNull(
            getString(R.string.subscription_traffic_used, megabytes(used), megabytes(usage.optLong("total"))),
            if (expire > 0) getString(R.string.subscription_expires, DateFormat.getDateInstance().format(Date(expire * 1000))) else null
        ).joinToString(" · ")
    }

    private fun refreshAllSubscriptions() {
        val store = AlreRioSettingsStore(this)
        val urls = StoredEntriesSettingsStore.subscriptions(this).map { it.source }
        if (urls.isEmpty()) return toast(getString(R.string.settings_no_subscriptions_to_update))
        updateSubscriptions(urls) { updated, _ ->
            store.subscriptionLastAutoUpdateAt = System.currentTimeMillis()
            toast(getString(R.string.settings_update_summary, updated, urls.size))
        }
    }

    private fun syncAccountSubscriptions() {
        worker.execute {
            val urls = runCatching {
                val list = MobileAccountClient(applicationContext).subscriptions()
                (0 until list.length()).mapNotNull { list.optJSONObject(it)?.optString("url")?.takeIf(String::isNotBlank) }
            }.getOrElse { error ->
                runOnUiThread { toast(ClientErrorMapper.message(this, error, R.string.account_sync_error)) }
                return@execute
            }
            runOnUiThread {
                if (urls.isEmpty()) return@runOnUiThread toast(getString(R.string.account_sync_no_available))
                updateSubscriptions(urls) { updated, error ->
                    toast(getString(if (error == null) R.string.account_sync_imported else R.string.account_sync_partial_failure, updated))
                }
            }
        }
    }

    private fun selectedEntry(): JSONObject? {
        val id = prefs.getString(PREF_SELECTED_ID, null) ?: return null
        val entries = readEntries()
        return (0 until entries.length()).mapNotNull(entries::optJSONObject).firstOrNull { it.optString("id") == id }
    }

    private fun connect() {
        if (selectedEntry() == null) return toast(getString(R.string.select_a_profile_to_connect))
        VpnDisclosureManager.requestConsent(this, {
            val permission = VpnService.prepare(this)
            if (permission == null) startVpn() else startActivityForResult(permission, REQUEST_VPN_PERMISSION)
        }, { toast(getString(R.string.vpn_consent_not_granted)) })
    }

    @Deprecated("Activity result of the VPN permission request")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_VPN_PERMISSION) return
        if (resultCode == Activity.RESULT_OK) startVpn() else toast(getString(R.string.vpn_permission_was_not_granted))
    }

    private fun startVpn() {
        val entry = selectedEntry() ?: return toast(getString(R.string.select_a_profile_to_connect))
        val rawJson = entry.optString("type") == ImportedDataType.JSON_PROFILE.name
        val config = runCatching {
            if (rawJson) RuntimeConfigComposer.fromRawConfig(this, entry.getString("config"))
            else RuntimeConfigComposer.fromNode(this, SubscriptionParser.parseLink(entry.getString("link")))
        }.getOrElse { return toast(getString(R.string.runtime_config_failed)) }
        startForegroundService(
            Intent(this, AlreRioVpnService::class.java)
                .putExtra(AlreRioVpnService.EXTRA_CONFIG_JSON, config)
                .putExtra(AlreRioVpnService.EXTRA_RAW_JSON_MODE, rawJson)
                .putExtra(AlreRioVpnService.EXTRA_PROFILE_NAME, entry.optString("displayName"))
        )
    }

    private fun disconnect() {
        startService(Intent(this, AlreRioVpnService::class.java).setAction(AlreRioVpnService.ACTION_STOP))
    }

    private fun speed(bytesPerSecond: Long): String = when {
        bytesPerSecond >= 1_048_576 -> getString(R.string.megabytes_per_second, bytesPerSecond / 1_048_576.0)
        bytesPerSecond >= 1024 -> getString(R.string.kilobytes_per_second, bytesPerSecond / 1024.0)
        else -> getString(R.string.bytes_per_second, bytesPerSecond)
    }

    private fun megabytes(bytes: Long): String = getString(R.string.megabytes_value, bytes / 1_048_576.0)

    companion object {
        private const val PREF_ENTRIES = "stored_entries"
        private const val PREF_SELECTED_ID = "selected_entry_id"
        private const val REQUEST_VPN_PERMISSION = 7001
        const val EXTRA_REFRESH_ALL = "com.alrerio.vpn.REFRESH_ALL_SUBSCRIPTIONS"
        const val EXTRA_SYNC_ACCOUNT = "com.alrerio.vpn.SYNC_ACCOUNT_SUBSCRIPTIONS"
    }
}
