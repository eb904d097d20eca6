/*
 * Turns a collected VPN test report, held as JSON, into a staged diagnosis. It merges parsed Xray
 * log lines with events derived from per-service traffic, enriches each configured outbound with
 * handshake, traffic, route and quality evidence, and then scores nine fixed stages, from local
 * prechecks through the application result. Each stage is a JSON object built by stage(). Later
 * steps read earlier stages, so applicationResult, primaryFailure, overallStatus and the cause and
 * bucket helpers all rely on the order in which analyze adds them. The report is mutated in place.
 * A separate path, runControlledServerReachability, makes blocking DNS and TCP probes for each
 * VLESS outbound in a profile config.
 */
package com.alrerio.vpn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * Holds no mutable state of its own. Every result lives in the JSON passed in or returned, so
 * running a function again on the same report overwrites the keys it writes instead of adding to
 * them.
 */
object StageDiagnostics {
    /**
     * The order of this list matters. serviceWindows treats a service's window as ending at the
     * launch of a later service in this list, and gives the last entry the experiment end. Every
     * per-service loop walks this list, so services not named here are ignored everywhere.
     */
    private val services = listOf("telegram", "instagram", "youtube")
    /**
     * Connect timeout for each TCP attempt. tcpReachability makes three sequential attempts, so an
     * unreachable outbound can block for about fifteen seconds plus the DNS lookup.
     */
    private const val TCP_TIMEOUT_MS = 5_000

    /**
     * Placeholder result for a report that has not been analysed yet. It carries fewer keys than
     * analyze returns: there is no diagnostic_certainty, no not-used or inconclusive routes, no
     * service buckets and no timeline, so readers of stage_diagnostics must allow for those keys
     * being absent.
     */
    fun emptyStageDiagnostics(): JSONObject =
        JSONObject()
            .put("overall_status", "INCONCLUSIVE")
            .put("failed_stage", JSONObject.NULL)
            .put("likely_cause_code", "NO_NETWORK_ISSUE_DETECTED")
            .put("likely_cause_text", "No network issue has been detected yet.")
            .put("confidence", 0.0)
            .put("evidence", JSONArray())
            .put("alternative_causes", JSONArray())
            .put("working_routes", JSONArray())
            .put("failed_routes", JSONArray())
            .put("recommended_actions", JSONArray())
            .put("stages", JSONArray())

    /**
     * Steps run in a fixed order. Events are gathered first, then outbounds are enriched using
     * those events, and only then does analyze score stages from the enriched outbounds.
     * Reordering these steps would leave handshake and result fields stale when the stages are
     * computed. Returns only the stage diagnostics, but the report itself is changed in place.
     */
    fun applyToReport(report: JSONObject): JSONObject {
        // Log lines come from the core log tail and then the observed Xray tail, in that order.
        // The parser's output is copied element by element into the combined list.
        val parsedEvents = XrayEventParser.parse(rawXrayLogLines(report))
        // Derived events are read from the connection_diagnostics already stored on
        // service_traffic. analyze writes fresh values there further down, so a second call
        // derives its events from the newer values.
        val derivedEvents = connectionEvents(report)
        val allEvents = JSONArray()
        for (index in 0 until parsedEvents.length()) allEvents.put(parsedEvents[index])
        for (index in 0 until derivedEvents.length()) allEvents.put(derivedEvents[index])
        // put replaces any earlier connection_events, so repeated calls do not pile up duplicate
        // events.
        report.put("connection_events", allEvents)
        // Must come after connection_events is stored, because enrichment filters those events by
        // outbound tag to find handshake failures, resets and timeouts.
        enrichOutboundDiagnostics(report)
        val stageDiagnostics = analyze(report)
        report.put("stage_diagnostics", stageDiagnostics)
        // These defaults are filled in only after analyze runs. analyze already treats missing
        // keys as empty objects or arrays, so the defaults only shape the stored report.
        if (!report.has("controlled_probes")) report.put("controlled_probes", JSONObject())
        if (!report.has("outbound_diagnostics")) report.put("outbound_diagnostics", JSONArray())
        // isNull is true both for a missing key and for an explicit JSON null, so either case gets
        // the unavailable marker.
        if (!report.has("server_correlation") || report.isNull("server_correlation")) {
            report.put("server_correlation", ServerCorrelationClient.unavailable())
        }
        return stageDiagnostics
    }

    /**
     * Builds the full diagnosis object. Besides returning it, this writes connection_diagnostics
     * and route_selection_reason into each service's entry under service_traffic.
     */
    fun analyze(report: JSONObject): JSONObject {
        val serviceTraffic = report.optJSONObject("service_traffic") ?: JSONObject()
        val serviceChecks = report.optJSONObject("service_checks") ?: JSONObject()
        val timeline = report.optJSONArray("xray_stats_timeline") ?: JSONArray()
        val stats = report.optJSONObject("xray_stats_collection") ?: JSONObject()
        val vpn = report.optJSONObject("vpn") ?: JSONObject()
        val outbounds = report.optJSONArray("outbound_diagnostics") ?: JSONArray()
        // Timing per service, computed from the launch windows and the stats timeline. It is
        // stored only on services that already have a service_traffic entry, but the uplink and
        // downlink stages still read it for every service, using empty defaults where it is
        // missing.
        val connectionDiagnostics = buildServiceConnectionDiagnostics(report, timeline)
        services.forEach { serviceName ->
            val traffic = serviceTraffic.optJSONObject(serviceName) ?: return@forEach
            traffic.put("connection_diagnostics", connectionDiagnostics.optJSONObject(serviceName) ?: emptyConnectionDiagnostics())
        }

        // The JSONArray is the output, and the list is used for lookups. The local add() keeps
        // both holding the same stage objects, in the same order.
        val stages = JSONArray()
        val stageList = mutableListOf<JSONObject>()
        fun add(stage: JSONObject) {
            stageList += stage
            stages.put(stage)
        }

        // Stage order is significant. applicationResult receives the eight stages added before it,
        // primaryFailure picks the first FAIL in this order, and warningStage picks the first
        // warning in this order.
        add(localPrecheck(report))
        add(coreStart(vpn, stats))
        add(tunStart(vpn))
        add(serverReachability(outbounds))
        add(transportHandshake(outbounds, serviceTraffic))
        add(firstUplink(connectionDiagnostics, serviceTraffic, serviceChecks))
        add(firstDownlink(connectionDiagnostics, serviceTraffic, serviceChecks))
        add(sustainedFlow(serviceTraffic, serviceChecks))
        add(applicationResult(serviceTraffic, serviceChecks, stageList))

        // Must run before the returned object is built, because diagnosticsTimeline reads the
        // route_selection_reason this writes.
        addRouteExplanations(report, serviceTraffic)
        val routeSummary = routeSummary(outbounds, serviceTraffic)
        // primary is either a real stage, a synthetic partial-route stage, or a placeholder with a
        // null stage and confidence 0.95. The fallback confidence below applies only when primary
        // has no confidence at all.
        val primary = primaryFailure(stageList, routeSummary)
        val overall = overallStatus(stageList, routeSummary)
        val buckets = serviceBuckets(stageList)
        return JSONObject()
            .put("overall_status", overall)
            .put("failed_stage", primary.opt("stage") ?: JSONObject.NULL)
            .put("likely_cause_code", likelyCauseCode(primary, overall, stageList))
            .put("likely_cause_text", likelyCauseText(primary, overall, stageList))
            .put("confidence", primary.optDouble("confidence", if (overall == "WORKING") 0.95 else 0.0))
            .put("diagnostic_certainty", diagnosticCertainty(primary, overall))
            .put("evidence", evidenceFor(primary, routeSummary, connectionDiagnostics))
            .put("alternative_causes", primary.optJSONArray("alternative_causes") ?: JSONArray())
            .put("working_routes", routeSummary.getJSONArray("working_routes"))
            .put("failed_routes", routeSummary.getJSONArray("failed_routes"))
            .put("not_used_routes", routeSummary.getJSONArray("not_used_routes"))
            .put("inconclusive_routes", routeSummary.getJSONArray("inconclusive_routes"))
            .put("warning_stage", warningStage(stageList, primary))
            .put("overall_quality_status", overallQualityStatus(serviceTraffic))
            .put("working_services", buckets.getJSONArray("working_services"))
            .put("failed_services", buckets.getJSONArray("failed_services"))
            .put("degraded_services", buckets.getJSONArray("degraded_services"))
            .put("inconclusive_services", buckets.getJSONArray("inconclusive_services"))
            .put("recommended_actions", recommendedActions(likelyCauseCode(primary, overall, stageList)))
            .put("diagnostics_timeline", diagnosticsTimeline(report, serviceTraffic))
            .put("stages", stages)
    }

    /**
     * Same outbound summaries as parseOutbounds, taken from a profile's config text.
     */
    fun profileOutbounds(profile: ResearchProfile): JSONArray = parseOutbounds(profile.configJson)

