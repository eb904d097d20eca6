/*
 * Runs one of three diagnostic tests for a server chosen from the main screen's stored list, on a
 * single worker thread, and writes progress and result text back through the UI thread. onCreate
 * loads the profiles from the main screen's preferences, and render rebuilds the whole screen from
 * the fields each time. A test row goes through start, which asks for VPN consent and permission,
 * then launch, which hands the selected profile to the test on the worker. The tests share
 * startVpn, stopVpn and restoreVpn, which drive the VPN service with intents and poll its static
 * flags. The live usage test stays open across renders through liveReport until askFeedback hands
 * the report to finishLiveUsage.
 */
package com.alrerio.vpn

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.net.ServerSocket
import java.time.Instant
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Diagnostics: full network research, the route check of a profile's connections, and the live
 * app usage test. Each runs off the main thread; the VPN is started with a diagnostic SOCKS
 * inbound for the checks that go through the tunnel, and stopped again afterwards.
 */
class NetworkResearchActivity : LocalizedActivity() {
    /**
     * A single thread, so submitted tests run strictly one after another; onDestroy shuts it down,
     * which interrupts a test that is still running.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var ui: SettingsUi
    /**
     * Empty until onCreate loads it; its selectedId is the main screen's choice, kept apart from
     * selectedId below so that restoreVpn can return to it.
     */
    private var stored = StoredResearchProfiles(emptyList(), null)
    /**
     * Ids of entries stored as full raw JSON configs; startVpn passes membership in this set as
     * the raw JSON mode extra.
     */
    private val rawJsonProfiles = mutableSetOf<String>()
    /**
     * The profile the tests run on, picked in the list here; it may differ from stored.selectedId.
     */
    private var selectedId: String? = null
    private var baseUrl = ""
    private var includeRawLogs = false
    private var disconnectForBaseline = true
    /**
     * Kept between 20 and 300 by the field's text watcher, with 30 for empty or non-numeric input.
     */
    private var durationSeconds = 30
    private var progressView: TextView? = null
    private var resultView: TextView? = null
    /**
     * Set in launch and cleared on the UI thread; it stays true while a live test is open, so no
     * other test can start.
     */
    private var running = false
    /**
     * Non-null only while a live usage test is open; it holds that report and makes render add the
     * live controls.
     */
    private var liveReport: JSONObject? = null
    /**
     * The test waiting for the result of the VPN permission activity.
     */
    private var pendingTest: ((ResearchProfile) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = SettingsUi(this)
        stored = loadProfiles()
        // Keeps the main screen's selection only if that profile loaded; otherwise falls back to
        // the first profile, or to null when none loaded.
        selectedId = stored.selectedId?.takeIf { id -> stored.profiles.any { it.id == id } } ?: stored.profiles.firstOrNull()?.id
        render()
    }

    override fun onDestroy() {
        // shutdownNow interrupts the worker, so a test blocked in waitUntil's sleep fails at once
        // and lands in launch's catch.
        worker.shutdownNow()
        super.onDestroy()
    }

    /** The servers of the main screen, each with its runtime config and endpoint. */
    private fun loadProfiles(): StoredResearchProfiles {
        // Reads the main screen's private preferences directly, under that screen's file name and
        // keys.
        val prefs = getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
        // A missing or unparsable list gives no profiles rather than an error.
        val entries = runCatching { JSONArray(prefs.getString("stored_entries", "[]")) }.getOrDefault(JSONArray())
        // An entry that is not an object, or whose config or endpoint cannot be built, is dropped
        // through runCatching and mapNotNull, so one broken entry does not hide the rest.
        val profiles = (0 until entries.length()).mapNotNull { index ->
            val entry = entries.optJSONObject(index) ?: return@mapNotNull null
            runCatching {
                // Raw JSON entries carry a whole config; other entries carry a share link that is
                // parsed into a node and composed into a config.
                val raw = entry.optString("type") == ImportedDataType.JSON_PROFILE.name
                val config = if (raw) RuntimeConfigComposer.fromRawConfig(this, entry.getString("config"))
                else RuntimeConfigComposer.fromNode(this, SubscriptionParser.parseLink(entry.getString("link")))
                // The composed config puts the server's outbound first.
                val endpoint = ProfileStore.extractEndpoint(JSONObject(config).getJSONArray("outbounds").getJSONObject(0).toString())
                // The parsed name supplies the icon and name shown together in the list.
                val name = ServerDisplayNameParser.parse(entry.optString("displayName"))
                // Reached only once the config and endpoint were built, so the set never holds ids
                // of dropped entries.
                if (raw) rawJsonProfiles += entry.getString("id")
                // Keeps the stored display name as well as the parsed one; the transport shown
                // under each row comes from the endpoint.
                ResearchProfile(entry.getString("id"), entry.optString("displayName"), name.displayName, name.icon, endpoint.transport, config, endpoint)
            }.getOrNull()
        }
        // The stored selection may name an entry dropped above; onCreate checks for that.
        return StoredResearchProfiles(profiles, prefs.getString("selected_entry_id", null))
    }