    /**
     * Rebuilds the evidence for every entry in outbound_diagnostics. It sums per-tag bytes from
     * the stats timeline, matches connection events to tags, decides a handshake verdict, and
     * stores the traffic, result and quality fields. The entries are changed in place, and the
     * same array is returned.
     */
    fun enrichOutboundDiagnostics(report: JSONObject): JSONArray {
        val outbounds = report.optJSONArray("outbound_diagnostics") ?: JSONArray()
        val timeline = jsonObjects(report.optJSONArray("xray_stats_timeline") ?: JSONArray())
        val events = jsonObjects(report.optJSONArray("connection_events") ?: JSONArray())
        val serviceTraffic = report.optJSONObject("service_traffic") ?: JSONObject()
        // For each tag, index 0 holds the summed downlink bytes and index 1 the summed uplink
        // bytes, added across every timeline sample.
        val byTag = linkedMapOf<String, LongArray>()
        val firstUplink = linkedMapOf<String, Instant?>()
        val firstDownlink = linkedMapOf<String, Instant?>()
        // Counts the samples in which a tag moved any bytes. routeQuality divides downlink by this
        // count to get throughput.
        val activeSamples = linkedMapOf<String, Int>()
        // Samples are taken in array order, not sorted. The first uplink or downlink time is
        // therefore the earliest in array order among samples whose timestamp parses.
        timeline.forEach { sample ->
            val at = parseInstant(sample.optString("timestamp_utc"))
            val observed = sample.optJSONObject("outbounds") ?: JSONObject()
            observed.keys().forEach { tag ->
                val item = observed.optJSONObject(tag) ?: return@forEach
                // Direct, freedom, block and dns-out style tags are skipped, so their bytes never
                // count as proxy evidence.
                if (isDirectTag(tag)) return@forEach
                val totals = byTag.getOrPut(tag) { longArrayOf(0L, 0L) }
                val down = item.optLong("downlink_bytes")
                val up = item.optLong("uplink_bytes")
                totals[0] += down
                totals[1] += up
                if (up + down > 0L) activeSamples[tag] = (activeSamples[tag] ?: 0) + 1
                // A sample whose timestamp does not parse still adds its bytes to the totals
                // above, but it can never set a first-seen time.
                if (up > 0L && at != null && firstUplink[tag] == null) firstUplink[tag] = at
                if (down > 0L && at != null && firstDownlink[tag] == null) firstDownlink[tag] = at
            }
        }
        // An outbound whose tag never appears in the timeline gets zero totals. Unless an event or
        // probe says otherwise, it ends as NOT_USED.
        for (index in 0 until outbounds.length()) {
            val diagnostic = outbounds.optJSONObject(index) ?: continue
            val tag = diagnostic.optString("tag", "outbound_$index")
            val totals = byTag[tag] ?: longArrayOf(0L, 0L)
            val down = totals[0]
            val up = totals[1]
            // Thresholds for meaningful traffic: at least 1024 bytes up and 16384 bytes down.
            // routeSummary, classifyOutbound and routeQuality use the same numbers.
            val hasUplink = up >= 1024L
            val hasDownlink = down >= 16384L
            // Events with no outbound tag match every outbound. One untagged handshake failure
            // therefore counts against each configured route.
            val tagEvents = events.filter { eventMatchesTag(it, tag) }
            val eventHandshakeFailed = tagEvents.any { isHandshakeFailureEvent(it.optString("event")) }
            val eventHandshakeSucceeded = tagEvents.any { isHandshakeSuccessEvent(it.optString("event")) }
            // Resets and timeouts are counted by exact event name. Handshake events, by contrast,
            // are matched by substring.
            val resets = tagEvents.count { it.optString("event") == "CONNECTION_RESET" }
            val timeouts = tagEvents.count { it.optString("event") == "CONNECT_TIMEOUT" }
            val probe = diagnostic.optJSONObject("per_outbound_https_probe") ?: JSONObject()
            // A probe counts as successful if its status is PASS or its success flag is true.
            val probeSucceeded = probe.optString("status") == "PASS" || probe.optBoolean("success")
            val existingHandshake = diagnostic.optJSONObject("handshake") ?: JSONObject()
            // Precedence, from first to last: a log failure while traffic is not bidirectional,
            // then a logged success, then a passing probe, then bidirectional traffic (implied
            // success), then a FAIL already stored on the entry, and finally INCONCLUSIVE.
            val handshake = when {
                // A failure event decides the verdict only when one direction is below its
                // threshold. With 2000 bytes up and 20000 bytes down, a failure event is
                // outweighed by later branches.
                eventHandshakeFailed && (!hasUplink || !hasDownlink) -> handshakeEvidence(
                    status = "FAIL",
                    evidenceLevel = "FAILED",
                    source = "xray_log",
                    explicitSuccess = false,
                    impliedSuccess = false,
                    explicitFailure = true,
                    errorCategory = existingHandshake.optString("error_category", "UNKNOWN"),
                    errorMessage = existingHandshake.optString("error_message").takeIf { it.isNotBlank() },
                )
                eventHandshakeSucceeded -> handshakeEvidence("PASS", "CONFIRMED", "xray_log", true, false, false, null, null)
                probeSucceeded -> handshakeEvidence("PASS", "CONFIRMED", "controlled_probe", true, false, false, null, null)
                // Reached only when there is no explicit evidence either way. The IMPLIED level
                // makes handshakeEvidence attach its explanatory message.
                hasUplink && hasDownlink -> handshakeEvidence("PASS", "IMPLIED", "bidirectional_traffic", false, true, false, null, null)
                // Keeps an earlier FAIL when nothing newer contradicts it, along with its source
                // and error details. This happens, for example, on a second enrichment pass.
                existingHandshake.optString("status") == "FAIL" -> handshakeEvidence(
                    status = "FAIL",
                    evidenceLevel = "FAILED",
                    source = existingHandshake.optString("source", "xray_log"),
                    explicitSuccess = false,
                    impliedSuccess = false,
                    explicitFailure = true,
                    errorCategory = existingHandshake.optString("error_category", "UNKNOWN"),
                    errorMessage = existingHandshake.optString("error_message").takeIf { it.isNotBlank() },
                )
                else -> handshakeEvidence("INCONCLUSIVE", "UNKNOWN", "none", false, false, false, null, null)
            }

            // A service is linked to this outbound when its route_distribution holds an entry with
            // the same tag. Only the first matching entry's bytes are recorded.
            val routeServices = JSONArray()
            val serviceBytes = JSONObject()
            services.forEach { serviceName ->
                val serviceJson = serviceTraffic.optJSONObject(serviceName)
                val distribution = serviceJson?.optJSONArray("route_distribution") ?: JSONArray()
                jsonObjects(distribution).firstOrNull { it.optString("tag") == tag }?.let { route ->
                    routeServices.put(serviceName)
                    serviceBytes.put(serviceName, JSONObject().put("downlink_bytes", route.optLong("downlink_bytes")).put("uplink_bytes", route.optLong("uplink_bytes")))
                }
            }
            val first = firstUplink[tag]
            val firstDown = firstDownlink[tag]
            // Milliseconds from the first uplink sample to the first downlink sample for this tag.
            // Uplink at 10:00:01 and downlink at 10:00:03 gives 2000. Downlink seen before uplink
            // is clamped to 0.
            val ttfb = if (first != null && firstDown != null) max(Duration.between(first, firstDown).toMillis(), 0L) else null
            // If the entry already has a traffic object, that same object is updated rather than
            // replaced, so any other keys it holds survive.
            val traffic = (diagnostic.optJSONObject("traffic") ?: JSONObject())
                .put("uplink_bytes", up)
                .put("downlink_bytes", down)
                .put("first_uplink_at_utc", first?.toString() ?: JSONObject.NULL)
                .put("first_downlink_at_utc", firstDown?.toString() ?: JSONObject.NULL)
                .put("ttfb_ms", ttfb ?: JSONObject.NULL)
            val activeSampleCount = activeSamples[tag] ?: 0
            // The verdict uses the handshake chosen above together with the summed bytes.
            // routeQuality also uses the number of active samples.
            val result = classifyOutbound(diagnostic, handshake, up, down, resets, timeouts)
            val quality = routeQuality(diagnostic, up, down, resets, timeouts, activeSampleCount)
            diagnostic
                .put("handshake", handshake)
                .put("traffic", traffic)
                .put("uplink_bytes", up)
                .put("downlink_bytes", down)
                .put("first_uplink_at_utc", first?.toString() ?: JSONObject.NULL)
                .put("first_downlink_at_utc", firstDown?.toString() ?: JSONObject.NULL)
                .put("transport_ttfb_ms", ttfb ?: JSONObject.NULL)
                .put("active_sample_count", activeSampleCount)
                .put("services_used", routeServices)
                .put("service_bytes", serviceBytes)
                .put("explicit_handshake_success", eventHandshakeSucceeded || probeSucceeded)
                .put("explicit_handshake_failure", eventHandshakeFailed || existingHandshake.optString("status") == "FAIL")
                .put("implied_handshake_success", hasUplink && hasDownlink && !eventHandshakeFailed)
                .put("reset_count", resets)
                .put("timeout_count", timeouts)
                .put("route_quality_percent", quality.getInt("score"))
                .put("route_quality_status", quality.getString("status"))
                .put("route_quality_breakdown", quality)
                .put("result", result)
        }
        return outbounds
    }

    /**
     * Passes the context, profile and base URL straight through and returns that runner's result
     * unchanged.
     */
    fun runControlledProbes(context: Context, profile: ResearchProfile, diagnosticsBaseUrl: String): JSONObject =
        ControlledProbeRunner.run(context, profile, diagnosticsBaseUrl)

    /**
     * Makes real network calls: a DNS lookup and up to three TCP connects for each VLESS outbound.
     * These are blocking socket operations, which Android does not allow on the main thread.
     */
    fun runControlledServerReachability(profile: ResearchProfile): JSONObject {
        val outbounds = parseOutbounds(profile.configJson)
        val outboundDiagnostics = JSONArray()
        val dns = JSONArray()
        val tcp = JSONArray()
        for (index in 0 until outbounds.length()) {
            val base = outbounds.getJSONObject(index)
            val tag = base.optString("tag", "outbound_$index")
            val host = base.optString("server_host")
            // A missing port becomes -1, which tcpReachability rejects without connecting.
            val port = base.optInt("server_port", -1)
            val dnsProbe = dnsProbe(host)
            val reachability = tcpReachability(host, port)
            // The handshake and traffic here are empty placeholders. outboundResult can therefore
            // only return BLOCKED_OR_UNREACHABLE, when TCP failed, or INCONCLUSIVE.
            val handshake = emptyHandshake()
            val traffic = emptyOutboundTraffic()
            dns.put(JSONObject().put("tag", tag).put("server_host", host).put("dns", dnsProbe))
            tcp.put(JSONObject().put("tag", tag).put("server_host", host).put("server_port", port).put("reachability", reachability))
            // The summary is copied by re-parsing its text, so the added keys do not touch the
            // objects in the parsed outbounds array.
            outboundDiagnostics.put(
                JSONObject(base.toString())
                    .put("dns", dnsProbe)
                    .put("reachability", reachability)
                    .put("handshake", handshake)
                    .put("traffic", traffic)
                    .put("result", outboundResult(reachability, handshake, traffic)),
            )
        }
        // Each call creates a new random session id, so two runs never share one.
        return JSONObject()
            .put("research_session_id", UUID.randomUUID().toString())
            .put("dns", dns)
            .put("tcp_reachability", tcp)
            .put("outbound_diagnostics", outboundDiagnostics)
    }

    /**
     * Reads a config and keeps only VLESS outbounds. Text that is not JSON gives an empty array.
     */
    fun parseOutbounds(configJson: String): JSONArray {
        val result = JSONArray()
        val config = runCatching { JSONObject(configJson) }.getOrNull() ?: return result
        val outbounds = config.optJSONArray("outbounds")
        if (outbounds == null) {
            // A config with no outbounds array is treated as a single outbound when its own
            // protocol is VLESS. It is summarised with index 0.
            if (config.optString("protocol").equals("vless", ignoreCase = true)) result.put(outboundSummary(config, 0))
            return result
        }
        for (index in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(index) ?: continue
            // Skipped entries still use up their index, so the fallback tag follows the original
            // position. With [freedom, an untagged vless], the result holds one summary tagged
            // outbound_1.
            if (!outbound.optString("protocol").equals("vless", ignoreCase = true)) continue
            result.put(outboundSummary(outbound, index))
        }
        return result
    }

    /**
     * Flattens one outbound into tag, transport, security and server fields. Missing stream
     * settings give the text unknown.
     */
    private fun outboundSummary(outbound: JSONObject, index: Int): JSONObject {
        val stream = outbound.optJSONObject("streamSettings") ?: JSONObject()
        // Only the first vnext server is read. When there is none, server_host and server_port
        // become JSON null. server_ip is always null here.
        val server = outbound.optJSONObject("settings")?.optJSONArray("vnext")?.optJSONObject(0)
        return JSONObject()
            .put("tag", outbound.optString("tag").ifBlank { "outbound_$index" })
            .put("transport", stream.optString("network", "unknown"))
            .put("security", stream.optString("security", "unknown"))
            .put("server_host", server?.optString("address") ?: JSONObject.NULL)
            .put("server_ip", JSONObject.NULL)
            .put("server_port", server?.optInt("port", -1) ?: JSONObject.NULL)
    }

    /**
     * Scores the local precheck stage from boolean fields. Each field is PASS if true, FAIL if
     * false, and INCONCLUSIVE if missing or null.
     */
    private fun localPrecheck(report: JSONObject): JSONObject {
        // Uses diagnostic_context when local_precheck is absent. With neither, the stage is
        // INCONCLUSIVE with confidence 0.
        val precheck = report.optJSONObject("local_precheck") ?: report.optJSONObject("diagnostic_context")
        if (precheck == null) {
            return stage("LOCAL_PRECHECK", "INCONCLUSIVE", JSONArray(), null, "Local precheck data was not collected.", 0.0)
        }
        val checks = JSONArray()
        var firstError: String? = null
        // Each required field maps to an error code. The first field in this order that fails
        // supplies the stage's error code.
        val requiredChecks = listOf(
            "active_network" to "NO_ACTIVE_NETWORK",
            "vpn_permission_granted" to "VPN_PERMISSION_MISSING",
            "profile_valid" to "PROFILE_INVALID",
            "has_outbounds" to "NO_OUTBOUNDS",
            "dns_available" to "DNS_UNAVAILABLE",
        )
        val statuses = mutableListOf<String>()
        requiredChecks.forEach { (field, errorCode) ->
            val status = localPrecheckStatus(precheck, field)
            statuses += status
            if (status == "FAIL" && firstError == null) firstError = errorCode
            checks.put(check(field, status == "PASS", precheck.opt(field)).put("status", status))
        }
        // The two capability fields add to the overall status but never supply an error code.
        listOf("internet_capability", "validated_capability").forEach { field ->
            val status = localPrecheckStatus(precheck, field)
            statuses += status
            checks.put(check(field, status == "PASS", precheck.opt(field)).put("status", status))
        }
        // Mixed results soften the outcome. If active_network passes, vpn_permission_granted fails
        // and profile_valid is missing, aggregateStatuses returns DEGRADED, because FAIL and PASS
        // are both present.
        val status = aggregateStatuses(statuses)
        // The error code is kept only when the aggregate is FAIL. In the DEGRADED example above,
        // no code is reported. Confidence is 0.95 for a clear PASS or FAIL and 0.45 otherwise.
        return stage(
            stage = "LOCAL_PRECHECK",
            status = status,
            checks = checks,
            errorCode = firstError.takeIf { status == "FAIL" },
            message = when (status) {
                "PASS" -> "Local Android network, VPN permission, profile and DNS prechecks passed."
                "FAIL" -> "A required local Android precheck failed."
                "DEGRADED" -> "Some local Android precheck evidence is incomplete or degraded."
                else -> "Local Android precheck evidence is incomplete."
            },
            confidence = if (status == "PASS" || status == "FAIL") 0.95 else 0.45,
        ).put("network_type", precheck.opt("network_type") ?: JSONObject.NULL)
    }

    /**
     * True gives PASS and false gives FAIL. A field that is missing or explicitly null gives
     * INCONCLUSIVE, not FAIL.
     */
    private fun localPrecheckStatus(json: JSONObject, field: String): String =
        when {
            !json.has(field) || json.isNull(field) -> "INCONCLUSIVE"
            json.optBoolean(field) -> "PASS"
            else -> "FAIL"
        }

    /**
     * FAIL when core_started is not true, DEGRADED when the stats API shows no evidence, and PASS
     * otherwise.
     */
    private fun coreStart(vpn: JSONObject, stats: JSONObject): JSONObject {
        val running = vpn.optBoolean("core_started", false)
        // Stats count as available if at least one sample was collected, or if the collector
        // reported READY when the first app was launched.
        val statsAvailable = stats.optInt("total_samples", 0) > 0 || stats.optString("state_at_first_app_launch") == "READY"
        val checks = JSONArray()
            .put(check("xray_core_started", running, running))
            .put(check("stats_api_responds", statsAvailable, stats))
        val status = when {
            !running -> "FAIL"
            !statsAvailable -> "DEGRADED"
            else -> "PASS"
        }
        // On FAIL, a startup_error containing the word config (in any case) gives
        // XRAY_CONFIG_REJECTED. Any other failure gives XRAY_CORE_START_FAILED.
        val stageJson = stage(
            "CORE_START", status, checks,
            if (status == "FAIL") (if (vpn.optString("startup_error").contains("config", true)) "XRAY_CONFIG_REJECTED" else "XRAY_CORE_START_FAILED") else null,
            when (status) {
                "FAIL" -> "Xray core did not start or did not report running state."
                "DEGRADED" -> "Xray core started, but traffic stats API did not provide samples."
                else -> "Xray core started and stats API responded."
            },
            if (status == "DEGRADED") 0.75 else 0.95,
        )
        // put with a null value removes the key. When connect_duration_ms is missing,
        // core_start_duration_ms is absent rather than JSON null.
        return stageJson.put("core_start_duration_ms", vpn.opt("connect_duration_ms"))
    }

    /**
     * Scores the TUN stage from a runtime snapshot. Each of the four checks is PASS or FAIL when
     * its key exists, and INCONCLUSIVE when it does not.
     */
    private fun tunStart(vpn: JSONObject): JSONObject {
        // Prefers tun_snapshot and falls back to tun. With neither, the stage is INCONCLUSIVE with
        // confidence 0.
        val tun = vpn.optJSONObject("tun_snapshot") ?: vpn.optJSONObject("tun")
        if (tun == null) {
            return stage("TUN_START", "INCONCLUSIVE", JSONArray(), null, "TUN runtime snapshot was not collected.", 0.0)
        }
        val checks = JSONArray()
        val statuses = mutableListOf<String>()
        // Maps a nullable result to a status and records it in both the status list and the
        // checks. A null result means the evidence was never collected.
        fun addCheck(name: String, passed: Boolean?, evidence: Any?) {
            val status = when (passed) {
                true -> "PASS"
                false -> "FAIL"
                null -> "INCONCLUSIVE"
            }
            statuses += status
            checks.put(check(name, status == "PASS", evidence).put("status", status))
        }
        addCheck("tun_interface_created", if (tun.has("tun_created")) tun.optBoolean("tun_created") else null, tun.opt("tun_created"))
        addCheck("tun_fd_valid", if (tun.has("tun_fd_valid")) tun.optBoolean("tun_fd_valid") else null, tun.opt("tun_fd_valid"))
        // Routes count as installed only if route_count is above zero. A count of 0 fails the
        // check, while a missing count is INCONCLUSIVE.
        addCheck("routes_installed", if (tun.has("route_count")) tun.optInt("route_count") > 0 else null, tun.opt("route_count"))
        // DNS needs a non-empty configured_dns array. If all of the first three checks pass but
        // configured_dns is missing, the aggregate is DEGRADED.
        addCheck("dns_configured", if (tun.has("configured_dns")) (tun.optJSONArray("configured_dns")?.length() ?: 0) > 0 else null, tun.opt("configured_dns"))
        val status = aggregateStatuses(statuses)
        return stage(
            "TUN_START", status, checks,
            if (status == "FAIL") "TUN_CREATE_FAILED" else null,
            when (status) {
                "PASS" -> "Android VPN TUN interface is confirmed active."
                "FAIL" -> "Android VPN TUN creation or configuration failed."
                "DEGRADED" -> "Android VPN TUN exists but route/DNS validation is incomplete."
                else -> "Android VPN TUN evidence is incomplete."
            },
            if (status == "PASS" || status == "FAIL") 0.95 else 0.55,
        ).put("tun_start_duration_ms", tun.opt("tun_start_duration_ms") ?: JSONObject.NULL)
            .put("tun_interface_name", tun.opt("tun_interface_name") ?: JSONObject.NULL)
            .put("assigned_addresses", tun.optJSONArray("assigned_addresses") ?: JSONArray())
            .put("configured_dns", tun.optJSONArray("configured_dns") ?: JSONArray())
            .put("route_count", tun.opt("route_count") ?: JSONObject.NULL)
            .put("mtu", tun.opt("mtu") ?: JSONObject.NULL)
    }

    /**
     * One check per outbound, taken from its reachability object. FAIL only when every outbound
     * failed, DEGRADED when some failed, and PASS otherwise.
     */
    private fun serverReachability(outbounds: JSONArray): JSONObject {
        val checks = JSONArray()
        // With no outbounds at all, the stage is INCONCLUSIVE with confidence 0, not a failure.
        if (outbounds.length() == 0) return stage("SERVER_REACHABILITY", "INCONCLUSIVE", checks, null, "No server reachability probes were available.", 0.0)
        var pass = 0
        var fail = 0
        for (index in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(index) ?: continue
            val reachability = outbound.optJSONObject("reachability") ?: JSONObject()
            val attempts = reachability.optJSONArray("attempts") ?: JSONArray()
            // Any one of three signals counts as reachable: a PASS status, the tcp_connect_ok
            // flag, or at least one attempt whose status is success (the value tcpAttempt writes).
            val passed = reachability.optString("status") == "PASS" ||
                reachability.optBoolean("tcp_connect_ok") ||
                jsonObjects(attempts).any { it.optString("status") == "success" }
            if (passed) pass += 1 else fail += 1
            checks.put(check(outbound.optString("tag", "outbound_$index"), passed, reachability))
        }
        val status = when {
            pass == 0 && fail > 0 -> "FAIL"
            fail > 0 -> "DEGRADED"
            else -> "PASS"
        }
        return stage(
            "SERVER_REACHABILITY", status, checks,
            when (status) {
                "FAIL" -> "ALL_VPN_SERVERS_UNREACHABLE"
                "DEGRADED" -> "PARTIAL_ROUTE_FAILURE"
                else -> null
            },
            when (status) {
                "FAIL" -> "VPN started locally, but the device could not establish a network connection to any configured VPN server."
                "DEGRADED" -> "Some VPN server endpoints were unreachable while others were reachable."
                else -> "Configured VPN server endpoints were reachable at TCP level."
            },
            when (status) {
                "FAIL" -> 0.92
                "DEGRADED" -> 0.80
                else -> 0.85
            },
        )
    }

    /**
     * Counts the handshake statuses already set by enrichOutboundDiagnostics. That is why
     * applyToReport runs enrichment before analyze.
     */
    private fun transportHandshake(outbounds: JSONArray, serviceTraffic: JSONObject): JSONObject {
        val checks = JSONArray()
        var explicitFailures = 0
        var explicitSuccesses = 0
        for (index in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(index) ?: continue
            val handshake = outbound.optJSONObject("handshake") ?: JSONObject()
            val status = handshake.optString("status")
            if (status == "FAIL") explicitFailures += 1
            if (status == "PASS") explicitSuccesses += 1
            // A blank status means enrichment never ran for that entry. It is shown as
            // INCONCLUSIVE.
            checks.put(checkStatus(outbound.optString("tag", "outbound_$index"), status.ifBlank { "INCONCLUSIVE" }, handshake))
        }
        // Proxy traffic changes only the message and confidence of an INCONCLUSIVE result: 0.35
        // with traffic, 0.0 without. It never turns the stage into PASS.
        val hasProxyTraffic = services.any {
            val traffic = serviceTraffic.optJSONObject(it) ?: JSONObject()
            traffic.optLong("proxy_uplink_bytes") > 0L || traffic.optLong("proxy_downlink_bytes") > 0L
        }
        // Any failure with no success gives FAIL. Failures mixed with successes give DEGRADED.
        // Successes alone give PASS.
        val status = when {
            explicitFailures > 0 && explicitSuccesses == 0 -> "FAIL"
            explicitFailures > 0 && explicitSuccesses > 0 -> "DEGRADED"
            explicitSuccesses > 0 -> "PASS"
            else -> "INCONCLUSIVE"
        }
        return stage(
            "TRANSPORT_HANDSHAKE", status, checks,
            when (status) {
                "FAIL" -> "TRANSPORT_HANDSHAKE_BLOCKED_OR_REJECTED"
                "DEGRADED" -> "PARTIAL_ROUTE_FAILURE"
                else -> null
            },
            when (status) {
                "FAIL" -> "TCP port was reachable, but VPN transport handshake failed."
                "DEGRADED" -> "Some route handshakes failed while other route probes passed."
                "PASS" -> "Transport handshake was confirmed by explicit route probe or Xray event."
                else -> if (hasProxyTraffic) "Xray traffic exists, but no explicit transport handshake evidence was collected." else "No structured handshake evidence was available."
            },
            when (status) {
                "PASS" -> 0.90
                "FAIL" -> 0.90
                "DEGRADED" -> 0.80
                else -> if (hasProxyTraffic) 0.35 else 0.0
            },
        )
    }