    /**
     * Null when nothing is selected or no profile loaded.
     */
    private fun selected(): ResearchProfile? = stored.profiles.firstOrNull { it.id == selectedId }

    /**
     * Rebuilds the whole screen on each call, so every state change ends in render; it also makes
     * new progress and result views, which drops any text shown before.
     */
    private fun render(): Unit = ui.show(R.string.alrerio_network_research) { body ->
        body.addView(ui.label(getString(R.string.diagnostic_intro), 13, color = ui.muted))
        ui.caption(body, R.string.diagnostic_step_profile)
        if (stored.profiles.isEmpty()) {
            body.addView(ui.label(getString(R.string.no_profile_for_test), 14, color = ui.muted))
        } else {
            val card = ui.card()
            stored.profiles.forEachIndexed { index, profile ->
                if (index > 0) ui.divider(card)
                // The check icon marks the selected profile; every other row shows the tag icon.
                val icon = if (profile.id == selectedId) R.drawable.ic_check_circle else R.drawable.ic_profile_tag
                card.addView(ui.row(icon, "${profile.icon.orEmpty()} ${profile.displayName}".trim(), profile.transport) {
                    // Changes only this screen's selection, never the main screen's stored one.
                    selectedId = profile.id
                    render()
                })
            }
            body.addView(card)
        }

        ui.caption(body, R.string.diagnostic_step_options)
        val options = ui.card()
        options.addView(EditText(this).apply {
            hint = getString(R.string.diagnostics_endpoint_url_optional)
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            // Refills the typed address after a re-render, since render makes a new field.
            setText(baseUrl)
            // Stored trimmed; a blank value turns off every server-side step in runResearch.
            addTextChangedListener(textWatcher { baseUrl = it.trim() })
        })
        options.addView(EditText(this).apply {
            hint = getString(R.string.test_duration_seconds)
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(durationSeconds.toString())
            // Example: "10" gives 20, "500" gives 300, "" or "abc" gives 30; the field keeps
            // showing what was typed until the next render.
            addTextChangedListener(textWatcher { durationSeconds = it.toIntOrNull()?.coerceIn(20, 300) ?: 30 })
        })
        options.addView(ui.switchRow(R.string.include_raw_logs, R.string.diagnostic_logs_help, includeRawLogs) { includeRawLogs = it })
        ui.divider(options)
        // Read only by runResearch, which stops the VPN before the baseline when this is on.
        options.addView(ui.switchRow(R.string.temporarily_disconnect_vpn_before_pre_checks, R.string.diagnostic_disconnect_help, disconnectForBaseline) {
            disconnectForBaseline = it
        })
        body.addView(options)

        ui.caption(body, R.string.diagnostic_step_tests)
        val tests = ui.card()
        // All three rows go through start, so the consent, permission and one-at-a-time checks
        // apply to each test.
        tests.addView(ui.row(R.drawable.ic_diagnostics, getString(R.string.start_research_test), getString(R.string.diagnostic_full_help)) { start { runResearch(it) } })
        ui.divider(tests)
        tests.addView(ui.row(R.drawable.ic_routing, getString(R.string.check_route), getString(R.string.diagnostic_connections_help)) { start { runRouteCheck(it) } })
        ui.divider(tests)
        tests.addView(ui.row(R.drawable.ic_apps, getString(R.string.start_live_usage_test), getString(R.string.diagnostic_apps_help)) { start { startLiveUsage(it) } })
        body.addView(tests)

        // The live controls appear only while a live test is open.
        liveReport?.let { liveControls(body) }
        ui.caption(body, R.string.diagnostic_step_result)
        // progress and result write to whichever views the latest render made.
        progressView = ui.label("", 14, true).also(body::addView)
        resultView = ui.label("", 13, color = ui.muted).also(body::addView)
    }