    /**
     * Rates each service's first proxy uplink from its traffic totals and window timing, then
     * folds the per-service results into one stage.
     */
    private fun firstUplink(connectionDiagnostics: JSONObject, serviceTraffic: JSONObject, serviceChecks: JSONObject): JSONObject {
        val checks = JSONArray()
        var pass = 0
        var fail = 0
        var degraded = 0
        services.forEach { serviceName ->
            val connection = connectionDiagnostics.optJSONObject(serviceName) ?: emptyConnectionDiagnostics()
            val traffic = serviceTraffic.optJSONObject(serviceName) ?: JSONObject()
            val coverage = traffic.optDouble("xray_collection_coverage_percent", 0.0)
            val uplink = traffic.optLong("proxy_uplink_bytes")
            val timeToUplink = optLongNullable(connection, "time_to_first_uplink_ms")
            // A service without a check entry, or without user_feedback, counts as not_tested.
            val userReported = serviceChecks.optJSONObject(serviceName)?.optString("user_feedback", "not_tested") ?: "not_tested"
            // Branches are tried in order. Untested with no bytes, missing samples, or coverage
            // under 50% all give INCONCLUSIVE before any byte rule is applied.
            val status = when {
                userReported == "not_tested" && uplink == 0L && traffic.optLong("proxy_downlink_bytes") == 0L -> "INCONCLUSIVE"
                traffic.optString("service_data_status") == "missing_xray_samples" -> "INCONCLUSIVE"
                coverage < 50.0 -> "INCONCLUSIVE"
                // PASS needs at least 1024 uplink bytes within 10 seconds of the window start.
                // 3000 bytes arriving after 12000 ms falls to DEGRADED.
                uplink >= 1024L && timeToUplink != null && timeToUplink <= 10_000L -> "PASS".also { pass += 1 }
                uplink > 0L -> "DEGRADED".also { degraded += 1 }
                // FAIL needs zero uplink with coverage of at least 80%. Zero uplink with coverage
                // from 50% to under 80% stays INCONCLUSIVE.
                coverage >= 80.0 -> "FAIL".also { fail += 1 }
                else -> "INCONCLUSIVE"
            }
            // The evidence is a copy of the connection diagnostics with the per-service status
            // added, so the shared object is left as it was.
            checks.put(checkStatus(serviceName, status, JSONObject(connection.toString()).put("status", status)))
        }
        // One service failing with none passing gives FAIL. Failures mixed with passes give a
        // partial application failure. Any slow or small uplink otherwise gives DEGRADED.
        return when {
            fail > 0 && pass == 0 -> stage("FIRST_UPLINK", "FAIL", checks, "NO_PROXY_UPLINK", "No proxy uplink was observed during complete service windows.", 0.90)
            fail > 0 && pass > 0 -> stage("FIRST_UPLINK", "DEGRADED", checks, "PARTIAL_APPLICATION_FAILURE", "Some services sent proxy uplink while others did not.", 0.75)
            degraded > 0 -> stage("FIRST_UPLINK", "DEGRADED", checks, "FIRST_UPLINK_SLOW", "Proxy uplink was delayed or too small.", 0.75)
            pass > 0 -> stage("FIRST_UPLINK", "PASS", checks, null, "Proxy uplink was observed.", 0.85)
            else -> stage("FIRST_UPLINK", "INCONCLUSIVE", checks, null, "Xray coverage was insufficient to evaluate first uplink.", 0.0)
        }
    }

    /**
     * Rates each service's first proxy response, using transport TTFB from connectionForWindow and
     * downlink totals from service_traffic.
     */
    private fun firstDownlink(connectionDiagnostics: JSONObject, serviceTraffic: JSONObject, serviceChecks: JSONObject): JSONObject {
        val checks = JSONArray()
        var pass = 0
        var fail = 0
        var degraded = 0
        services.forEach { serviceName ->
            val connection = connectionDiagnostics.optJSONObject(serviceName) ?: emptyConnectionDiagnostics()
            val traffic = serviceTraffic.optJSONObject(serviceName) ?: JSONObject()
            val coverage = traffic.optDouble("xray_collection_coverage_percent", 0.0)
            val downlink = traffic.optLong("proxy_downlink_bytes")
            val ttfb = optLongNullable(connection, "transport_ttfb_ms")
            val userReported = serviceChecks.optJSONObject(serviceName)?.optString("user_feedback", "not_tested") ?: "not_tested"
            val status = when {
                userReported == "not_tested" && traffic.optLong("proxy_uplink_bytes") == 0L && downlink == 0L -> "INCONCLUSIVE"
                traffic.optString("service_data_status") == "missing_xray_samples" -> "INCONCLUSIVE"
                coverage < 50.0 -> "INCONCLUSIVE"
                // PASS needs at least 16384 downlink bytes with a TTFB of at most 5000 ms. 20000
                // bytes with a TTFB of 8000 ms becomes DEGRADED instead.
                downlink >= 16_384L && ttfb != null && ttfb <= 5_000L -> "PASS".also { pass += 1 }
                // Any downlink with an unknown TTFB, or a TTFB up to 15000 ms, is DEGRADED.
                // Downlink with a TTFB of 20000 ms skips this branch.
                downlink > 0L && (ttfb == null || ttfb <= 15_000L) -> "DEGRADED".also { degraded += 1 }
                // FAIL needs at least 1024 uplink bytes and coverage of at least 80%. It is
                // reached when downlink is zero, or when the TTFB is over 15000 ms.
                traffic.optLong("proxy_uplink_bytes") >= 1024L && coverage >= 80.0 -> "FAIL".also { fail += 1 }
                else -> "INCONCLUSIVE"
            }
            checks.put(checkStatus(serviceName, status, JSONObject(connection.toString()).put("status", status)))
        }
        // A slow service is ignored here when another service passed. Slow plus passing gives
        // PASS, while failing plus passing gives DEGRADED.
        return when {
            fail > 0 && pass == 0 -> stage("FIRST_DOWNLINK", "FAIL", checks, "UPLINK_WITHOUT_SERVER_RESPONSE", "The VPN transport sent uplink bytes, but no useful response traffic returned.", 0.88)
            fail > 0 && pass > 0 -> stage("FIRST_DOWNLINK", "DEGRADED", checks, "PARTIAL_APPLICATION_FAILURE", "Some services received useful downlink while others had uplink without response.", 0.80)
            degraded > 0 && pass == 0 -> stage("FIRST_DOWNLINK", "DEGRADED", checks, "TTFB_SLOW", "Response traffic appeared, but first response was slow or too small.", 0.75)
            pass > 0 -> stage("FIRST_DOWNLINK", "PASS", checks, null, "Useful downlink response was observed.", 0.85)
            else -> stage("FIRST_DOWNLINK", "INCONCLUSIVE", checks, null, "Xray coverage was insufficient to evaluate first downlink.", 0.0)
        }
    }

    /**
     * Rates sustained flow from quality scores, stall periods and user feedback. Unlike the uplink
     * and downlink stages, it applies no coverage threshold.
     */
    private fun sustainedFlow(serviceTraffic: JSONObject, serviceChecks: JSONObject): JSONObject {
        val checks = JSONArray()
        var pass = 0
        var warn = 0
        var fail = 0
        var degraded = 0
        services.forEach { serviceName ->
            val traffic = serviceTraffic.optJSONObject(serviceName) ?: JSONObject()
            val check = serviceChecks.optJSONObject(serviceName)
            val userReported = check?.optString("user_feedback", "not_tested") ?: "not_tested"
            val hasDownlink = traffic.optLong("proxy_downlink_bytes") >= 16_384L
            // The score comes from traffic first, then from the service check. Without either, a
            // user yes with at least 16384 downlink bytes counts as 100, and anything else as 0.
            val qualityScore = when {
                traffic.has("quality_score_percent") -> traffic.optInt("quality_score_percent")
                serviceChecks.optJSONObject(serviceName)?.has("quality_score_percent") == true -> serviceChecks.optJSONObject(serviceName)?.optInt("quality_score_percent") ?: 0
                userReported == "yes" && hasDownlink -> 100
                else -> 0
            }
            // The label comes from traffic first, then from the service check, then EXCELLENT for
            // scores of 90 or more. When the service has no check object at all, the label is
            // UNKNOWN whatever the score.
            val qualityStatus = traffic.optString("quality_status", serviceChecks.optJSONObject(serviceName)?.optString("quality_status", if (qualityScore >= 90) "EXCELLENT" else "UNKNOWN") ?: "UNKNOWN")
            val stalls = traffic.optJSONArray("stall_periods") ?: JSONArray()
            val stallSeconds = longestStall(stalls)
            // Branches are tried in order. A user no with downlink fails on a stall of at least 20
            // s or a score under 50. A user yes with a score of 80 gives PASS_WITH_WARNINGS. An
            // untested service with downlink is DEGRADED at 60 and FAIL at 40.
            val status = when {
                traffic.optString("service_data_status") == "missing_xray_samples" -> "INCONCLUSIVE"
                userReported == "no" && hasDownlink && (stallSeconds >= 20.0 || qualityScore < 50) -> "FAIL".also { fail += 1 }
                userReported == "yes" && hasDownlink && qualityScore >= 90 -> "PASS".also { pass += 1 }
                userReported == "yes" && hasDownlink && qualityScore >= 75 -> "PASS_WITH_WARNINGS".also { warn += 1 }
                hasDownlink && qualityScore >= 50 -> "DEGRADED".also { degraded += 1 }
                hasDownlink -> "FAIL".also { fail += 1 }
                else -> "INCONCLUSIVE"
            }
            checks.put(checkStatus(serviceName, status, JSONObject()
                .put("status", status)
                .put("quality_score_percent", qualityScore)
                .put("quality_status", qualityStatus)
                .put("longest_internal_idle_gap_seconds", stallSeconds)
                .put("active_avg_downlink_bps", traffic.optLong("active_avg_downlink_bps"))))
        }
        // Passes and warnings together decide whether failures make the stage FAIL or DEGRADED.
        // Warnings alone give PASS_WITH_WARNINGS with its playback code.
        return when {
            fail > 0 && pass + warn == 0 -> stage("SUSTAINED_FLOW", "FAIL", checks, "FLOW_STALLED_AFTER_INITIAL_TRANSFER", "Initial response was observed, then meaningful flow stopped for a long internal gap.", 0.85)
            fail > 0 && pass + warn > 0 -> stage("SUSTAINED_FLOW", "DEGRADED", checks, "PARTIAL_APPLICATION_FAILURE", "Some service flows worked while another stalled or died early.", 0.80)
            degraded > 0 && pass + warn == 0 -> stage("SUSTAINED_FLOW", "DEGRADED", checks, "INTERMITTENT_CONNECTIVITY", "Traffic was observed but sustained flow quality was degraded.", 0.75)
            degraded > 0 -> stage("SUSTAINED_FLOW", "DEGRADED", checks, "INTERMITTENT_CONNECTIVITY", "Traffic was observed but sustained flow quality was degraded for at least one service.", 0.75)
            warn > 0 -> stage("SUSTAINED_FLOW", "PASS_WITH_WARNINGS", checks, "PLAYBACK_DEGRADATION", "VPN connectivity was successful. Some non-fatal playback pauses were detected.", 0.70)
            pass > 0 -> stage("SUSTAINED_FLOW", "PASS", checks, null, "Sustained VPN flow was sufficient for tested services.", 0.85)
            else -> stage("SUSTAINED_FLOW", "INCONCLUSIVE", checks, null, "No sustained-flow decision was possible.", 0.0)
        }
    }

    /**
     * Combines per-service feedback and traffic with the earlier stages. It must be added after
     * them, because it reads their statuses.
     */
    private fun applicationResult(serviceTraffic: JSONObject, serviceChecks: JSONObject, priorStages: List<JSONObject>): JSONObject {
        val checks = JSONArray()
        var working = 0
        var notWorking = 0
        var partial = 0
        var unavailable = 0
        // A FAIL in any of the first five stages marks every measurable, tested service
        // NOT_WORKING, whatever traffic it showed.
        val priorDeterministicFailure = priorStages.any { it.optString("status") == "FAIL" && it.optString("stage") in listOf("LOCAL_PRECHECK", "CORE_START", "TUN_START", "SERVER_REACHABILITY", "TRANSPORT_HANDSHAKE") }
        services.forEach { serviceName ->
            val traffic = serviceTraffic.optJSONObject(serviceName) ?: JSONObject()
            val check = serviceChecks.optJSONObject(serviceName) ?: JSONObject()
            val coverage = traffic.optDouble("xray_collection_coverage_percent", 0.0)
            val notTested = check.optString("user_feedback", "not_tested") == "not_tested"
            val trafficDetected = traffic.optBoolean("traffic_detected")
            // Branches are tried in order. Untested services without traffic stay INCONCLUSIVE
            // even after a prior failure. Low coverage or missing samples give
            // MEASUREMENT_UNAVAILABLE before the prior-failure override is applied.
            val result = when {
                notTested && !trafficDetected -> "INCONCLUSIVE"
                coverage < 50.0 || traffic.optString("service_data_status") == "missing_xray_samples" -> "MEASUREMENT_UNAVAILABLE".also { unavailable += 1 }
                priorDeterministicFailure -> "NOT_WORKING".also { notWorking += 1 }
                // WORKING needs traffic, a user yes, at least 16384 downlink bytes and coverage of
                // at least 80%. Traffic without all of these is PARTIALLY_WORKING.
                trafficDetected && check.optString("user_feedback") == "yes" && traffic.optLong("proxy_downlink_bytes") >= 16_384L && coverage >= 80.0 -> "WORKING".also { working += 1 }
                trafficDetected -> "PARTIALLY_WORKING".also { partial += 1 }
                check.optString("user_feedback") == "no" -> "NOT_WORKING".also { notWorking += 1 }
                else -> "INCONCLUSIVE"
            }
            // MEASUREMENT_UNAVAILABLE is shown as an INCONCLUSIVE check, but the evidence keeps
            // the full result. serviceBuckets reads that result.
            checks.put(checkStatus(serviceName, when (result) { "WORKING" -> "PASS"; "PARTIALLY_WORKING" -> "DEGRADED"; "NOT_WORKING" -> "FAIL"; else -> "INCONCLUSIVE" }, JSONObject().put("result", result)))
        }
        // Any unmeasurable or partial service makes the stage DEGRADED, unless a NOT_WORKING
        // service already decided it.
        return when {
            notWorking > 0 && working == 0 -> stage("APPLICATION_RESULT", "FAIL", checks, "APPLICATION_NOT_WORKING", "Tested applications did not work through the VPN.", 0.85)
            notWorking > 0 && working > 0 -> stage("APPLICATION_RESULT", "DEGRADED", checks, "PARTIAL_APPLICATION_FAILURE", "One tested application failed while others worked.", 0.80)
            partial > 0 || unavailable > 0 -> stage("APPLICATION_RESULT", "DEGRADED", checks, "APPLICATION_PARTIAL_OR_UNAVAILABLE", "Application result is partial or not fully measurable.", 0.65)
            working > 0 -> stage("APPLICATION_RESULT", "PASS", checks, null, "Tested applications were reported working with VPN traffic evidence.", 0.90)
            else -> stage("APPLICATION_RESULT", "INCONCLUSIVE", checks, null, "Application result is inconclusive.", 0.0)
        }
    }

    /**
     * Gives each service in the list an entry. Services without a launch window get the empty
     * diagnostics with NO_RESPONSE.
     */
    private fun buildServiceConnectionDiagnostics(report: JSONObject, timeline: JSONArray): JSONObject {
        val windows = serviceWindows(report)
        val result = JSONObject()
        services.forEach { serviceName ->
            val window = windows.optJSONObject(serviceName)
            result.put(serviceName, if (window == null) emptyConnectionDiagnostics() else connectionForWindow(window, timeline))
        }
        return result
    }

    /**
     * Times the first uplink and downlink in a service's window from the proxy_total of each
     * timeline sample. Timestamps that cannot be parsed at either end of the window give the empty
     * diagnostics.
     */
    private fun connectionForWindow(window: JSONObject, timeline: JSONArray): JSONObject {
        val serviceStart = parseInstant(window.optString("start_utc")) ?: return emptyConnectionDiagnostics()
        val serviceEnd = parseInstant(window.optString("end_utc")) ?: return emptyConnectionDiagnostics()
        // Both window ends are inclusive, and samples are sorted by time. longestInternalGap
        // depends on this order.
        val samples = jsonObjects(timeline)
            .filter { sample ->
                val instant = parseInstant(sample.optString("timestamp_utc"))
                instant != null && !instant.isBefore(serviceStart) && !instant.isAfter(serviceEnd)
            }
            .sortedBy { parseInstant(it.optString("timestamp_utc")) }
        var firstUplink: Instant? = null
        var firstDownlink: Instant? = null
        var firstDownloadThresholdReached: Instant? = null
        var cumulativeDownlink = 0L
        samples.forEach { sample ->
            val instant = parseInstant(sample.optString("timestamp_utc")) ?: return@forEach
            val totals = sample.optJSONObject("proxy_total") ?: JSONObject()
            val uplink = totals.optLong("uplink_bytes")
            val downlink = totals.optLong("downlink_bytes")
            if (uplink > 0L && firstUplink == null) firstUplink = instant
            // Downlink counts as the first response only once an uplink has been seen at or before
            // that sample. Earlier downlink is ignored for transport TTFB but still adds to the
            // cumulative total.
            if (downlink > 0L && firstUplink != null && firstDownlink == null && !instant.isBefore(firstUplink)) firstDownlink = instant
            // The per-sample downlink values are summed. The application TTFB is reached at the
            // first sample where that sum reaches 16384.
            cumulativeDownlink += downlink
            if (cumulativeDownlink >= 16_384L && firstDownloadThresholdReached == null) firstDownloadThresholdReached = instant
        }
        // Uplink at 10:00:01 and downlink at 10:00:03 give 2000 ms, which ttfbStatus rates GOOD.
        // Any negative value is clamped to 0.
        val transportTtfb = if (firstUplink != null && firstDownlink != null) max(Duration.between(firstUplink, firstDownlink).toMillis(), 0L) else null
        // Measured from the window start, not from the first uplink, so it includes the app's
        // launch delay.
        val applicationTtfb = firstDownloadThresholdReached?.let { max(Duration.between(serviceStart, it).toMillis(), 0L) }
        return emptyConnectionDiagnostics()
            .put("first_uplink_at_utc", firstUplink?.toString() ?: JSONObject.NULL)
            .put("first_downlink_at_utc", firstDownlink?.toString() ?: JSONObject.NULL)
            .put("time_to_first_uplink_ms", firstUplink?.let { max(Duration.between(serviceStart, it).toMillis(), 0L) } ?: JSONObject.NULL)
            .put("transport_ttfb_ms", transportTtfb ?: JSONObject.NULL)
            .put("application_ttfb_ms", applicationTtfb ?: JSONObject.NULL)
            .put("ttfb_status", ttfbStatus(transportTtfb))
            .put("longest_internal_idle_gap_seconds", longestInternalGap(samples))
    }

    /**
     * Sorts route tags into four lists. A tag can enter from service route distributions (working
     * only) or from each outbound's result.
     */
    private fun routeSummary(outbounds: JSONArray, serviceTraffic: JSONObject): JSONObject {
        val working = LinkedHashSet<String>()
        val failed = LinkedHashSet<String>()
        val notUsed = LinkedHashSet<String>()
        val inconclusive = LinkedHashSet<String>()
        services.forEach { serviceName ->
            val serviceJson = serviceTraffic.optJSONObject(serviceName)
            val distribution = serviceJson?.optJSONArray("route_distribution") ?: JSONArray()
            for (index in 0 until distribution.length()) {
                val route = distribution.optJSONObject(index) ?: continue
                val tag = route.optString("tag")
                // A route in a service distribution counts as working only with at least 16384
                // bytes down and 1024 bytes up for that service.
                if (tag.isNotBlank() && route.optLong("downlink_bytes") >= 16_384L && route.optLong("uplink_bytes") >= 1024L) working += tag
            }
        }
        for (index in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(index) ?: continue
            val tag = outbound.optString("tag")
            // Every result not listed, including INCONCLUSIVE and any missing result, goes to the
            // inconclusive list.
            when (outbound.optString("result")) {
                "WORKING" -> working += tag
                "BLOCKED_OR_UNREACHABLE", "LOW_THROUGHPUT", "UPLINK_ONLY", "UNSTABLE", "REACHABLE_BUT_HANDSHAKE_FAILED" -> failed += tag
                "NOT_USED" -> notUsed += tag
                else -> inconclusive += tag
            }
        }
        // The removals set a precedence of working, then failed, then not used, then inconclusive,
        // so each tag ends in at most one list. A tag working for a service but UNSTABLE as an
        // outbound is listed only as working.
        notUsed.removeAll(working)
        notUsed.removeAll(failed)
        failed.removeAll(working)
        inconclusive.removeAll(working)
        inconclusive.removeAll(failed)
        inconclusive.removeAll(notUsed)
        return JSONObject()
            .put("working_routes", JSONArray(working.toList()))
            .put("failed_routes", JSONArray(failed.toList()))
            .put("not_used_routes", JSONArray(notUsed.toList()))
            .put("inconclusive_routes", JSONArray(inconclusive.toList()))
    }

    /**
     * Picks the stage that explains the outcome. When the application passed, a SUSTAINED_FLOW
     * failure or degradation is passed over, as non-fatal.
     */
    private fun primaryFailure(stages: List<JSONObject>, routeSummary: JSONObject): JSONObject {
        val applicationPass = stages.firstOrNull { it.optString("stage") == "APPLICATION_RESULT" }?.optString("status") == "PASS"
        val earliestFail = stages.firstOrNull { it.optString("status") == "FAIL" }
        // The earliest FAIL in stage order wins, unless it is SUSTAINED_FLOW while the application
        // passed.
        if (earliestFail != null && (!applicationPass || earliestFail.optString("stage") != "SUSTAINED_FLOW")) return earliestFail
        val working = routeSummary.getJSONArray("working_routes").length()
        val failed = routeSummary.getJSONArray("failed_routes").length()
        // A synthetic stage is returned when routes are mixed, so the partial route code outranks
        // any DEGRADED stage.
        if (working > 0 && failed > 0) return stage("APPLICATION_RESULT", "DEGRADED", JSONArray(), "PARTIAL_ROUTE_FAILURE", "One route works while one or more configured routes failed or were not usable.", 0.80)
        // With nothing to report, the placeholder has a null stage and confidence 0.95.
        // warningStage and analyze's confidence rely on both of these.
        return stages.firstOrNull { it.optString("status") == "DEGRADED" && !(applicationPass && it.optString("stage") == "SUSTAINED_FLOW") } ?: JSONObject().put("stage", JSONObject.NULL).put("error_code", JSONObject.NULL).put("message", JSONObject.NULL).put("confidence", 0.95)
    }

    /**
     * Any FAIL stage gives NOT_WORKING, including a SUSTAINED_FLOW failure while the application
     * passed. Mixed routes give PARTIALLY_WORKING.
     */
    private fun overallStatus(stages: List<JSONObject>, routeSummary: JSONObject): String {
        val failed = routeSummary.getJSONArray("failed_routes").length()
        val working = routeSummary.getJSONArray("working_routes").length()
        val applicationPass = stages.firstOrNull { it.optString("stage") == "APPLICATION_RESULT" }?.optString("status") == "PASS"
        if (stages.any { it.optString("status") == "FAIL" }) return "NOT_WORKING"
        if (working > 0 && failed > 0) return "PARTIALLY_WORKING"
        val degraded = stages.filter { it.optString("status") == "DEGRADED" }
        if (degraded.isNotEmpty()) {
            return when {
                // Degradation confined to SUSTAINED_FLOW with a passing application still counts
                // as WORKING. Any other degraded stage gives PARTIALLY_WORKING.
                applicationPass && degraded.all { it.optString("stage") == "SUSTAINED_FLOW" } -> "WORKING"
                applicationPass -> "PARTIALLY_WORKING"
                else -> "PARTIALLY_WORKING"
            }
        }
        // An INCONCLUSIVE stage makes the whole result INCONCLUSIVE, unless the application
        // passed.
        if (stages.any { it.optString("status") == "INCONCLUSIVE" }) {
            return "INCONCLUSIVE".takeIf { !applicationPass } ?: "WORKING"
        }
        return "WORKING"
    }