    /**
     * Only onTextChanged reports, and it passes the whole current text, so each keystroke replaces
     * the stored value.
     */
    private fun textWatcher(change: (String) -> Unit) = object : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = change(s?.toString().orEmpty())
        override fun afterTextChanged(s: android.text.Editable?) = Unit
    }

    /**
     * Safe to call from the worker, since the text is set on the UI thread.
     */
    private fun progress(res: Int, vararg args: Any) = runOnUiThread { progressView?.text = getString(res, *args) }

    private fun result(text: String) = runOnUiThread { resultView?.text = text }

    /**
     * Runs one test at a time, for the selected profile, once the VPN disclosure is accepted and
     * the VPN permission granted, as on the main screen.
     */
    private fun start(test: (ResearchProfile) -> Unit) {
        // The returns end start right after the toast, because toast returns Unit.
        if (selected() == null) return toast(getString(R.string.no_profile_for_test))
        if (running) return toast(getString(R.string.diagnostic_actions_wait))
        // The first lambda runs when the disclosure is accepted, the second when it is refused.
        VpnDisclosureManager.requestConsent(this, {
            // VpnService.prepare returns null when the app already holds VPN permission, or else
            // the intent for the system dialog.
            val permission = VpnService.prepare(this)
            if (permission == null) launch(test) else {
                // Kept until onActivityResult; only one test can wait, and a newer request
                // replaces it.
                pendingTest = test
                startActivityForResult(permission, REQUEST_VPN_PERMISSION)
            }
        }, { toast(getString(R.string.vpn_consent_not_granted)) })
    }

    @Deprecated("Activity result of the VPN permission request")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores other request codes and results that arrive with no test waiting.
        val test = pendingTest.takeIf { requestCode == REQUEST_VPN_PERMISSION } ?: return
        pendingTest = null
        if (resultCode == Activity.RESULT_OK) launch(test) else toast(getString(R.string.vpn_permission_was_not_granted))
    }

    private fun launch(test: (ResearchProfile) -> Unit) {
        // Read again because the selection may have changed while the permission dialog was shown.
        val profile = selected() ?: return
        // Checked again because another test may have started since start checked.
        if (running) return toast(getString(R.string.diagnostic_actions_wait))
        // Set on the UI thread before the task is submitted, so a second tap is refused even
        // before the worker begins.
        running = true
        progress(R.string.preparing_diagnostics)
        result("")
        worker.execute {
            try {
                test(profile)
            } catch (error: Exception) {
                AlreRioLog.e("Diagnostics failed", error)
                progress(R.string.diagnostic_result_failed)
                result(error.message ?: error::class.java.simpleName)
            } finally {
                // An open live test keeps the VPN until it is stopped.
                runOnUiThread { running = liveReport != null }
            }
        }
    }

    private fun toast(text: String) = android.widget.Toast.makeText(this, text, android.widget.Toast.LENGTH_LONG).show()

    /**
     * Binds port 0 so the system picks a free local port, reads it, then closes the socket so the
     * VPN core can bind that port.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** Starts the VPN with the profile's config and waits until the session runs. */
    private fun startVpn(profile: ResearchProfile, config: String, captureId: String?): Boolean {
        // captureId null means the service runs without a transport capture.
        startForegroundService(
            Intent(this, AlreRioVpnService::class.java)
                .putExtra(AlreRioVpnService.EXTRA_CONFIG_JSON, config)
                .putExtra(AlreRioVpnService.EXTRA_RAW_JSON_MODE, profile.id in rawJsonProfiles)
                .putExtra(AlreRioVpnService.EXTRA_PROFILE_NAME, profile.displayName)
                .putExtra(AlreRioVpnService.EXTRA_DIAGNOSTIC_CAPTURE_ID, captureId)
        )
        // Polls the service's static flags for up to 30 seconds; false means the session was not
        // up, or was still starting, when time ran out.
        return waitUntil(30_000) { AlreRioVpnService.isRunning && !AlreRioVpnService.isStarting }
    }

    /** Starts the main screen's selected server again, as it ran before the test. */
    private fun restoreVpn() {
        // Uses the main screen's stored choice, not the test's selection; it does nothing if that
        // profile did not load.
        val before = stored.profiles.firstOrNull { it.id == stored.selectedId } ?: return
        // Starts with the profile's own config, without the diagnostic inbound, and without a
        // capture.
        startVpn(before, before.configJson, null)
    }

    /** The session as StageDiagnostics reads it: core and TUN start, the TUN snapshot and the start time. */
    private fun vpnState(vpn: JSONObject, started: Boolean, startedAt: Long): JSONObject {
        // One snapshot feeds every TUN field, so they describe the same moment.
        val tun = VpnRuntimeDiagnostics.snapshot()
        // Writes into vpn and returns it, so a caller may ignore the result and read the object it
        // passed in, as startLiveUsage does.
        return vpn.put("core_started", started)
            .put("tun_started", started && tun.optBoolean("tun_created"))
            .put("tun_snapshot", tun)
            .put("connect_duration_ms", System.currentTimeMillis() - startedAt)
            .put("startup_error", if (started) null else tun.optJSONArray("errors")?.optString(0) ?: getString(R.string.could_not_start_vpn))
    }

    /** Each outbound's DNS and TCP reachability, from the controlled probes when they ran. */
    private fun putOutboundDiagnostics(report: JSONObject, profile: ResearchProfile) {
        // Null when the controlled probes did not run, as after a failed start, or failed and left
        // only a failure object; then the reachability check runs here instead.
        val probed = report.optJSONObject("controlled_probes")?.optJSONArray("outbound_diagnostics")
        report.put("outbound_diagnostics", probed ?: StageDiagnostics.runControlledServerReachability(profile).getJSONArray("outbound_diagnostics"))
    }

    private fun stopVpn() {
        // Returns at once with no session, so callers can call it whatever state the VPN is in.
        if (!AlreRioVpnService.isSessionActive) return
        // Sends the stop action to the service and waits up to 15 seconds for the session to end;
        // the wait's result is not used.
        startService(Intent(this, AlreRioVpnService::class.java).setAction(AlreRioVpnService.ACTION_STOP))
        waitUntil(15_000) { !AlreRioVpnService.isSessionActive }
    }

    /**
     * Blocks the calling thread, so it is only used from the worker.
     */
    private fun waitUntil(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        // The condition is tested before the deadline, so a condition that turns true at the
        // deadline still returns true; with 30_000 that is about 300 checks at 100 ms apart.
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(100)
        }
        return true
    }

    /** Keeps a step's result in the report, or the step's failure, and goes on either way. */
    private fun step(report: JSONObject, key: String, block: () -> Any) {
        // A thrown error becomes an object with failed true and the error text under the step's
        // key, so later steps still run and the report shows which one failed.
        report.put(key, runCatching(block).getOrElse { error ->
            AlreRioLog.w("Diagnostics step $key failed", error)
            JSONObject().put("failed", true).put("error", error.toString())
        })
    }

    private fun runResearch(profile: ResearchProfile) {
        val options = ResearchOptions(baseUrl, includeRawLogs, durationSeconds, disconnectForBaseline)
        val session = ResearchSession()
        val report = NetworkDiagnostics.baseReport(this, session, profile, options)
        // Taken before the baseline disconnect, so restoreVpn runs only if a session was active
        // when the test began.
        val wasActive = AlreRioVpnService.isSessionActive
        // The precheck runs before any disconnect, with the VPN as it was.
        step(report, "local_precheck") { LocalPrecheckCollector.collect(this, profile) }
        if (options.disconnectVpnForBaseline) {
            progress(R.string.disconnecting_vpn_for_clean_baseline)
            // With the option off, the baseline runs through whatever VPN is active.
            stopVpn()
        }
        progress(R.string.running_baseline_public_ip_dns_and_https_checks)
        step(report, "baseline") { NetworkDiagnostics.runBaselinePhase(options.diagnosticsBaseUrl, profile.endpoint) }
        // The server-side steps need a base address and are skipped without one.
        if (options.diagnosticsBaseUrl.isNotBlank()) {
            progress(R.string.starting_server_side_diagnostics_marker)
            step(report, "server_sync") { NetworkDiagnostics.postStart(options.diagnosticsBaseUrl, session, this, profile) }
            // Takes the network type from the precheck stored above, so this must come after that
            // step.
            step(report, "server_correlation") { ServerCorrelationClient.start(options.diagnosticsBaseUrl, session.sessionId, this, profile, report.optJSONObject("local_precheck")?.optString("network_type") ?: "unknown") }
        }
        progress(R.string.checking_vpn_endpoint_reachability)
        step(report, "endpoint_reachability") { NetworkDiagnostics.endpointReachability(profile.endpoint) }

        progress(R.string.starting_vpn)
        // The port is chosen first because the diagnostic inbound is built on it.
        val socksPort = freePort()
        val target = XrayConfigBuilder.diagnosticRouteTarget(profile.configJson)
        // The route target's tag and the endpoint open a transport capture, which finish closes
        // after the tunnel steps.
        val captureId = XrayTransportDiagnostics.begin(target.tag, profile.endpoint.host, profile.endpoint.port, profile.endpoint.sni)
        val config = XrayConfigBuilder.withDiagnosticSocksInbound(profile.configJson, socksPort)
        report.put("diagnostic_socks", XrayConfigBuilder.diagnosticRouteMetadata(target).put("enabled", true).put("port", socksPort))
        // Taken just before the start, so connect_duration_ms covers only the start and its wait.
        val startedAt = System.currentTimeMillis()
        val started = startVpn(profile, config, captureId)
        report.put("vpn", vpnState(JSONObject().put("status", if (started) "running" else "failed"), started, startedAt))
        // The tunnel steps need the running session and its SOCKS port; after a failed start they
        // are skipped and the report holds only the failed VPN state.
        if (started) {
            NetworkDiagnostics.postMarker(options.diagnosticsBaseUrl, session.sessionId, "vpn_started")
            progress(R.string.running_tunnel_level_checks_through_xray_local_socks)
            step(report, "tunnel_level") { NetworkDiagnostics.runTunnelLevelValidation(options.diagnosticsBaseUrl, socksPort, captureId) }
            progress(R.string.running_post_vpn_public_ip_dns_https_and_download_checks)
            step(report, "post_vpn") { NetworkDiagnostics.runPostVpnPhase(options.diagnosticsBaseUrl, profile.endpoint, options.durationSeconds) }
            progress(R.string.sampling_vpn_stability_for_seconds, options.durationSeconds)
            step(report, "stability_samples") { NetworkDiagnostics.runStabilitySamples(options.diagnosticsBaseUrl, options.durationSeconds) }
            // Runs last among the tunnel steps; putOutboundDiagnostics below reuses its outbound
            // list.
            step(report, "controlled_probes") { StageDiagnostics.runControlledProbes(this, profile, options.diagnosticsBaseUrl) }
        }
        // Runs after the tunnel steps and before the VPN is stopped.
        putOutboundDiagnostics(report, profile)
        // Closes the capture on both paths, whether or not the VPN started.
        report.put("xray_transport_diagnostics", XrayTransportDiagnostics.finish(captureId))
        progress(R.string.restoring_vpn_state)
        // Stops the diagnostic session, then brings back the main screen's server only if a
        // session was active at the start.
        stopVpn()
        if (wasActive) restoreVpn()

        progress(R.string.diagnostic_progress_report)
        report.put("finished_at_utc", Instant.now().toString())
        // Raw logs go in before the stage diagnostics and the analysis, which are given the whole
        // report.
        NetworkDiagnostics.appendRawLogs(report, options.includeRawLogs)
        step(report, "stage_diagnostics") { StageDiagnostics.applyToReport(report) }
        // If the analysis throws, a summary with the failure text is built and put under
        // diagnosis, so both the result text and the saved report still have one.
        val diagnosis = runCatching { NetworkDiagnostics.finishAnalysis(report) }
            .getOrElse { JSONObject().put("summary", getString(R.string.diagnostic_result_failed) + ": $it").also { failure -> report.put("diagnosis", failure) } }
        // The route health is updated from the report even when the VPN failed to start.
        RouteHealthCache.upsert(this, AutoRouteDiagnostics.healthFromResearchReport(profile, report))
        if (options.diagnosticsBaseUrl.isNotBlank()) {
            // The finish status tells the server whether the VPN started.
            NetworkDiagnostics.postFinish(options.diagnosticsBaseUrl, session.sessionId, if (started) "completed" else "vpn_failed", NetworkDiagnostics.summary(report))
            report.put("server_correlation", ServerCorrelationClient.finish(options.diagnosticsBaseUrl, session.sessionId, NetworkDiagnostics.summary(report)))
        }
        val file = NetworkDiagnostics.saveReport(this, report)
        // The upload is tried only with a base address, since && stops at a blank one.
        val uploaded = options.diagnosticsBaseUrl.isNotBlank() && NetworkDiagnostics.uploadReport(options.diagnosticsBaseUrl, report)
        progress(R.string.diagnostic_result_ready)
        // listOfNotNull drops the upload line when nothing was uploaded, leaving two lines:
        // diagnosis and saved file name.
        result(listOfNotNull(
            "${getString(R.string.diagnosis)}: ${diagnosis.optString("summary", diagnosis.toString())}",
            getString(R.string.report_saved) + ": " + file.name,
            if (uploaded) getString(R.string.report_uploaded) else null
        ).joinToString("\n"))
    }

    private fun runRouteCheck(profile: ResearchProfile) {
        progress(R.string.preparing_route_diagnostics)
        // Each planned connection of the profile becomes one check; with none there is nothing to
        // test.
        val targets = AutoRouteDiagnostics.planConnections(listOf(profile))
        if (targets.isEmpty()) {
            progress(R.string.routes_cannot_be_inspected)
            // return result(...) ends the check after showing why.
            return result(getString(R.string.diagnostic_no_connections))
        }
        // Taken before the stop below, so restoreVpn runs only if a session was active when the
        // check began.
        val wasActive = AlreRioVpnService.isSessionActive
        progress(R.string.stopping_current_vpn_before_route_checks)
        stopVpn()
        // Connections are checked one at a time, each in its own session: reachability first, then
        // a session whose diagnostic inbound is tied to the candidate's outbound tag, then a stop
        // before the next one.
        val results = targets.map { target ->
            progress(R.string.checking_route)
            val candidate = target.candidate
            val reachability = NetworkDiagnostics.endpointReachability(candidate.endpoint)
            val socksPort = freePort()
            val config = XrayConfigBuilder.withDiagnosticSocksInbound(profile.configJson, socksPort, candidate.outboundTag)
            // A failed start gives validated false and an error instead of tunnel results, so a
            // health result is still computed.
            val tunnel = if (startVpn(profile, config, null)) NetworkDiagnostics.runTunnelLevelValidation(baseUrl, socksPort) else JSONObject().put("validated", false).put("error", getString(R.string.could_not_start_vpn))
            stopVpn()
            val health = AutoRouteDiagnostics.healthFromRoute(candidate, reachability, tunnel)
            // Each result is cached as soon as it is known, so finished checks are kept even if a
            // later one throws.
            RouteHealthCache.upsert(this, health)
            AutoRouteCheckResult(candidate, reachability, tunnel, health, JSONObject().put("port", socksPort))
        }
        if (wasActive) restoreVpn()
        val report = AutoRouteDiagnostics.buildReport(profile, results)
        // bestRoute may return null, which is shown as no recommendation.
        val best = AutoRouteDiagnostics.bestRoute(results.map { it.healthResult })
        NetworkDiagnostics.saveReport(this, report)
        progress(R.string.route_diagnostics_complete)
        // The first line names the best connection, followed by one line per checked connection
        // with its health and summary.
        result((listOf(getString(R.string.diagnostic_best_connection) + ": " + (best?.profileName ?: getString(R.string.no_recommendation))) +
            results.map { "${it.candidate.displayName}: ${it.healthResult.health} · ${it.healthResult.summary}" }).joinToString("\n"))
    }

    private fun startLiveUsage(profile: ResearchProfile) {
        val session = LiveUsageSession()
        val report = LiveUsageDiagnostics.baseReport(session, profile)
        // The stats session is opened before the start so it covers the whole session, and it is
        // closed with vpn_failed if the start fails.
        XrayStatsCollector.startSession(session.sessionId)
        progress(R.string.starting_vpn_for_live_usage_diagnostics)
        val startedAt = System.currentTimeMillis()
        // Uses the profile's own config, without a diagnostic inbound.
        val started = startVpn(profile, profile.configJson, null)
        // Fills the report's own vpn object in place, so the return value is not needed.
        vpnState(report.getJSONObject("vpn"), started, startedAt)
        if (!started) {
            XrayStatsCollector.finishSession("vpn_failed")
            progress(R.string.diagnostic_result_failed)
            return result(getString(R.string.could_not_start_vpn))
        }
        // Blocks the worker until stats collection is ready, before the controls appear.
        XrayStatsCollector.waitUntilReady()
        putOutboundDiagnostics(report, profile)
        // Posted before launch's finally posts its own update, so that update sees liveReport set
        // and leaves running true.
        runOnUiThread { liveReport = report; render() }
        progress(R.string.open_each_app_try_real_usage_then_return_and_stop_the_test_messag)
    }

    private fun liveControls(body: LinearLayout) {
        ui.caption(body, R.string.live_usage_diagnostics)
        val card = ui.card()
        // Each entry gives the target key, its label and the address it opens; askFeedback matches
        // recorded target keys against LiveUsageDiagnostics.targets.
        listOf(
            Triple("telegram", R.string.open_telegram, "https://t.me"),
            Triple("instagram", R.string.open_instagram, "https://www.instagram.com"),
            Triple("youtube", R.string.open_youtube, "https://www.youtube.com"),
        ).forEachIndexed { index, (target, label, url) ->
            if (index > 0) ui.divider(card)
            // The address is shown under the label, and a tap starts a timed window for that
            // target.
            card.addView(ui.row(R.drawable.ic_globe, getString(label), url) { launchApp(target, url) })
        }
        ui.divider(card)
        // Stopping goes through the feedback dialog, and the VPN stays up until the report is
        // saved.
        card.addView(ui.row(R.drawable.ic_diagnostics, getString(R.string.stop_live_test), getString(R.string.live_usage_feedback)) { askFeedback() })
        body.addView(card)
    }

    private fun launchApp(target: String, url: String) {
        // One timestamp serves both the stats window and the launch record, so they line up.
        val now = Instant.now().toString()
        XrayStatsCollector.markServiceWindowStart(target, now)
        // Each tap adds a record, so opening an app twice records two launches.
        liveReport?.getJSONArray("app_launches")?.put(JSONObject().put("target", target).put("launched_at_utc", now))
        // If nothing can open the address, the error is ignored and the launch stays recorded.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    /** Asks which apps worked; an app not opened counts as not tested. */
    private fun askFeedback() {
        // Does nothing when no live test is open.
        val report = liveReport ?: return
        val targets = LiveUsageDiagnostics.targets
        // One box per target, all unchecked at first.
        val checked = BooleanArray(targets.size)
        AlertDialog.Builder(this)
            .setTitle(R.string.live_usage_feedback)
            .setMultiChoiceItems(arrayOf(getString(R.string.telegram_loaded), getString(R.string.instagram_loaded), getString(R.string.youtube_loaded)), checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton(R.string.diagnostic_save_report) { _, _ ->
                val launched = (0 until report.getJSONArray("app_launches").length()).map { report.getJSONArray("app_launches").getJSONObject(it).getString("target") }
                // A target never launched is not_tested whatever its box; launched and checked is
                // yes; launched but unchecked is no.
                val answers = targets.mapIndexed { index, target -> if (target !in launched) "not_tested" else if (checked[index]) "yes" else "no" }
                // Cleared before finishing, so the next render drops the live controls; closing
                // the dialog without saving keeps the test open.
                liveReport = null
                // Runs on the worker because finishing stops the VPN and waits; feedbackJson takes
                // the three answers by position.
                worker.execute { finishLiveUsage(report, LiveUsageDiagnostics.feedbackJson(answers[0], answers[1], answers[2])) }
            }
            .show()
    }

    private fun finishLiveUsage(report: JSONObject, feedback: JSONObject) {
        // The stats session is closed before the stop, so its timeline ends while the VPN is still
        // up.
        val snapshot = XrayStatsCollector.finishSession()
        stopVpn()
        LiveUsageDiagnostics.finalizeReport(report, feedback, snapshot.timeline, snapshot.collection)
        NetworkDiagnostics.saveReport(this, report)
        val stage = report.getJSONObject("stage_diagnostics")
        // running is cleared here because launch's finally already ran when the live test started;
        // render also removes the live controls.
        runOnUiThread { running = false; render() }
        progress(R.string.live_usage_diagnostics_saved)
        // Shows the overall status and the likely cause read from the report's stage diagnostics.
        result(getString(R.string.diagnostic_stage_status, stage.optString("overall_status"), stage.optString("likely_cause_text")))
    }

    private companion object {
        /**
         * Request code for the VPN permission activity, checked in onActivityResult.
         */
        const val REQUEST_VPN_PERMISSION = 7002
    }
}