    /**
     * Tries the primary stage's code, then the first stage with warnings, then a default for the
     * overall status.
     */
    private fun likelyCauseCode(primary: JSONObject, overall: String, stages: List<JSONObject>): String {
        // optString renders a JSON null as the text null. That text is treated as absent, like a
        // blank value.
        primary.optString("error_code").takeIf { it.isNotBlank() && it != "null" }?.let { return it }
        stages.firstOrNull { it.optString("status") == "PASS_WITH_WARNINGS" }?.let { return it.optString("error_code", "PLAYBACK_DEGRADATION") }
        return when (overall) {
            "WORKING" -> "NO_NETWORK_ISSUE_DETECTED"
            "NOT_WORKING" -> "TRANSPORT_FAILURE"
            "PARTIALLY_WORKING" -> "PLAYBACK_DEGRADATION"
            else -> "UNKNOWN"
        }
    }

    /**
     * Uses the same precedence as likelyCauseCode, so the code and the text come from the same
     * source.
     */
    private fun likelyCauseText(primary: JSONObject, overall: String, stages: List<JSONObject>): String {
        primary.optString("message").takeIf { it.isNotBlank() && it != "null" }?.let { return it }
        stages.firstOrNull { it.optString("status") == "PASS_WITH_WARNINGS" }?.let { return it.optString("message", "VPN worked, but non-fatal playback degradation was detected.") }
        return when (overall) {
            "WORKING" -> "No network issue detected. VPN traffic was delivered successfully."
            "NOT_WORKING" -> "VPN traffic did not complete successfully. Inspect the failed stage and route evidence."
            "PARTIALLY_WORKING" -> "VPN worked, but diagnostics found non-fatal playback or route quality warnings."
            else -> "Diagnostics did not collect enough evidence to identify a specific network issue."
        }
    }

    /**
     * Starts from 100 and subtracts penalties. For 2048 bytes up, 100000 bytes down, 2 resets, no
     * timeouts and 4 active samples: 10 off for resets, then 0.2 Mbps loses 15, leaving 75, which
     * is FAIR.
     */
    private fun routeQuality(outbound: JSONObject, up: Long, down: Long, resets: Int, timeouts: Int, activeSamples: Int): JSONObject {
        val positive = JSONArray()
        val negative = JSONArray()
        var score = 100
        fun good(code: String, detail: Any?) {
            positive.put(JSONObject().put("code", code).put("contribution", 0).put("detail", detail ?: JSONObject.NULL))
        }
        fun bad(code: String, penalty: Int, detail: Any?) {
            score -= penalty
            negative.put(JSONObject().put("code", code).put("contribution", -penalty).put("detail", detail ?: JSONObject.NULL))
        }
        if (up >= 1024L && down >= 16_384L) good("bidirectional_traffic", JSONObject().put("uplink_bytes", up).put("downlink_bytes", down)) else bad("no_meaningful_bidirectional_traffic", 40, JSONObject().put("uplink_bytes", up).put("downlink_bytes", down))
        // Each reset or timeout costs 5 points, capped at 20 per kind. Ten resets therefore cost
        // only 20.
        if (resets > 0) bad("connection_resets", min(20, resets * 5), resets) else good("no_resets", 0)
        if (timeouts > 0) bad("connection_timeouts", min(20, timeouts * 5), timeouts) else good("no_timeouts", 0)
        // Megabits of downlink per active stats sample.
        val activeMbps = if (activeSamples > 0) down * 8.0 / activeSamples / 1_000_000.0 else 0.0
        // Throughput is judged only when some bytes moved. Otherwise the zero-traffic rule below
        // decides the score.
        if (down != 0L || up != 0L) {
            when {
                activeMbps >= 1.5 -> good("effective_throughput", activeMbps)
                activeMbps >= 0.5 -> bad("moderate_effective_throughput", 5, activeMbps)
                else -> bad("low_effective_throughput", 15, activeMbps)
            }
        }
        // A route with no bytes and no errors scores 0, which is UNKNOWN, rather than keeping the
        // 60 left after the traffic penalty.
        score = if (down == 0L && up == 0L && resets == 0 && timeouts == 0) 0 else score.coerceIn(0, 100)
        val status = when {
            score >= 95 -> "EXCELLENT"
            score >= 85 -> "GOOD"
            score >= 60 -> "FAIR"
            score > 0 -> "POOR"
            else -> "UNKNOWN"
        }
        return JSONObject().put("score", score).put("status", status).put("positive", positive).put("negative", negative).put("effective_mbps", activeMbps)
    }

    /**
     * Writes a route selection reason onto each service's traffic entry in place. A single route,
     * or auto-balanced multiple routes, gets a specific code.
     */
    private fun addRouteExplanations(report: JSONObject, serviceTraffic: JSONObject) {
        val profile = report.optJSONObject("profile") ?: JSONObject()
        val isAuto = profile.optBoolean("is_auto", false)
        services.forEach {
            val traffic = serviceTraffic.optJSONObject(it) ?: return@forEach
            val distribution = traffic.optJSONArray("route_distribution") ?: JSONArray()
            val reason = when {
                distribution.length() == 0 -> JSONObject().put("code", "UNKNOWN").put("text", "Route selection could not be determined from available telemetry.")
                // Several routes are called auto balanced only when the profile's is_auto flag is
                // true. Without it, several routes give UNKNOWN.
                isAuto && distribution.length() > 1 -> JSONObject().put("code", "AUTO_BALANCED_CONNECTIONS").put("text", "Separate TCP connections were balanced across routes.")
                distribution.length() == 1 -> JSONObject().put("code", "SINGLE_ROUTE_USED").put("text", "Traffic for this application used a single observed route.")
                else -> JSONObject().put("code", "UNKNOWN").put("text", "Route selection reason is unknown.")
            }
            traffic.put("route_selection_reason", reason)
        }
    }

    /**
     * Builds a flat list of events: handshakes for each outbound first, then each service's
     * events. The list is not sorted by time.
     */
    private fun diagnosticsTimeline(report: JSONObject, serviceTraffic: JSONObject): JSONArray {
        // Without a valid start time, relative times are counted from the Unix epoch.
        val started = parseInstant(report.optString("started_at_utc")) ?: Instant.EPOCH
        val timeline = JSONArray()
        // An entry whose time does not parse is still appended, with null timestamp and
        // relative_ms.
        fun add(time: String, event: String, service: String?, route: String?, details: JSONObject = JSONObject()) {
            val instant = parseInstant(time)
            timeline.put(JSONObject()
                .put("timestamp_utc", instant?.toString() ?: JSONObject.NULL)
                .put("relative_ms", instant?.let { max(Duration.between(started, it).toMillis(), 0L) } ?: JSONObject.NULL)
                .put("event", event)
                .put("service", service ?: JSONObject.NULL)
                .put("route", route ?: JSONObject.NULL)
                .put("details", details))
        }
        val outbounds = report.optJSONArray("outbound_diagnostics") ?: JSONArray()
        for (index in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(index) ?: continue
            val route = outbound.optString("tag")
            val handshake = outbound.optJSONObject("handshake") ?: JSONObject()
            // Only PASS handshakes are listed. Their time is the outbound's first uplink, since no
            // handshake time is stored.
            if (handshake.optString("status") == "PASS") add(outbound.optString("first_uplink_at_utc"), "Handshake", null, route, JSONObject().put("evidence_level", handshake.optString("evidence_level")))
        }
        services.forEach { serviceName ->
            val traffic = serviceTraffic.optJSONObject(serviceName) ?: return@forEach
            val primaryRoute = traffic.optJSONObject("primary_outbound")?.optString("tag")?.takeIf { it.isNotBlank() }
            add(traffic.optString("first_activity_at_utc"), "Traffic started", serviceName, primaryRoute)
            add(traffic.optString("last_activity_at_utc"), "Traffic stopped", serviceName, primaryRoute)
            val distribution = traffic.optJSONArray("route_distribution") ?: JSONArray()
            if (distribution.length() > 0) add(traffic.optString("first_activity_at_utc"), "Route selected", serviceName, primaryRoute, traffic.optJSONObject("route_selection_reason") ?: JSONObject())
            // Several routes for one service are shown as a route switch, stamped at the service's
            // first activity.
            if (distribution.length() > 1) add(traffic.optString("first_activity_at_utc"), "Route switched", serviceName, primaryRoute, JSONObject().put("reason", "Separate TCP connections were balanced across routes."))
            val stalls = traffic.optJSONArray("stall_periods") ?: JSONArray()
            jsonObjects(stalls).forEach {
                add(it.optString("start_utc"), "Stall detected", serviceName, primaryRoute, JSONObject().put("duration_seconds", it.optDouble("duration_seconds")))
                add(it.optString("end_utc"), "Recovered", serviceName, primaryRoute)
            }
        }
        return timeline
    }

    /**
     * A warning stage is reported only when primaryFailure found nothing, so it never competes
     * with a primary stage.
     */
    private fun warningStage(stages: List<JSONObject>, primary: JSONObject): Any {
        if (!primary.isNull("stage")) return JSONObject.NULL
        return stages.firstOrNull { it.optString("status") == "PASS_WITH_WARNINGS" || it.optString("status") == "DEGRADED" }?.optString("stage") ?: JSONObject.NULL
    }

    /**
     * Averages only positive scores, so a missing or zero score is left out. Scores of 95 and 70
     * average 82.5, which is GOOD.
     */
    private fun overallQualityStatus(serviceTraffic: JSONObject): String {
        val scores = services.mapNotNull { serviceTraffic.optJSONObject(it)?.optInt("quality_score_percent")?.takeIf { score -> score > 0 } }
        if (scores.isEmpty()) return "UNKNOWN"
        val average = scores.average()
        return when {
            average >= 90.0 -> "EXCELLENT"
            average >= 75.0 -> "GOOD"
            average >= 50.0 -> "FAIR"
            else -> "POOR"
        }
    }

    /**
     * Puts one verdict into the shared handshake shape. Only the IMPLIED level carries the
     * explanatory message.
     */
    private fun handshakeEvidence(status: String, evidenceLevel: String, source: String, explicitSuccess: Boolean, impliedSuccess: Boolean, explicitFailure: Boolean, errorCategory: String?, errorMessage: String?): JSONObject =
        JSONObject()
            .put("status", status)
            .put("evidence_level", evidenceLevel)
            .put("source", source)
            .put("explicit_success", explicitSuccess)
            .put("implied_success", impliedSuccess)
            .put("explicit_failure", explicitFailure)
            .put("error_category", errorCategory ?: JSONObject.NULL)
            .put("error_message", errorMessage ?: JSONObject.NULL)
            .put("message", if (evidenceLevel == "IMPLIED") "Transport handshake was not explicitly logged, but successful bidirectional traffic proves that the transport session was established." else JSONObject.NULL)

    /**
     * Branches are tried in order, so meaningful bidirectional traffic with fewer than three
     * resets and three timeouts is WORKING even if reachability failed. With 2000 up, 20000 down
     * and 3 resets, the result is UNSTABLE.
     */
    private fun classifyOutbound(outbound: JSONObject, handshake: JSONObject, up: Long, down: Long, resets: Int, timeouts: Int): String {
        val reachability = outbound.optJSONObject("reachability") ?: JSONObject()
        val workingTraffic = up >= 1024L && down >= 16_384L
        return when {
            workingTraffic && resets < 3 && timeouts < 3 -> "WORKING"
            reachability.optString("status") == "FAIL" && !workingTraffic -> "BLOCKED_OR_UNREACHABLE"
            handshake.optString("status") == "FAIL" && !workingTraffic -> "REACHABLE_BUT_HANDSHAKE_FAILED"
            up >= 1024L && down < 1024L -> "UPLINK_ONLY"
            workingTraffic && (resets >= 3 || timeouts >= 3) -> "UNSTABLE"
            // NOT_USED needs no bytes in either direction and no failed handshake. Zero bytes
            // after a failed handshake are classed as REACHABLE_BUT_HANDSHAKE_FAILED above
            // instead.
            up == 0L && down == 0L && handshake.optString("status") != "FAIL" -> "NOT_USED"
            else -> "INCONCLUSIVE"
        }
    }

    /**
     * A blank tag, or one stored as JSON null, matches every outbound. Tag comparison ignores
     * case.
     */
    private fun eventMatchesTag(event: JSONObject, tag: String): Boolean {
        val eventTag = event.optString("outbound_tag")
        return eventTag.isBlank() || eventTag == "null" || eventTag.equals(tag, ignoreCase = true)
    }

    /**
     * Substring match, so any event name that contains either phrase counts as a success.
     */
    private fun isHandshakeSuccessEvent(event: String): Boolean =
        event.contains("HANDSHAKE_SUCCESS", ignoreCase = true) || event.contains("SESSION_SUCCESS", ignoreCase = true)

    /**
     * Substring match for handshake failure, plus three exact names for certificate, server name
     * and authentication failures.
     */
    private fun isHandshakeFailureEvent(event: String): Boolean =
        event.contains("HANDSHAKE_FAILURE", ignoreCase = true) ||
            event in setOf("SERVER_NAME_MISMATCH", "CERTIFICATE_FAILURE", "AUTHENTICATION_FAILURE")

    /**
     * Substring match on the lowercased tag, so a tag such as my-direct-2 or blocked is also
     * treated as direct.
     */
    private fun isDirectTag(tag: String): Boolean {
        val normalized = tag.lowercase()
        return listOf("direct", "freedom", "block", "dns-out").any { normalized.contains(it) }
    }

    /**
     * Case-insensitive, and NOT_RUN entries are ignored. Examples: [PASS, FAIL] gives DEGRADED,
     * [PASS, INCONCLUSIVE] gives DEGRADED, and an all-NOT_RUN list gives INCONCLUSIVE.
     */
    private fun aggregateStatuses(statuses: List<String>): String {
        val normalized = statuses.map { it.uppercase() }.filter { it != "NOT_RUN" }
        if (normalized.isEmpty()) return "INCONCLUSIVE"
        return when {
            "FAIL" in normalized && "PASS" in normalized -> "DEGRADED"
            "FAIL" in normalized -> "FAIL"
            "DEGRADED" in normalized -> "DEGRADED"
            "PASS_WITH_WARNINGS" in normalized && "INCONCLUSIVE" !in normalized -> "PASS_WITH_WARNINGS"
            "PASS" in normalized && "INCONCLUSIVE" !in normalized -> "PASS"
            "PASS" in normalized || "PASS_WITH_WARNINGS" in normalized -> "DEGRADED"
            else -> "INCONCLUSIVE"
        }
    }

    /**
     * Maps the primary stage's confidence to a label. A 0.92 server reachability failure is
     * STRONG. The placeholder primary, with 0.95, is CONFIRMED unless the overall status is
     * INCONCLUSIVE.
     */
    private fun diagnosticCertainty(primary: JSONObject, overall: String): String {
        val status = primary.optString("status")
        val confidence = primary.optDouble("confidence", 0.0)
        return when {
            overall == "INCONCLUSIVE" || status == "INCONCLUSIVE" -> "INCONCLUSIVE"
            confidence >= 0.95 -> "CONFIRMED"
            confidence >= 0.85 -> "STRONG"
            confidence >= 0.65 -> "MODERATE"
            else -> "WEAK"
        }
    }

    /**
     * Sorts services by the APPLICATION_RESULT checks. It prefers the detailed result in each
     * check's evidence and falls back to the check's status.
     */
    private fun serviceBuckets(stages: List<JSONObject>): JSONObject {
        val working = JSONArray()
        val failed = JSONArray()
        val degraded = JSONArray()
        val inconclusive = JSONArray()
        val applicationResult = stages.firstOrNull { it.optString("stage") == "APPLICATION_RESULT" }
        val checks = applicationResult?.optJSONArray("checks") ?: JSONArray()
        for (index in 0 until checks.length()) {
            val item = checks.optJSONObject(index) ?: continue
            val name = item.optString("name")
            val result = item.optJSONObject("evidence")?.optString("result").orEmpty()
            when (result) {
                "WORKING" -> working.put(name)
                "PARTIALLY_WORKING" -> degraded.put(name)
                "MEASUREMENT_UNAVAILABLE" -> inconclusive.put(name)
                "INCONCLUSIVE" -> inconclusive.put(name)
                "NOT_WORKING" -> failed.put(name)
                else -> when (item.optString("status")) {
                    "PASS" -> working.put(name)
                    "FAIL" -> failed.put(name)
                    "DEGRADED" -> degraded.put(name)
                    else -> inconclusive.put(name)
                }
            }
        }
        return JSONObject().put("working_services", working).put("failed_services", failed).put("degraded_services", degraded).put("inconclusive_services", inconclusive)
    }

    /**
     * Collects at most the first three checks of the primary stage, then the route lists when they
     * are non-empty, then each service's connection diagnostics.
     */
    private fun evidenceFor(primary: JSONObject, routeSummary: JSONObject, serviceConnections: JSONObject): JSONArray {
        val evidence = JSONArray()
        primary.optJSONArray("checks")?.let { checks ->
            for (index in 0 until min(3, checks.length())) evidence.put(checks.optJSONObject(index))
        }
        if (routeSummary.getJSONArray("working_routes").length() > 0) evidence.put(JSONObject().put("working_routes", routeSummary.getJSONArray("working_routes")))
        if (routeSummary.getJSONArray("failed_routes").length() > 0) evidence.put(JSONObject().put("failed_routes", routeSummary.getJSONArray("failed_routes")))
        services.forEach { serviceName ->
            serviceConnections.optJSONObject(serviceName)?.let { evidence.put(JSONObject().put(serviceName, it)) }
        }
        return evidence
    }

    /**
     * Core tail lines come before observed Xray tail lines. Missing arrays add nothing.
     */
    private fun rawXrayLogLines(report: JSONObject): JSONArray {
        val result = JSONArray()
        appendRawLogLines(result, report.optJSONObject("logs")?.optJSONArray("vpn_core_tail"))
        appendRawLogLines(result, report.optJSONObject("xray_observed")?.optJSONArray("log_tail"))
        return result
    }

    /**
     * Blank entries are dropped, and every other entry is taken as text.
     */
    private fun appendRawLogLines(target: JSONArray, values: JSONArray?) {
        for (index in 0 until (values?.length() ?: 0)) {
            values?.optString(index)?.takeIf { it.isNotBlank() }?.let(target::put)
        }
    }

    /**
     * Builds derived events from stored first-uplink, first-downlink and stall timestamps. Values
     * that are blank or JSON null are skipped.
     */
    private fun connectionEvents(report: JSONObject): JSONArray {
        val result = JSONArray()
        val traffic = report.optJSONObject("service_traffic") ?: JSONObject()
        services.forEach { serviceName ->
            val serviceJson = traffic.optJSONObject(serviceName) ?: return@forEach
            val diagnostics = serviceJson.optJSONObject("connection_diagnostics") ?: JSONObject()
            val primaryRoute = serviceJson.optJSONObject("primary_outbound")?.optString("tag")?.takeIf { it.isNotBlank() }
            diagnostics.optString("first_uplink_at_utc").takeIf { it.isNotBlank() && it != "null" }?.let { result.put(connectionEvent(it, serviceName, primaryRoute, "FIRST_UPLINK", optLongNullable(diagnostics, "time_to_first_uplink_ms"), null, null)) }
            diagnostics.optString("first_downlink_at_utc").takeIf { it.isNotBlank() && it != "null" }?.let { result.put(connectionEvent(it, serviceName, primaryRoute, "FIRST_DOWNLINK", optLongNullable(diagnostics, "transport_ttfb_ms"), null, null)) }
            val stalls = serviceJson.optJSONArray("stall_periods") ?: JSONArray()
            jsonObjects(stalls).forEach { stall ->
                stall.optString("start_utc").takeIf { it.isNotBlank() && it != "null" }?.let { result.put(connectionEvent(it, serviceName, primaryRoute, "FLOW_STALL_START", null, null, null)) }
                // A stall end records its duration in milliseconds. A duration of 2.5 seconds
                // becomes 2500, with the fraction beyond a millisecond truncated.
                stall.optString("end_utc").takeIf { it.isNotBlank() && it != "null" }?.let { result.put(connectionEvent(it, serviceName, primaryRoute, "FLOW_STALL_END", if (stall.has("duration_seconds")) (stall.optDouble("duration_seconds") * 1000.0).toLong() else null, null, null)) }
            }
        }
        return result
    }

    /**
     * Derived events are marked with the derived source and observed false, and have no monotonic
     * time. The timestamp text is stored unparsed.
     */
    private fun connectionEvent(time: String, service: String, route: String?, event: String, durationMs: Long?, category: String?, message: String?): JSONObject =
        JSONObject()
            .put("timestamp_utc", time)
            .put("monotonic_ms", JSONObject.NULL)
            .put("service", service)
            .put("outbound_tag", route ?: JSONObject.NULL)
            .put("event", event)
            .put("duration_ms", durationMs ?: JSONObject.NULL)
            .put("error_category", category ?: JSONObject.NULL)
            .put("error_message", message ?: JSONObject.NULL)
            .put("source", "derived")
            .put("observed", false)

    /**
     * Builds each service's window from its first launch record. For example, a service launched
     * at T, with the next listed service launched at T plus 90 s, gets the window from T to T plus
     * 90 s.
     */
    private fun serviceWindows(report: JSONObject): JSONObject {
        val windows = JSONObject()
        val launches = jsonObjects(report.optJSONArray("app_launches") ?: JSONArray())
        // Without a finish time, the last service's window runs to the current clock time.
        val experimentEnd = parseInstant(report.optString("finished_at_utc")) ?: Instant.now()
        services.forEachIndexed { index, serviceName ->
            val launch = launches.firstOrNull { it.optString("target") == serviceName }
            val launchedAt = parseInstant(launch?.optString("launched_at_utc"))
            // Looks for the nearest later service in list order that has a parsable launch. It
            // skips services never launched, so a window can stretch over them.
            val nextStart = services.drop(index + 1).firstNotNullOfOrNull { next ->
                launches.firstOrNull { it.optString("target") == next }?.let { parseInstant(it.optString("launched_at_utc")) }
            }
            // If the next launch is not after this one, the window ends at the experiment end for
            // the last service, or 60 seconds after launch otherwise.
            val end = if (launchedAt == null) null else when {
                nextStart != null && nextStart.isAfter(launchedAt) -> nextStart
                serviceName == services.last() && experimentEnd.isAfter(launchedAt) -> experimentEnd
                else -> launchedAt.plusSeconds(60)
            }
            if (launchedAt != null && end != null) windows.put(serviceName, JSONObject().put("start_utc", launchedAt.toString()).put("end_utc", end.toString()))
        }
        return windows
    }

    /**
     * Resolves the host with the system resolver and times the lookup. Any failure is caught and
     * recorded as FAIL with the error text.
     */
    private fun dnsProbe(host: String): JSONObject {
        val startedAt = Instant.now().toString()
        val started = System.nanoTime()
        // A blank host fails at once, with no started_at_utc field.
        if (host.isBlank()) return JSONObject().put("status", "FAIL").put("duration_ms", 0).put("addresses", JSONArray()).put("error", "missing_host")
        return try {
            val addresses = InetAddress.getAllByName(host).map { it.hostAddress }
            JSONObject().put("status", if (addresses.isEmpty()) "FAIL" else "PASS").put("started_at_utc", startedAt).put("duration_ms", elapsedMs(started)).put("addresses", JSONArray(addresses)).put("error", JSONObject.NULL)
        } catch (error: Throwable) {
            JSONObject().put("status", "FAIL").put("started_at_utc", startedAt).put("duration_ms", elapsedMs(started)).put("addresses", JSONArray()).put("error", error.message ?: error::class.java.simpleName)
        }
    }

    /**
     * Runs three sequential connect attempts and passes if any succeeds. An empty host or a port
     * outside 1 to 65535 fails without connecting.
     */
    private fun tcpReachability(host: String, port: Int): JSONObject {
        if (host.isBlank() || port !in 1..65535) {
            return JSONObject().put("status", "FAIL").put("attempts", JSONArray()).put("median_connect_ms", JSONObject.NULL).put("error_code", "SERVER_UNREACHABLE")
        }
        val attempts = JSONArray()
        repeat(3) { attempts.put(tcpAttempt(host, port)) }
        val successes = jsonObjects(attempts).filter { it.optString("status") == "success" }
        // Takes the element at index size/2 of the sorted successful latencies. For [30, 50, 80]
        // that is 50. With two successes [30, 50], it picks the higher one, 50.
        val median = successes.map { it.optLong("latency_ms") }.sorted().let { latencies -> if (latencies.isEmpty()) null else latencies[latencies.size / 2] }
        // When every attempt fails, the error code comes from the first attempt.
        return JSONObject()
            .put("status", if (successes.isNotEmpty()) "PASS" else "FAIL")
            .put("attempts", attempts)
            .put("median_connect_ms", median ?: JSONObject.NULL)
            .put("error_code", if (successes.isNotEmpty()) JSONObject.NULL else jsonObjects(attempts).firstOrNull()?.optString("error_code") ?: "SERVER_UNREACHABLE")
    }

    /**
     * Times one TCP connect. The socket is closed right after connecting, so no data is exchanged.
     */
    private fun tcpAttempt(host: String, port: Int): JSONObject {
        val startedAt = Instant.now().toString()
        val started = System.nanoTime()
        return try {
            Socket().use { socket -> socket.connect(InetSocketAddress(host, port), TCP_TIMEOUT_MS) }
            JSONObject().put("started_at_utc", startedAt).put("status", "success").put("latency_ms", elapsedMs(started)).put("error_code", JSONObject.NULL)
        } catch (error: Throwable) {
            val message = error.message.orEmpty().lowercase()
            // The error is classed by substrings in its lowercased message. Timeout is tested
            // first, so a message containing both timed out and reset is a timeout.
            val code = when {
                "timed out" in message || error::class.java.simpleName.contains("Timeout") -> "SERVER_TCP_CONNECT_TIMEOUT"
                "refused" in message -> "SERVER_TCP_CONNECTION_REFUSED"
                "reset" in message -> "SERVER_TCP_RESET"
                else -> "SERVER_UNREACHABLE"
            }
            // Every code other than refused or reset, including the general unreachable code, is
            // given the status timeout.
            val status = when (code) {
                "SERVER_TCP_CONNECTION_REFUSED" -> "refused"
                "SERVER_TCP_RESET" -> "reset"
                else -> "timeout"
            }
            JSONObject().put("started_at_utc", startedAt).put("status", status).put("latency_ms", elapsedMs(started)).put("error_code", code).put("error_message", error.message ?: error::class.java.simpleName)
        }
    }

    /**
     * Stages are evaluated after the fact. Both timestamps are the current time and the duration
     * is 0, and the checks array is stored under both checks and evidence as the same object.
     */
    private fun stage(stage: String, status: String, checks: JSONArray, errorCode: String?, message: String, confidence: Double): JSONObject {
        val now = Instant.now().toString()
        return JSONObject()
            .put("stage", stage)
            .put("status", status)
            .put("started_at_utc", now)
            .put("finished_at_utc", now)
            .put("duration_ms", 0)
            .put("checks", checks)
            .put("error_code", errorCode ?: JSONObject.NULL)
            .put("message", message)
            .put("confidence", confidence)
            .put("evidence", checks)
    }

    /**
     * Turns a boolean into a PASS or FAIL status. Callers that need INCONCLUSIVE overwrite the
     * status afterwards.
     */
    private fun check(name: String, status: Boolean, evidence: Any?): JSONObject =
        JSONObject().put("name", name).put("status", if (status) "PASS" else "FAIL").put("evidence", evidence ?: JSONObject.NULL)

    /**
     * A blank status is stored as INCONCLUSIVE, so every check has a status.
     */
    private fun checkStatus(name: String, status: String, evidence: Any?): JSONObject =
        JSONObject().put("name", name).put("status", status.ifBlank { "INCONCLUSIVE" }).put("evidence", evidence ?: JSONObject.NULL)

    /**
     * Handshake shape used before any evidence exists. Its INCONCLUSIVE status keeps
     * outboundResult out of its handshake-failure branch.
     */
    private fun emptyHandshake(): JSONObject = JSONObject()
        .put("status", "INCONCLUSIVE")
        .put("started_at_utc", JSONObject.NULL)
        .put("completed_at_utc", JSONObject.NULL)
        .put("duration_ms", JSONObject.NULL)
        .put("error_category", JSONObject.NULL)
        .put("error_message", JSONObject.NULL)

    /**
     * Zero-byte traffic shape, so outboundResult never reports UPLINK_ONLY or WORKING for it.
     */
    private fun emptyOutboundTraffic(): JSONObject = JSONObject()
        .put("uplink_bytes", 0L)
        .put("downlink_bytes", 0L)
        .put("first_uplink_at_utc", JSONObject.NULL)
        .put("first_downlink_at_utc", JSONObject.NULL)
        .put("ttfb_ms", JSONObject.NULL)

    /**
     * Result for controlled probes only. Unlike classifyOutbound, any downlink counts as WORKING,
     * since no byte thresholds are applied.
     */
    private fun outboundResult(reachability: JSONObject, handshake: JSONObject, traffic: JSONObject): String = when {
        reachability.optString("status") == "FAIL" -> "BLOCKED_OR_UNREACHABLE"
        handshake.optString("status") == "FAIL" -> "REACHABLE_BUT_HANDSHAKE_FAILED"
        traffic.optLong("uplink_bytes") > 0L && traffic.optLong("downlink_bytes") == 0L -> "UPLINK_ONLY"
        traffic.optLong("downlink_bytes") > 0L -> "WORKING"
        else -> "INCONCLUSIVE"
    }

    /**
     * Default per-service connection shape. connectionForWindow overwrites only the timing fields
     * and the idle gap, so the counters stay 0 here.
     */
    private fun emptyConnectionDiagnostics(): JSONObject = JSONObject()
        .put("first_uplink_at_utc", JSONObject.NULL)
        .put("first_downlink_at_utc", JSONObject.NULL)
        .put("time_to_first_uplink_ms", JSONObject.NULL)
        .put("transport_ttfb_ms", JSONObject.NULL)
        .put("application_ttfb_ms", JSONObject.NULL)
        .put("ttfb_status", "NO_RESPONSE")
        .put("connect_attempts", 0)
        .put("connect_successes", 0)
        .put("connect_timeouts", 0)
        .put("connection_refused_count", 0)
        .put("connection_reset_count", 0)
        .put("handshake_attempts", 0)
        .put("handshake_successes", 0)
        .put("handshake_failures", 0)
        .put("flow_died_early", false)
        .put("longest_internal_idle_gap_seconds", 0.0)

    /**
     * A TTFB of 2000 ms or less is GOOD, up to 5000 ms is SLOW, up to 15000 ms is VERY_SLOW, and
     * anything longer is SEVERE. A null TTFB means no response was matched.
     */
    private fun ttfbStatus(ms: Long?): String = when {
        ms == null -> "NO_RESPONSE"
        ms <= 2_000L -> "GOOD"
        ms <= 5_000L -> "SLOW"
        ms <= 15_000L -> "VERY_SLOW"
        else -> "SEVERE"
    }

    /**
     * Largest gap, in seconds, between consecutive samples that moved bytes. Active samples at 0
     * s, 5 s and 7 s give 5.0. The caller must pass samples sorted by time.
     */
    private fun longestInternalGap(samples: List<JSONObject>): Double {
        val activeInstants = samples.mapNotNull { sample ->
            val instant = parseInstant(sample.optString("timestamp_utc")) ?: return@mapNotNull null
            val totals = sample.optJSONObject("proxy_total") ?: JSONObject()
            if (totals.optLong("uplink_bytes") + totals.optLong("downlink_bytes") <= 0L) null else instant
        }
        // Fewer than two active samples leave no gap to measure, so the result is 0.
        if (activeInstants.size < 2) return 0.0
        var longest = Duration.between(activeInstants[0], activeInstants[1]).toMillis() / 1_000.0
        for (index in 2 until activeInstants.size) {
            longest = max(longest, Duration.between(activeInstants[index - 1], activeInstants[index]).toMillis() / 1_000.0)
        }
        return longest
    }

    /**
     * Longest recorded stall duration, or 0 when there are no stall periods.
     */
    private fun longestStall(stalls: JSONArray): Double =
        jsonObjects(stalls).maxOfOrNull { it.optDouble("duration_seconds") } ?: 0.0

    /**
     * Fixed advice for each cause code. Codes not listed, including NO_NETWORK_ISSUE_DETECTED, get
     * an empty list.
     */
    private fun recommendedActions(code: String): JSONArray = JSONArray(when (code) {
        "ALL_VPN_SERVERS_UNREACHABLE" -> listOf("Compare Wi-Fi and mobile networks.", "Test an alternate server IP or domain.", "Inspect server firewall and provider reachability.")
        "TLS_HANDSHAKE_FAILED" -> listOf("Verify SNI/serverName, Reality public key and short ID.", "Inspect server handshake logs.", "Compare another transport.")
        "XHTTP_SESSION_FAILED" -> listOf("Verify SNI/serverName, Reality public key and short ID.", "Inspect server handshake logs.", "Compare another transport.")
        "REALITY_HANDSHAKE_FAILED" -> listOf("Verify SNI/serverName, Reality public key and short ID.", "Inspect server handshake logs.", "Compare another transport.")
        "TRANSPORT_HANDSHAKE_BLOCKED_OR_REJECTED" -> listOf("Verify SNI/serverName, Reality public key and short ID.", "Inspect server handshake logs.", "Compare another transport.")
        "UPLINK_WITHOUT_SERVER_RESPONSE" -> listOf("Inspect server outbound internet and server sent bytes.", "Compare server-side receive/send counters with client counters.", "Test another port or transport.")
        "FLOW_STALLED_AFTER_INITIAL_TRANSFER" -> listOf("Compare Wi-Fi and mobile networks.", "Test another transport.", "Inspect MTU/MSS, resets and stalls.")
        "INTERMITTENT_CONNECTIVITY" -> listOf("Compare Wi-Fi and mobile networks.", "Test another transport.", "Inspect MTU/MSS, resets and stalls.")
        "PARTIAL_ROUTE_FAILURE" -> listOf("Test each route individually.", "Temporarily remove failing routes from Auto.", "Compare handshake and TTFB per route.")
        "VPN_BYPASS_OR_ROUTING_LEAK" -> listOf("Inspect routing rules and excluded apps.", "Inspect DNS/direct outbounds.")
        "SIGNIFICANT_DIRECT_TRAFFIC" -> listOf("Inspect routing rules and excluded apps.", "Inspect DNS/direct outbounds.")
        else -> emptyList()
    })

    /**
     * Keeps only the object entries of an array, in order, dropping nulls and values of other
     * types.
     */
    private fun jsonObjects(array: JSONArray): List<JSONObject> = buildList {
        for (index in 0 until array.length()) array.optJSONObject(index)?.let(::add)
    }

    /**
     * A missing key and an explicit JSON null both give null instead of 0.
     */
    private fun optLongNullable(json: JSONObject, name: String): Long? =
        if (json.isNull(name)) null else json.optLong(name)

    /**
     * Accepts ISO-8601 instant text only. Null, blank, the text null and unparsable values all
     * give null instead of throwing.
     */
    fun parseInstant(value: String?): Instant? =
        if (value.isNullOrBlank() || value == "null") null else runCatching { Instant.parse(value) }.getOrNull()

    /**
     * Milliseconds since a System.nanoTime reading, truncated and clamped to at least 0.
     */
    private fun elapsedMs(started: Long): Long = max((System.nanoTime() - started) / 1_000_000L, 0L)
}
