/*
 * Builds and completes a JSON report for a live-usage test in which Telegram, Instagram and
 * YouTube are opened over the VPN. baseReport creates the skeleton with placeholder sections; app
 * launches and TUN counter samples are appended to it during the test; finalizeReport then reads a
 * timeline of Xray per-outbound byte samples (passed in, or parsed from the core log tail) and
 * derives every other section from it. Per-service figures come from cutting the Xray timeline
 * into windows between app launch times, then scoring each window for confidence and quality. The
 * object keeps no mutable state: all data moves through the JSONObjects passed in, and
 * finalizeReport writes results back into the same report instance.
 */
package com.alrerio.vpn

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton: every function works only on its arguments and the constants below, so
 * calls from different threads share nothing but immutable values.
 */
object LiveUsageDiagnostics {
    /**
     * Order matters: serviceTraffic ends each target's window at the next target's launch in this
     * order, and only the last entry gets the measurement end as its window end.
     */
    val targets = listOf("telegram", "instagram", "youtube")

    /**
     * Matches the timestamp prefix captured by parseXrayStatsLogLine; the parsed time is read as
     * local time in the device's default zone.
     */
    private val logTimestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    /**
     * Matched as lowercase substrings by isDirectTag, so a tag counts as direct if any of these
     * words appears anywhere in it.
     */
    private val proxyIgnoreTokens = listOf("direct", "freedom", "block", "dns-out")
    /**
     * An Xray interval counts as active at 2048 proxy bytes in total or 1024 proxy downlink bytes;
     * a TUN delta counts as active only on the 2048-byte total.
     */
    private const val ACTIVE_THRESHOLD_BYTES = 2048L
    private const val ACTIVE_DOWNLINK_THRESHOLD_BYTES = 1024L
    /**
     * A gap between consecutive Xray samples is used for speed only inside 0.5..10 s, both ends
     * inclusive; a gap above 10 s is also flagged as collector_gap.
     */
    private const val MIN_VALID_XRAY_INTERVAL_SECONDS = 0.5
    private const val MAX_VALID_XRAY_INTERVAL_SECONDS = 10.0
    /**
     * Each valid interval adds at most 2 s to coverage and active time, so one long poll cannot
     * stand for a long span of measured activity.
     */
    private const val ACTIVE_INTERVAL_CAP_SECONDS = 2.0
    /**
     * The rolling peak looks only at runs of consecutive valid intervals whose summed duration
     * lies between 2 and 3 s.
     */
    private const val ROLLING_PEAK_MIN_SECONDS = 2.0
    private const val ROLLING_PEAK_MAX_SECONDS = 3.0
    /**
     * 500 Mbps; a window peak above this gets the ">500 Mbps" display text and a measurement note.
     */
    private const val PEAK_DISPLAY_LIMIT_BPS = 500_000_000L
    /**
     * The TUN and Xray downlink totals count as mismatched when they differ by more than 25% of
     * the larger one.
     */
    private const val SOURCE_MISMATCH_RATIO = 0.25
    /**
     * Per-service proxy downlink byte counts that earn confidence evidence; targets not listed use
     * 64 KiB.
     */
    private val thresholds = mapOf(
        "telegram" to 20_480L,
        "instagram" to 100L * 1024L,
        "youtube" to 500L * 1024L,
    )
    /**
     * Per-service minimum gap in seconds between active Xray intervals that counts as a stall;
     * targets not listed use 8.
     */
    private val stallThresholds = mapOf(
        "telegram" to 12,
        "instagram" to 10,
        "youtube" to 8,
    )

    /**
     * Initial report with every section present but empty or zeroed, so the shape is complete
     * before any data arrives. finalizeReport replaces the computed sections later. The
     * service_traffic placeholder runs the real window computation with no window, so each target
     * starts as unable_to_correlate with zero counts.
     */
    fun baseReport(
        session: LiveUsageSession,
        profile: ResearchProfile,
    ): JSONObject = JSONObject()
        .put("schema_version", 1)
        .put("type", "live_usage_diagnostics")
        .put("session_id", session.sessionId)
        .put("started_at_utc", session.startedAtUtc)
        .put("finished_at_utc", JSONObject.NULL)
        .put("profile", JSONObject()
            .put("id", profile.id)
            .put("original_name", profile.originalName)
            .put("display_name", profile.displayName)
            .put("transport", profile.transport)
            .put("is_auto", isAutoProfile(profile)))
        .put("vpn", JSONObject()
            .put("core_started", false)
            .put("tun_started", false)
            .put("measureDelay_ms", JSONObject.NULL)
            .put("errors", JSONArray()))
        .put("instructions_shown", JSONArray(targets))
        .put("app_launches", JSONArray())
        .put("traffic_timeline", JSONArray())
        .put("traffic_summary", emptyTrafficSummary())
        .put("xray_stats_timeline", JSONArray())
        .put("xray_stats_collection", emptyXrayStatsCollection())
        .put("xray_traffic_summary", emptyXrayTrafficSummary())
        .put("service_traffic", emptyServiceTraffic())
        .put("xray_observed", JSONObject()
            .put("domains", JSONArray())
            .put("outbounds", JSONArray())
            .put("errors", JSONArray())
            .put("resets_or_closes", 0)
            .put("log_tail", JSONArray()))
        .put("service_checks", emptyServiceChecks())
        .put("stage_diagnostics", StageDiagnostics.emptyStageDiagnostics())
        .put("outbound_diagnostics", JSONArray())
        .put("controlled_probes", JSONObject())
        .put("connection_events", JSONArray())
        .put("server_correlation", JSONObject.NULL)
        .put("user_feedback", defaultFeedback())
        .put("diagnosis", unknownDiagnosis())

    /**
     * Binary units with a 1024 step: 1536 gives "1.5 KiB", 2_097_152 gives "2.00 MiB". Anything
     * below 1024, negative values included, is printed as a plain byte count.
     */
    fun binaryBytesText(bytes: Long): String {
        return when {
            bytes >= 1_048_576L -> String.format(Locale.US, "%.2f MiB", bytes / 1_048_576.0)
            bytes >= 1024L -> String.format(Locale.US, "%.1f KiB", bytes / 1024.0)
            else -> "$bytes B"
        }
    }

    /**
     * Case-insensitive substring test on both names, so any name that contains those four letters
     * anywhere marks the profile as auto.
     */
    fun isAutoProfile(profile: ResearchProfile): Boolean =
        profile.originalName.contains("auto", ignoreCase = true) || profile.displayName.contains("auto", ignoreCase = true)

    /**
     * Stamps the sample with the current clock, so samples sort in the order they were taken.
     * Negative inputs are clamped to 0 before storing.
     */
    fun timelineSample(downTotal: Long, upTotal: Long, downBps: Long, upBps: Long): JSONObject =
        JSONObject()
            .put("timestamp_utc", Instant.now().toString())
            .put("downlink_bytes_total", downTotal.coerceAtLeast(0))
            .put("uplink_bytes_total", upTotal.coerceAtLeast(0))
            .put("downlink_bps", downBps.coerceAtLeast(0))
            .put("uplink_bps", upBps.coerceAtLeast(0))

    /**
     * Whole-test summary of the TUN counter timeline. Samples are sorted by time, and unparsable
     * timestamps sort as EPOCH, which puts them first; timelineDeltas drops them later. Counters
     * are running totals, so bytes come from the differences between consecutive samples.
     */
    fun trafficSummary(timeline: JSONArray, serviceTraffic: JSONObject? = null): JSONObject {
        val samples = jsonObjects(timeline).sortedBy { parseInstant(it.optString("timestamp_utc")) ?: Instant.EPOCH }
        if (samples.isEmpty()) return emptyTrafficSummary()
        // Null bounds keep every consecutive pair of samples.
        val deltas = timelineDeltas(samples, null, null)
        val firstAt = parseInstant(samples.first().optString("timestamp_utc"))
        val lastAt = parseInstant(samples.last().optString("timestamp_utc"))
        // Samples at 10:00:00 and 10:00:05 give 5 s. When the timestamps are missing or do not
        // increase, the sample count is used instead: a single sample yields 1 s, three identical
        // timestamps yield 3 s.
        val durationSeconds = if (firstAt == null || lastAt == null || !lastAt.isAfter(firstAt)) {
            samples.size
        } else {
            Duration.between(firstAt, lastAt).seconds.toInt().coerceAtLeast(1)
        }
        val totalDownlink = deltas.sumOf { it.downDelta }
        val totalUplink = deltas.sumOf { it.upDelta }
        // Service stalls come from the per-window Xray analysis and are summed over the three
        // targets. They are 0 when no service traffic is given.
        val serviceStallPeriods = if (serviceTraffic == null) 0 else targets.sumOf {
            serviceTraffic.optJSONObject(it)?.optInt("stalls_count") ?: 0
        }
        // Global stalls are found in the TUN deltas with a fixed 8 s idle threshold, independent
        // of the per-service thresholds.
        val globalStallPeriods = stallPeriods(deltas, 8).length()
        // Averages are bits per second over the whole duration, for example 1,000,000 bytes over
        // 10 s gives 800,000 bps. stall_periods_count repeats the service figure, and background
        // stalls are global minus service, floored at 0.
        return JSONObject()
            .put("duration_seconds", durationSeconds)
            .put("total_downlink_bytes", totalDownlink)
            .put("total_uplink_bytes", totalUplink)
            .put("avg_downlink_bps", if (durationSeconds > 0) totalDownlink * 8 / durationSeconds else 0L)
            .put("peak_downlink_bps", deltas.maxOfOrNull { it.downBps } ?: 0L)
            .put("avg_uplink_bps", if (durationSeconds > 0) totalUplink * 8 / durationSeconds else 0L)
            .put("peak_uplink_bps", deltas.maxOfOrNull { it.upBps } ?: 0L)
            .put("idle_periods_count", deltas.count { !it.active })
            .put("stall_periods_count", serviceStallPeriods)
            .put("global_stall_periods_count", globalStallPeriods)
            .put("service_stall_periods_count", serviceStallPeriods)
            .put("background_stall_periods_count", (globalStallPeriods - serviceStallPeriods).coerceAtLeast(0))
    }

    /**
     * Each value is normalized, so anything other than yes, no or not_tested (in any case) is
     * stored as not_tested.
     */
    fun feedbackJson(telegram: String, instagram: String, youtube: String): JSONObject =
        JSONObject()
            .put("telegram", telegram.normalizeFeedback())
            .put("instagram", instagram.normalizeFeedback())
            .put("youtube", youtube.normalizeFeedback())

    /**
     * Whole-test Xray totals: every sample's per-outbound counters are added, treating each sample
     * as bytes for that poll rather than a running total. For example, proxy 900 bytes and direct
     * 100 bytes give direct_share 0.1 and the text "10.0%".
     */
    fun xrayTrafficSummary(statsTimeline: JSONArray): JSONObject {
        val outbounds = aggregateOutbounds(jsonObjects(statsTimeline))
        // Direct and proxy are split by tag name alone; see isDirectTag.
        val proxyDownlink = outbounds.filterKeys { !it.isDirectTag() }.values.sumOf { it[0] }
        val proxyUplink = outbounds.filterKeys { !it.isDirectTag() }.values.sumOf { it[1] }
        val directDownlink = outbounds.filterKeys { it.isDirectTag() }.values.sumOf { it[0] }
        val directUplink = outbounds.filterKeys { it.isDirectTag() }.values.sumOf { it[1] }
        // Holds only proxy tags, sorted by downlink, so entry 0 (primary_outbound) is the proxy
        // route with the most downlink bytes.
        val routeDistribution = routeDistribution(outbounds)
        val directShare = directShare(proxyDownlink, proxyUplink, directDownlink, directUplink)
        return JSONObject()
            .put("proxy_downlink_bytes", proxyDownlink)
            .put("proxy_uplink_bytes", proxyUplink)
            .put("direct_downlink_bytes", directDownlink)
            .put("direct_uplink_bytes", directUplink)
            .put("proxy_downlink_mb", proxyDownlink.toMb())
            .put("direct_downlink_mb", directDownlink.toMb())
            .put("direct_share", directShare)
            .put("direct_share_percent_text", directShareText(directDownlink + directUplink > 0, directShare))
            .put("top_outbounds", routeDistribution)
            .put("route_distribution", routeDistribution)
            .put("primary_outbound", routeDistribution.optJSONObject(0) ?: JSONObject.NULL)
            .put("direct_detected", directDownlink + directUplink > 0)
            .put("proxy_detected", proxyUplink + proxyDownlink > 0)
    }

    /**
     * Gives each target a time window and computes its traffic from the Xray timeline. The window
     * starts at the target's first launch. It ends at the launch of the next target in list order,
     * so a skipped target is passed over. If that next launch is not later than the start, the
     * window instead ends at the measurement end (last target only), else 60 s after the start.
     */
    fun serviceTraffic(report: JSONObject, statsTimeline: JSONArray): JSONObject {
        val launches = jsonObjects(report.optJSONArray("app_launches") ?: JSONArray())
        val trafficTimeline = jsonObjects(report.optJSONArray("traffic_timeline") ?: JSONArray())
        val xrayTimeline = jsonObjects(statsTimeline)
        // An unfinished report holds JSON null here, whose string form parseInstant rejects, so
        // the current time is used instead.
        val measurementEnd = parseInstant(report.optString("finished_at_utc")) ?: Instant.now()
        val result = JSONObject()
        targets.forEachIndexed { index, target ->
            val launch = launches.firstOrNull { it.optString("target") == target }
            val start = parseInstant(launch?.optString("launched_at_utc"))
            // Takes the first later target in list order that has a parsable launch, not the
            // earliest launch in time. If Instagram never launched and YouTube launched at 10:03,
            // Telegram's window runs until 10:03.
            val next = targets.drop(index + 1)
                .asSequence()
                .mapNotNull { nextTarget -> launches.firstOrNull { it.optString("target") == nextTarget } }
                .mapNotNull { parseInstant(it.optString("launched_at_utc")) }
                .firstOrNull()
            val end = when {
                // A target with no launch or an unparsable launch time gets no window;
                // serviceTrafficForWindow then reports unable_to_correlate.
                start == null -> null
                next != null && next.isAfter(start) -> next
                target == targets.last() && measurementEnd.isAfter(start) -> measurementEnd
                else -> start.plusSeconds(60)
            }
            val isFinalService = target == targets.last()
            // For the final service the end bound is inclusive, so a sample taken exactly at the
            // measurement end still counts.
            result.put(target, serviceTrafficForWindow(target, start, end, statsTimeline, trafficTimeline, xrayTimeline, isFinalService))
        }
        return result
    }

    /**
     * Merges user feedback, launch result and measured window traffic into one verdict per target.
     * It also writes confidence and quality fields back into each target's object in
     * serviceTraffic, so the service_traffic section carries them too.
     */
    fun serviceChecks(
        feedback: JSONObject,
        serviceTraffic: JSONObject,
        appLaunches: JSONArray,
        xraySummary: JSONObject,
    ): JSONObject {
        val result = JSONObject()
        targets.forEach { target ->
            val userFeedback = feedback.optString(target, "not_tested")
            val traffic = serviceTraffic.optJSONObject(target) ?: JSONObject()
            val launch = jsonObjects(appLaunches).firstOrNull { it.optString("target") == target }
            val launchResult = launch?.optString("launch_result") ?: "missing"
            val trafficDetected = traffic.optBoolean("traffic_detected")
            // A missing status counts as complete, so traffic objects from elsewhere without this
            // key are judged on their byte counts.
            val measurementStatus = traffic.optString("service_data_status", "complete")
            // These statuses mean the window has no usable measurement. likely_working then stays
            // null and the traffic-versus-feedback notes are skipped.
            val collectorFailure = measurementStatus == "missing_xray_samples" ||
                measurementStatus == "collector_not_ready" ||
                measurementStatus == "unable_to_correlate"
            val notes = JSONArray()
            // true needs all three signals to agree; a "no" answer gives false whatever was
            // measured; every other mix is left undetermined as JSON null.
            val likelyWorking = when {
                collectorFailure -> JSONObject.NULL
                userFeedback == "yes" && launchResult == "opened" && trafficDetected -> true
                userFeedback == "no" -> false
                else -> JSONObject.NULL
            }
            if (collectorFailure) {
                notes.put("No Xray stats samples were collected during this application window.")
            }
            if (!collectorFailure && userFeedback == "yes" && !trafficDetected) {
                notes.put("User reported success, but measured VPN traffic was below threshold.")
            }
            if (!collectorFailure && userFeedback == "no" && trafficDetected) {
                notes.put(
                    "Traffic was detected, but user reported that the service did not load. " +
                        "Possible partial load, media failure, UI failure or stall.",
                )
            }
            if (!collectorFailure && userFeedback == "no" && !trafficDetected) {
                notes.put("No measurable VPN traffic and user reported failure.")
            }
            // A missing launch confirmation is noted only when the user gave no feedback either.
            if (launchResult != "opened" && userFeedback == "not_tested") {
                notes.put("App launch was not confirmed as opened.")
            }
            // Notes direct routing once more than 20% of the window's bytes, uplink included, went
            // to direct tags.
            if (traffic.optDouble("direct_share", 0.0) > 0.20) {
                notes.put("Some traffic was routed via direct outbound.")
            }
            if (traffic.optInt("stalls_count") > 0 && userFeedback == "yes") {
                notes.put("Stalls were detected, but user reported the service loaded successfully.")
            }
            // Both scores read the same traffic object. Their results are written into it before
            // the check entry is built, so service_traffic and service_checks carry the same
            // quality numbers.
            val confidence = confidenceFor(target, userFeedback, launchResult, traffic)
            val quality = qualityFor(target, userFeedback, traffic)
            traffic.put("confidence_breakdown", confidence.optJSONObject("breakdown") ?: JSONObject())
            traffic.put("quality_score_percent", quality.optInt("score"))
            traffic.put("quality_status", quality.optString("status"))
            traffic.put("quality_breakdown", quality)
            result.put(
                target,
                JSONObject()
                    .put("observed", userFeedback != "not_tested" || launchResult == "opened")
                    .put("launch_result", launchResult)
                    .put("user_feedback", userFeedback)
                    .put("traffic_detected", trafficDetected)
                    .put("service_data_status", measurementStatus)
                    .put("likely_working", likelyWorking)
                    .put("confidence", confidence.optDouble("value"))
                    .put("confidence_evidence", confidence.optJSONArray("evidence") ?: JSONArray())
                    .put("confidence_penalties", confidence.optJSONArray("penalties") ?: JSONArray())
                    .put("confidence_breakdown", confidence.optJSONObject("breakdown") ?: JSONObject())
                    .put("quality_score_percent", quality.optInt("score"))
                    .put("quality_status", quality.optString("status"))
                    .put("quality_breakdown", quality)
                    .put("proxy_downlink_mb", traffic.optLong("proxy_downlink_bytes").toMb())
                    .put("proxy_uplink_mb", traffic.optLong("proxy_uplink_bytes").toMb())
                    .put("direct_downlink_mb", traffic.optLong("direct_downlink_bytes").toMb())
                    .put("primary_outbound", traffic.opt("primary_outbound") ?: JSONObject.NULL)
                    .put("top_outbounds", topOutboundTags(traffic.optJSONArray("route_distribution") ?: JSONArray()))
                    .put("route_distribution_summary", routeSummary(traffic.optJSONArray("route_distribution") ?: JSONArray()))
                    .put("direct_share_percent_text", traffic.optString("direct_share_percent_text", "0%"))
                    .put("notes", notes),
            )
        }
        return result
    }

    /**
     * Turns the checks and summaries into one overall verdict. Two early exits come first: a core
     * that did not start, and no yes/no feedback at all. After that, findings are collected with a
     * severity each, and the overall result is chosen by the precedence in the when block below.
     */
    fun diagnosis(
        feedback: JSONObject,
        serviceChecks: JSONObject,
        xraySummary: JSONObject,
        vpn: JSONObject,
        serviceTraffic: JSONObject? = null,
        timelineSummary: JSONObject? = null,
        profile: JSONObject? = null,
        trafficReconciliation: JSONObject? = null,
    ): JSONObject {
        val findings = JSONArray()
        fun add(severity: String, code: String, message: String) {
            findings.put(JSONObject().put("severity", severity).put("code", code).put("message", message))
        }

        // An absent core_started key reads as false, so a vpn object without it also gives the
        // fail result.
        val coreStarted = vpn.optBoolean("core_started")
        if (!coreStarted) {
            add("fail", "VPN_CORE_NOT_STARTED", "VPN did not report running state during live usage diagnostics.")
            return JSONObject()
                .put("overall", "fail")
                .put("stage", "live_usage")
                .put("summary", "VPN core did not start for live usage diagnostics.")
                .put("findings", findings)
        }

        // Only targets answered yes or no are judged. Because of the early return, every all()
        // check below runs over a non-empty list and is never vacuously true.
        val reportedTargets = targets.filter { feedback.optString(it, "not_tested") != "not_tested" }
        if (reportedTargets.isEmpty()) {
            add("warning", "NO_USER_FEEDBACK", "User did not mark whether Telegram, Instagram, or YouTube loaded.")
            return JSONObject()
                .put("overall", "unknown")
                .put("stage", "live_usage")
                .put("summary", "Live usage diagnostics did not collect enough user feedback.")
                .put("findings", findings)
        }

        val directShare = xraySummary.optDouble("direct_share", 0.0)
        val proxyDetected = xraySummary.optBoolean("proxy_detected")
        val directDetected = xraySummary.optBoolean("direct_detected")
        // Direct bytes with no proxy bytes at all suggest the measured traffic did not go through
        // the tunnel.
        if (!proxyDetected && directDetected) {
            add("warning", "DIRECT_TRAFFIC_ONLY", "Live app traffic appears to bypass VPN.")
        }
        if (directShare > 0.20) {
            add("warning", "DIRECT_TRAFFIC_DETECTED", "More than 20% of measured traffic used direct outbound.")
        }
        // This is a fail finding, and any fail finding forces overall "fail" below.
        if (!proxyDetected && reportedTargets.any { feedback.optString(it) == "no" }) {
            add("fail", "NO_PROXY_TRAFFIC", "No VPN proxy traffic was measured while services were reported failed.")
        }
        // The stall finding is only "info" unless some answered service was reported as not
        // loaded.
        val stallsDetected = targets.sumOf { serviceTraffic?.optJSONObject(it)?.optInt("stalls_count") ?: 0 } > 0
        if (stallsDetected) {
            val failedFeedback = reportedTargets.any { feedback.optString(it) == "no" }
            add(
                if (failedFeedback) "warning" else "info",
                "LIVE_USAGE_STALLS_DETECTED",
                "One or more tested app windows had idle stall periods after activity started.",
            )
        }
        if (sourceMismatch(timelineSummary, xraySummary)) {
            add(
                "info",
                "TRAFFIC_SOURCE_MISMATCH",
                "TUN traffic timeline differs from Xray stats and is kept only as a debug sanity check; service metrics use xray_stats_timeline.",
            )
        }
        // A missing reconciliation reads as 0%, so no finding is added.
        if ((trafficReconciliation?.optDouble("difference_percent") ?: 0.0) > 5.0) {
            add(
                "warning",
                "service_traffic_reconciliation_failed",
                "Service-window traffic differs from full-test Xray traffic by more than 5%.",
            )
        }
        // Counts proxy routes carrying at least 5% of downlink; more than one such route on an
        // auto profile gives an info finding only.
        if (profile?.optBoolean("is_auto") == true) {
            val routes = xraySummary.optJSONArray("route_distribution") ?: JSONArray()
            if (routeDistributionCountAbove(routes, 0.05) > 1) {
                add(
                    "info",
                    "AUTO_MULTI_ROUTE_USED",
                    "Auto profile used multiple outbound routes during the test. This is expected with balancing strategies, but may reduce route stickiness.",
                )
            }
        }
        // One warning per service answered "no".
        reportedTargets.filter { feedback.optString(it) == "no" }.forEach { target ->
            add("warning", "SERVICE_REPORTED_FAILED", "$target was reported as not loaded by the user.")
        }

        // likely_working is JSON null after a collector failure, so such a target is counted
        // neither as working nor as failed, and allYes and allFailed are both false.
        val allYes = reportedTargets.all { serviceChecks.optJSONObject(it)?.opt("likely_working") == true }
        val allFailed = reportedTargets.all { serviceChecks.optJSONObject(it)?.opt("likely_working") == false }
        val trafficWithNo = reportedTargets.any {
            feedback.optString(it) == "no" && serviceChecks.optJSONObject(it)?.optBoolean("traffic_detected") == true
        }
        // Holds both warning and fail findings; info findings never affect the outcome.
        val warningFindings = jsonObjects(findings).filter { it.optString("severity") == "warning" || it.optString("severity") == "fail" }
        val overall: String
        val stage: String
        val summary: String
        // First match wins: failure, then traffic measured despite a "no", then clean success,
        // then success with warnings, then mixed. For example, three working services plus
        // DIRECT_TRAFFIC_DETECTED give overall "warning", with that finding's message as the
        // summary.
        when {
            allFailed || warningFindings.any { it.optString("severity") == "fail" } -> {
                overall = "fail"
                stage = "live_usage_failed"
                summary = "Live usage diagnostics indicates tested services did not work through the VPN."
            }
            trafficWithNo -> {
                overall = "warning"
                stage = "live_usage_partial"
                summary = "Some services generated VPN traffic, but user reported they did not fully load."
            }
            allYes && warningFindings.isEmpty() -> {
                overall = "ok"
                stage = "live_usage"
                summary = "Telegram, Instagram and YouTube were reported working while VPN proxy traffic was active."
            }
            allYes -> {
                overall = "warning"
                stage = "live_usage"
                summary = warningFindings.firstOrNull()?.optString("message") ?: "Services worked, but diagnostics found warnings."
            }
            else -> {
                overall = "warning"
                stage = "live_usage_partial"
                summary = "Live usage diagnostics produced mixed results."
            }
        }
        return JSONObject()
            .put("overall", overall)
            .put("stage", stage)
            .put("summary", summary)
            .put("findings", findings)
    }

    /**
     * Completes the report in place; there is no return value. The steps depend on each other in
     * order: the finish time before service windows, service windows before the TUN summary and
     * checks, checks before the diagnosis, and the diagnosis before the collection finding and
     * StageDiagnostics.
     */
    fun finalizeReport(
        report: JSONObject,
        feedback: JSONObject,
        collectedXrayTimeline: JSONArray? = null,
        xrayStatsCollection: JSONObject? = null,
    ) {
        // Set first so that serviceTraffic can use it as the end of the last service's window.
        report.put("finished_at_utc", Instant.now().toString())
        report.put("measurement_sources", measurementSources())
        // Up to 500 core log lines are requested. They serve as a fallback source of stats lines
        // and as the source of the observed errors and close counts below.
        val logTail = JSONArray(NetworkDiagnostics.coreLogTail(500))
        val xrayStatsTimeline = collectedXrayTimeline ?: xrayStatsTimeline(logTail)
        // The fallback collection keeps a completeness of 0.0, so applyCollectionFinding always
        // adds the incomplete-collection warning when no collection object is passed.
        val collection = xrayStatsCollection ?: emptyXrayStatsCollection().put("scope_owner", "log_tail_fallback")
        val xrayTrafficSummary = xrayTrafficSummary(xrayStatsTimeline)
        // Computed before trafficSummary, which needs each window's stalls_count to split global
        // stalls into service and background ones.
        val serviceTraffic = serviceTraffic(report, xrayStatsTimeline)
        val trafficTimeline = report.optJSONArray("traffic_timeline") ?: JSONArray()
        val trafficSummary = trafficSummary(trafficTimeline, serviceTraffic)
        // The computed TUN summary lacks this key, so the Xray direct-share text is copied in to
        // keep the same shape as the empty summary.
        trafficSummary.put("direct_share_percent_text", xrayTrafficSummary.optString("direct_share_percent_text", "0%"))
        val appLaunches = report.optJSONArray("app_launches") ?: JSONArray()
        val serviceChecks = serviceChecks(feedback, serviceTraffic, appLaunches, xrayTrafficSummary)
        // Compares the windows against the whole-test total; the result is also passed to
        // diagnosis, where a gap above 5% becomes a warning.
        val trafficReconciliation = trafficReconciliation(xrayTrafficSummary, serviceTraffic)
        report.put("traffic_reconciliation", trafficReconciliation)
        report.put("traffic_summary", trafficSummary)
        report.put("xray_stats_timeline", xrayStatsTimeline)
        report.put("xray_stats_collection", collection)
        report.put("xray_traffic_summary", xrayTrafficSummary)
        report.put("service_traffic", serviceTraffic)
        report.put("user_feedback", feedback)
        report.put("service_checks", serviceChecks)
        val vpn = report.optJSONObject("vpn") ?: JSONObject()
        val diagnosis = diagnosis(feedback, serviceChecks, xrayTrafficSummary, vpn, serviceTraffic, trafficSummary, report.optJSONObject("profile"), trafficReconciliation)
        // Runs after diagnosis so it can downgrade an "ok" verdict when the stats collection was
        // incomplete.
        applyCollectionFinding(diagnosis, collection)
        report.put("diagnosis", diagnosis)
        val observed = report.optJSONObject("xray_observed") ?: JSONObject()
        observed.put("log_tail", logTail)
        observed.put("outbounds", topOutboundTags(xrayTrafficSummary.optJSONArray("route_distribution") ?: JSONArray()))
        // Case-insensitive substring filter; a line containing "closed" is counted both here and
        // in resets_or_closes.
        val errorLines = jsonStrings(logTail).filter { line ->
            line.contains("error", ignoreCase = true) ||
                line.contains("failed", ignoreCase = true) ||
                line.contains("closed", ignoreCase = true)
        }
        observed.put("errors", JSONArray(errorLines))
        observed.put("resets_or_closes", jsonStrings(logTail).count {
            it.contains("reset", ignoreCase = true) || it.contains("closed", ignoreCase = true)
        })
        report.put("xray_observed", observed)
        // Called last, so it works on the fully updated report.
        StageDiagnostics.applyToReport(report)
    }

    /**
     * Accepts only lines that start with a millisecond timestamp and contain the stats marker.
     * Group 1 is the timestamp and group 2 everything after the marker; any other line returns
     * null.
     */
    fun parseXrayStatsLogLine(line: String): JSONObject? {
        val match = Regex("^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}).*XRAY traffic stats raw:\\s*(.*)$")
            .find(line) ?: return null
        return parseXrayStatsRaw(match.groupValues[2], match.groupValues[1])
    }

    /**
     * Parses entries of the form tag,direction,bytes, separated by semicolons or line breaks.
     * "proxy,downlink,500;proxy,uplink,20;direct,downlink,100" gives proxy_total 500 down and 20
     * up, and direct_total 100 down. Repeated tag/direction entries are added together. Entries
     * that do not match, and numbers too large for Long, are skipped.
     */
    fun parseXrayStatsRaw(raw: String, timestampText: String? = null): JSONObject {
        val outbounds = JSONObject()
        // A tag cannot contain a comma or semicolon; direction words match in any case and are
        // lowercased below.
        val entryRegex = Regex("^\\s*([^,;]+),(uplink|downlink),(\\d+)\\s*$", RegexOption.IGNORE_CASE)
        raw.split(';', '\n', '\r').forEach { entry ->
            val match = entryRegex.find(entry) ?: return@forEach
            val tag = match.groupValues[1].trim()
            val direction = match.groupValues[2].lowercase(Locale.ROOT)
            val value = match.groupValues[3].toLongOrNull() ?: return@forEach
            val current = outbounds.optJSONObject(tag) ?: bytePair().also { outbounds.put(tag, it) }
            val field = if (direction == "uplink") "uplink_bytes" else "downlink_bytes"
            current.put(field, current.optLong(field) + value)
        }

        val proxyTotal = bytePair()
        val directTotal = bytePair()
        // Each tag goes into exactly one of the two totals, chosen by isDirectTag.
        outbounds.keys().forEach { tag ->
            val counters = outbounds.optJSONObject(tag) ?: return@forEach
            val target = if (tag.isDirectTag()) directTotal else proxyTotal
            target.put("uplink_bytes", target.optLong("uplink_bytes") + counters.optLong("uplink_bytes"))
            target.put("downlink_bytes", target.optLong("downlink_bytes") + counters.optLong("downlink_bytes"))
        }
        // timestamp_utc is JSON null when no timestamp was given or it could not be parsed, and
        // such samples are later skipped by every time-based step.
        return JSONObject()
            .put("timestamp_text", timestampText ?: JSONObject.NULL)
            .put("raw", raw)
            .put("outbounds", outbounds)
            .put("proxy_total", proxyTotal)
            .put("direct_total", directTotal)
            .put("timestamp_utc", timestampText?.let { parseLogTimestampUtc(it) }?.toString() ?: JSONObject.NULL)
    }

    /**
     * Blank log lines are dropped, and lines without the stats marker are skipped, so the timeline
     * keeps log order and holds parsed samples only.
     */
    fun xrayStatsTimeline(logLines: JSONArray): JSONArray {
        val timeline = JSONArray()
        jsonStrings(logLines).mapNotNull { line -> parseXrayStatsLogLine(line) }.forEach { timeline.put(it) }
        return timeline
    }

    /**
     * Computes one service window from the Xray samples, plus TUN deltas kept only for reference.
     * Byte totals count every sample in the window; speed, coverage and activity use only
     * intervals whose poll gap is valid. The outcome is a status (unable_to_correlate,
     * missing_xray_samples, collector_gap, partial or complete) that later decides how far checks
     * and scores trust the numbers.
     */
    private fun serviceTrafficForWindow(
        target: String,
        start: Instant?,
        end: Instant?,
        statsTimeline: JSONArray,
        trafficTimeline: List<JSONObject>,
        allStatsSamples: List<JSONObject> = jsonObjects(statsTimeline),
        isFinalService: Boolean = false,
    ): JSONObject {
        val measurementNotes = JSONArray()
        // Checked over the whole test's samples, not just this window; it only adds a note and
        // changes no figures.
        val cumulativeStats = possibleCumulativeXrayStats(allStatsSamples)
        if (cumulativeStats) {
            measurementNotes.put("possible_cumulative_xray_stats_detected")
        }
        // Samples are taken from the half-open range [start, end) so that back-to-back windows
        // never share a sample; the final service uses a closed range.
        val samples = if (start == null || end == null) {
            emptyList()
        } else {
            allStatsSamples.filter { sample ->
                val sampleAt = parseInstant(sample.optString("timestamp_utc"))
                sampleAt != null && !sampleAt.isBefore(start) && if (isFinalService) !sampleAt.isAfter(end) else sampleAt.isBefore(end)
            }
        }
        // Taken over all samples, because the first sample in a window has no earlier sample
        // inside it; that median is used as its duration.
        val collectionIntervalSeconds = medianPollingInterval(allStatsSamples)
        val intervals = xrayIntervals(samples, collectionIntervalSeconds, measurementNotes)
        val outbounds = aggregateOutbounds(samples)
        val proxyDownlink = intervals.sumOf { it.proxyDown }
        val proxyUplink = intervals.sumOf { it.proxyUp }
        val directDownlink = intervals.sumOf { it.directDown }
        val directUplink = intervals.sumOf { it.directUp }
        // Uses the TUN timeline only for the timeline_* fields, which are marked unreliable below;
        // a delta counts when its later sample falls after start and at or before end.
        val timelineDeltas = if (start == null || end == null) emptyList() else {
            timelineDeltas(trafficTimeline, start, end)
        }
        if (timelineDeltas.any { it.reset }) {
            measurementNotes.put("TUN_COUNTER_RESET_DETECTED")
        }
        val timelineDownlinkBytes = timelineDeltas.sumOf { it.downDelta }
        val timelineUplinkBytes = timelineDeltas.sumOf { it.upDelta }
        // A 90 s window gives 90.0. A missing or empty window gives 0.0, which turns every
        // per-second figure below into 0.
        val durationSeconds = if (start == null || end == null || !end.isAfter(start)) {
            0.0
        } else {
            Duration.between(start, end).toMillis().coerceAtLeast(1L).toDouble() / 1000.0
        }
        // Counts every valid interval, active or idle, at most 2 s each. With 1 s polls over a 10
        // s window this gives 10 s and 100% coverage; a valid 5 s gap adds only 2 s.
        val activeDuration = intervals.sumOf { if (it.validForSpeed) it.durationSeconds?.let { duration -> min(duration, ACTIVE_INTERVAL_CAP_SECONDS) } ?: 0.0 else 0.0 }
        val coverageSeconds = activeDuration.coerceIn(0.0, durationSeconds.coerceAtLeast(0.0))
        val coveragePercent = if (durationSeconds > 0.0) (coverageSeconds / durationSeconds * 100.0).coerceIn(0.0, 100.0) else 0.0
        // The first matching case wins. The gap check searches the notes text, so a single poll
        // gap above 10 s inside the window marks it collector_gap even when coverage is high.
        val measurementStatus = when {
            start == null || end == null -> "unable_to_correlate"
            samples.isEmpty() -> "missing_xray_samples"
            measurementNotes.toString().contains("collector_gap") -> "collector_gap"
            coveragePercent < 80.0 -> "partial"
            else -> "complete"
        }
        if (measurementStatus == "missing_xray_samples") {
            measurementNotes.put("No Xray stats samples were collected during this application window.")
        }
        // Unlike coverage, only active intervals count here. The sum is capped at the window
        // length, and idle time is the remainder.
        val activeSeconds = intervals.sumOf { it.activityDurationSeconds }
        val activeSecondsCapped = activeSeconds.coerceIn(0.0, durationSeconds)
        val stallThreshold = stallThresholds[target] ?: 8
        val stallPeriods = xrayStallPeriods(intervals, stallThreshold)
        val routeDistribution = routeDistribution(outbounds)
        val directShare = directShare(proxyDownlink, proxyUplink, directDownlink, directUplink)
        // Secondary routes skip the primary one and keep at most two routes with a downlink share
        // of at least 5%.
        val topOutbounds = jsonObjects(routeDistribution).drop(1).filter { it.optDouble("share") >= 0.05 }.take(2)
        // The window average spreads proxy downlink over the whole window, while the active
        // average uses only active time. For example, 1,000,000 bytes in a 20 s window with 4
        // active seconds give 400,000 bps and 2,000,000 bps.
        val avgDownlinkBps = if (durationSeconds > 0.0) (proxyDownlink * 8.0 / durationSeconds).toLong() else 0L
        val avgDownlinkBpsActive = if (activeSecondsCapped > 0.0) (proxyDownlink * 8.0 / activeSecondsCapped).toLong() else 0L
        val rawPeakDownlinkBps = intervals.maxOfOrNull { it.downBps } ?: 0L
        // Uses the smoothed 2–3 s peak when one exists and falls back to the highest
        // single-interval rate.
        val peakDownlinkBps = rollingPeakDownBps(intervals, rawPeakDownlinkBps)
        val peakAboveDisplay = peakDownlinkBps > PEAK_DISPLAY_LIMIT_BPS
        if (peakAboveDisplay) {
            measurementNotes.put("peak_exceeds_display_range")
        }
        return JSONObject()
            .put("window", JSONObject()
                .put("start_utc", start?.toString() ?: JSONObject.NULL)
                .put("end_utc", end?.toString() ?: JSONObject.NULL)
                .put("unable_to_correlate", start == null || end == null))
            .put("measurement_sources", measurementSources())
            .put("xray_sample_count", samples.size)
            .put("first_xray_sample_at_utc", samples.mapNotNull { parseInstant(it.optString("timestamp_utc")) }.minOrNull()?.toString() ?: JSONObject.NULL)
            .put("last_xray_sample_at_utc", samples.mapNotNull { parseInstant(it.optString("timestamp_utc")) }.maxOrNull()?.toString() ?: JSONObject.NULL)
            .put("xray_collection_coverage_seconds", coverageSeconds)
            .put("xray_collection_coverage_percent", coveragePercent)
            .put("service_data_status", measurementStatus)
            .put("timeline_downlink_bytes", timelineDownlinkBytes)
            .put("timeline_uplink_bytes", timelineUplinkBytes)
            .put("timeline_measurement_reliable", false)
            .put("proxy_downlink_bytes", proxyDownlink)
            .put("proxy_uplink_bytes", proxyUplink)
            .put("direct_downlink_bytes", directDownlink)
            .put("direct_uplink_bytes", directUplink)
            .put("total_downlink_bytes", proxyDownlink + directDownlink)
            .put("total_uplink_bytes", proxyUplink + directUplink)
            .put("window_avg_downlink_bps", avgDownlinkBps)
            .put("avg_downlink_bps", avgDownlinkBpsActive)
            .put("active_avg_downlink_bps", avgDownlinkBpsActive)
            .put("peak_downlink_bps", peakDownlinkBps)
            .put("raw_peak_downlink_bps", rawPeakDownlinkBps)
            .put("peak_display_text", if (peakAboveDisplay) ">500 Mbps" else JSONObject.NULL)
            .put("active_seconds", activeSecondsCapped)
            .put("idle_seconds", (durationSeconds - activeSecondsCapped).coerceAtLeast(0.0))
            .put("first_activity_at_utc", intervals.firstOrNull { it.active }?.timestamp?.toString() ?: JSONObject.NULL)
            .put("last_activity_at_utc", intervals.lastOrNull { it.active }?.timestamp?.toString() ?: JSONObject.NULL)
            .put("stalls_count", stallPeriods.length())
            .put("stall_periods", stallPeriods)
            .put("top_outbounds", routeDistribution)
            .put("route_distribution", routeDistribution)
            .put("primary_outbound", routeDistribution.optJSONObject(0) ?: JSONObject.NULL)
            .put("secondary_outbounds", JSONArray(topOutbounds))
            .put("route_diversity", JSONObject()
                .put("routes_used_count", routeDistribution.length())
                .put("expected_for_auto", routeDistribution.length() > 1)
                .put("penalty_applied", false))
            .put("direct_share", directShare)
            .put("direct_share_percent_text", directShareText(directDownlink + directUplink > 0, directShare))
            .put("traffic_detected", measurementStatus != "missing_xray_samples" && (
                proxyDownlink >= 64L * 1024L || proxyUplink >= 32L * 1024L || proxyDownlink + proxyUplink >= 32L * 1024L
            ))
            .put("measurement_notes", measurementNotes)
            .put("confidence_evidence", JSONArray())
            .put("confidence_penalties", JSONArray())
    }

    /**
     * One Xray sample, seen as the span since the previous sample. Its byte fields are that
     * sample's counters; durationSeconds is null when the poll gap was outside the valid range,
     * and every speed and activity figure then returns 0.
     */
    private data class XrayInterval(
        val timestamp: Instant,
        val durationSeconds: Double?,
        val validForSpeed: Boolean,
        val proxyDown: Long,
        val proxyUp: Long,
        val directDown: Long,
        val directUp: Long,
        val routeBytes: Map<String, LongArray>,
    ) {
        /**
         * For an invalid interval the start equals the timestamp, so gaps measured around it in
         * stall detection include the full poll gap.
         */
        val intervalStart: Instant get() = durationSeconds?.let { timestamp.minusMillis((it * 1000.0).toLong()) } ?: timestamp
        val intervalEnd: Instant get() = timestamp
        val proxyBytes: Long get() = proxyDown + proxyUp
        val directBytes: Long get() = directDown + directUp
        val active: Boolean get() = proxyBytes >= ACTIVE_THRESHOLD_BYTES || proxyDown >= ACTIVE_DOWNLINK_THRESHOLD_BYTES
        /**
         * For example, 250,000 downlink bytes over 1.0 s give 2,000,000 bps.
         */
        val downBps: Long get() = if (validForSpeed && durationSeconds != null && durationSeconds > 0.0) (proxyDown * 8.0 / durationSeconds).toLong() else 0L
        val upBps: Long get() = if (validForSpeed && durationSeconds != null && durationSeconds > 0.0) (proxyUp * 8.0 / durationSeconds).toLong() else 0L
        /**
         * Counts only intervals that are active and have a valid duration, each at most 2 s.
         */
        val activityDurationSeconds: Double get() = if (!active || !validForSpeed || durationSeconds == null) 0.0 else min(durationSeconds, ACTIVE_INTERVAL_CAP_SECONDS)
    }

    /**
     * Sorts the window's samples by time and turns each into an interval, adding notes for poll
     * gaps outside the valid range. A note is added once per bad gap, so the notes array can hold
     * repeats.
     */
    private fun xrayIntervals(samples: List<JSONObject>, collectionIntervalSeconds: Double, notes: JSONArray): List<XrayInterval> {
        val ordered = samples.mapNotNull { sample ->
            val at = parseInstant(sample.optString("timestamp_utc")) ?: return@mapNotNull null
            at to sample
        }.sortedBy { it.first }
        return ordered.mapIndexed { index, (at, sample) ->
            val duration = if (index == 0) collectionIntervalSeconds else Duration.between(ordered[index - 1].first, at).toMillis().toDouble() / 1000.0
            // Examples: 0.4 s is excluded from speed; 12 s is excluded and also marked
            // collector_gap.
            val valid = duration in MIN_VALID_XRAY_INTERVAL_SECONDS..MAX_VALID_XRAY_INTERVAL_SECONDS
            if (!valid) {
                notes.put("invalid_poll_interval_excluded_from_speed")
                if (duration > MAX_VALID_XRAY_INTERVAL_SECONDS) notes.put("collector_gap")
            }
            val outbounds = sample.optJSONObject("outbounds") ?: JSONObject()
            val routeBytes = linkedMapOf<String, LongArray>()
            outbounds.keys().forEach { tag ->
                val counters = outbounds.optJSONObject(tag) ?: return@forEach
                routeBytes[tag] = longArrayOf(counters.optLong("downlink_bytes"), counters.optLong("uplink_bytes"))
            }
            val proxyDown = routeBytes.filterKeys { !it.isDirectTag() }.values.sumOf { it[0] }
            val proxyUp = routeBytes.filterKeys { !it.isDirectTag() }.values.sumOf { it[1] }
            // Direct bytes prefer the sample's precomputed direct_total and fall back to summing
            // direct tags when that object is absent.
            val directDown = sample.optJSONObject("direct_total")?.optLong("downlink_bytes") ?: routeBytes.filterKeys { it.isDirectTag() }.values.sumOf { it[0] }
            val directUp = sample.optJSONObject("direct_total")?.optLong("uplink_bytes") ?: routeBytes.filterKeys { it.isDirectTag() }.values.sumOf { it[1] }
            XrayInterval(at, if (valid) duration else null, valid, proxyDown, proxyUp, directDown, directUp, routeBytes)
        }
    }

    /**
     * Median of the valid gaps between all sample times. [1.0, 1.2, 0.9, 30.0] keeps [0.9, 1.0,
     * 1.2] and returns 1.0; an even count averages the two middle values; no valid gap returns
     * 1.0.
     */
    private fun medianPollingInterval(samples: List<JSONObject>): Double {
        val times = samples.mapNotNull { parseInstant(it.optString("timestamp_utc")) }.sorted()
        val deltas = times.indices.drop(1).map { Duration.between(times[it - 1], times[it]).toMillis().toDouble() / 1000.0 }
            .filter { it in MIN_VALID_XRAY_INTERVAL_SECONDS..MAX_VALID_XRAY_INTERVAL_SECONDS }
            .sorted()
        if (deltas.isEmpty()) return 1.0
        val middle = deltas.size / 2
        return if (deltas.size % 2 == 0) (deltas[middle - 1] + deltas[middle]) / 2.0 else deltas[middle]
    }

    // Highest proxy downlink rate over any run of valid intervals spanning 2 to 3 seconds; falls back to the raw peak.
    private fun rollingPeakDownBps(intervals: List<XrayInterval>, rawPeak: Long): Long {
        // validForSpeed implies a non-null duration, so the null filter is only a guard for the
        // smart cast below.
        val usable = intervals.filter { it.validForSpeed && it.durationSeconds != null }
        var peak = 0L
        // From each starting interval the run is extended until it passes 3 s. With 1 s polls of
        // 1,000,000, 1,500,000 and 500,000 bytes, the first two give 10,000,000 bps over 2 s and
        // all three give 8,000,000 bps over 3 s, so the peak is 10 Mbps.
        usable.indices.forEach { startIndex ->
            var duration = 0.0
            var bytes = 0L
            for (index in startIndex until usable.size) {
                duration += usable[index].durationSeconds ?: 0.0
                bytes += usable[index].proxyDown
                if (duration > ROLLING_PEAK_MAX_SECONDS) break
                if (duration >= ROLLING_PEAK_MIN_SECONDS) {
                    peak = max(peak, (bytes * 8.0 / duration).toLong())
                }
            }
        }
        // When no run reaches 2 s, for example a single valid 1 s interval, the raw
        // single-interval peak is returned.
        return if (peak > 0L) peak else rawPeak
    }

    /**
     * A stall is a gap between the end of one active interval and the start of the next that
     * reaches the service threshold. Active intervals at 10:00:05 and 10:00:20, the later one
     * lasting 1 s, give 10:00:05 to 10:00:19, a 14 s stall for every target. Idle time before the
     * first or after the last activity is never counted.
     */
    private fun xrayStallPeriods(intervals: List<XrayInterval>, stallThresholdSeconds: Int): JSONArray {
        val activeIntervals = intervals.filter { it.active }
        val result = JSONArray()
        for (index in 1 until activeIntervals.size) {
            val start = activeIntervals[index - 1].intervalEnd
            val end = activeIntervals[index].intervalStart
            val seconds = Duration.between(start, end).toMillis().toDouble() / 1000.0
            if (seconds >= stallThresholdSeconds) {
                result.put(JSONObject()
                    .put("start_utc", start.toString())
                    .put("end_utc", end.toString())
                    .put("duration_seconds", seconds))
            }
        }
        return result
    }

    // Counter series that never decrease and more than double look like running totals rather than per-poll deltas.
    private fun possibleCumulativeXrayStats(samples: List<JSONObject>): Boolean {
        // Keyed by tag plus direction, so uplink and downlink of each outbound are judged as
        // separate series.
        val seriesByOutbound = mutableMapOf<String, MutableList<Long>>()
        samples.forEach { sample ->
            val outbounds = sample.optJSONObject("outbounds") ?: return@forEach
            outbounds.keys().forEach { tag ->
                val counters = outbounds.optJSONObject(tag) ?: return@forEach
                seriesByOutbound.getOrPut("$tag/down") { mutableListOf() }.add(counters.optLong("downlink_bytes"))
                seriesByOutbound.getOrPut("$tag/up") { mutableListOf() }.add(counters.optLong("uplink_bytes"))
            }
        }
        // A series needs at least six values. A first value of 0 makes any positive last value
        // pass the doubling test.
        return seriesByOutbound.values.any { values ->
            values.size >= 6 && values.zipWithNext().all { it.second >= it.first } && values.last() > values.first() * 2L
        }
    }

    /**
     * Compares whole-test proxy downlink with the sum over the service windows. A total of
     * 1,000,000 bytes with 940,000 assigned gives 60,000 unassigned and 6%, which diagnosis
     * reports as a warning. The unassigned value is negative when the windows sum to more; the
     * percentage uses its absolute value over a total of at least 1.
     */
    private fun trafficReconciliation(xrayTrafficSummary: JSONObject, serviceTraffic: JSONObject): JSONObject {
        val fullProxyDownlink = xrayTrafficSummary.optLong("proxy_downlink_bytes")
        val serviceProxyDownlink = targets.sumOf { serviceTraffic.optJSONObject(it)?.optLong("proxy_downlink_bytes") ?: 0L }
        val unassigned = fullProxyDownlink - serviceProxyDownlink
        val differencePercent = abs(unassigned).toDouble() / fullProxyDownlink.coerceAtLeast(1L) * 100.0
        return JSONObject()
            .put("total_proxy_downlink_bytes", fullProxyDownlink)
            .put("service_proxy_down_sum", serviceProxyDownlink)
            .put("unassigned_proxy_downlink_bytes", unassigned)
            .put("difference_percent", differencePercent)
    }

    /**
     * Difference between two consecutive TUN samples, whose counters are running totals. Negative
     * differences are clamped to 0, and reset records that a counter went down.
     */
    private data class TimelineDelta(
        val previousAt: Instant,
        val at: Instant,
        val downDelta: Long,
        val upDelta: Long,
        val durationSeconds: Int,
        val durationMillis: Long,
        val reset: Boolean,
    ) {
        val totalBytes: Long get() = downDelta + upDelta
        /**
         * Uses milliseconds for precision: 125,000 bytes over 500 ms give 2,000,000 bps.
         */
        val downBps: Long get() = if (durationMillis > 0) downDelta * 8_000 / durationMillis else 0L
        val upBps: Long get() = if (durationMillis > 0) upDelta * 8_000 / durationMillis else 0L
        val active: Boolean get() = totalBytes >= ACTIVE_THRESHOLD_BYTES
    }

    /**
     * Needs at least two samples with parsable timestamps. The earlier sample of a kept pair may
     * lie before start, so the first delta can cover time before the window opens.
     */
    private fun timelineDeltas(samples: List<JSONObject>, start: Instant?, end: Instant?): List<TimelineDelta> {
        val ordered = samples.mapNotNull { sample ->
            val at = parseInstant(sample.optString("timestamp_utc")) ?: return@mapNotNull null
            at to sample
        }.sortedBy { it.first }
        if (ordered.size < 2) return emptyList()
        return ordered.indices.drop(1).mapNotNull { index ->
            val previous = ordered[index - 1]
            val current = ordered[index]
            if (start != null && !current.first.isAfter(start)) return@mapNotNull null
            if (end != null && current.first.isAfter(end)) return@mapNotNull null
            val downDelta = current.second.optLong("downlink_bytes_total") - previous.second.optLong("downlink_bytes_total")
            val upDelta = current.second.optLong("uplink_bytes_total") - previous.second.optLong("uplink_bytes_total")
            TimelineDelta(
                previousAt = previous.first,
                at = current.first,
                downDelta = downDelta.coerceAtLeast(0),
                upDelta = upDelta.coerceAtLeast(0),
                durationSeconds = Duration.between(previous.first, current.first).seconds.toInt().coerceAtLeast(1),
                durationMillis = Duration.between(previous.first, current.first).toMillis().coerceAtLeast(1L),
                reset = downDelta < 0 || upDelta < 0,
            )
        }
    }

    /**
     * Finds idle runs in the TUN deltas, but only after the first active delta, so a quiet start
     * is never a stall. Idle time adds up the whole-second durations of consecutive idle deltas. A
     * run is closed by the next active delta, or by the last delta, and is kept only if it reaches
     * the threshold.
     */
    private fun stallPeriods(deltas: List<TimelineDelta>, thresholdSeconds: Int): JSONArray {
        val result = JSONArray()
        var idleStart: Instant? = null
        var idleSeconds = 0
        var observedActivity = false

        fun closeIdle(end: Instant) {
            val start = idleStart ?: return
            if (idleSeconds >= thresholdSeconds) {
                result.put(JSONObject()
                    .put("start_utc", start.toString())
                    .put("end_utc", end.toString())
                    .put("duration_seconds", idleSeconds))
            }
            idleStart = null
            idleSeconds = 0
        }

        // Example with threshold 8: one active delta followed by three idle 3 s deltas sums to 9 s
        // and yields one period, even though no activity follows it.
        deltas.forEach { delta ->
            if (delta.active) {
                if (observedActivity) {
                    closeIdle(delta.at)
                }
                observedActivity = true
            } else if (observedActivity) {
                if (idleStart == null) {
                    idleStart = delta.previousAt
                }
                idleSeconds += delta.durationSeconds
            }
        }
        if (observedActivity && idleStart != null && deltas.isNotEmpty()) {
            closeIdle(deltas.last().at)
        }
        return result
    }

    /**
     * Scores 0..1 how sure the service verdict is. Untested services and services without
     * measurement score 0. Otherwise evidence adds up to at most 1.0, penalties subtract, and
     * strong evidence with good coverage enforces a floor of 0.90 or 0.95.
     */
    private fun confidenceFor(target: String, feedback: String, launchResult: String, traffic: JSONObject): JSONObject {
        val evidence = JSONArray()
        val penalties = JSONArray()
        if (feedback == "not_tested") {
            return JSONObject()
                .put("value", 0.0)
                .put("evidence", evidence)
                .put("penalties", penalties)
                .put("breakdown", JSONObject()
                    .put("base_score", 0.0)
                    .put("positive_evidence", evidence)
                    .put("penalties", penalties)
                    .put("floor_applied", JSONObject.NULL)
                    .put("final_score", 0.0))
        }
        val status = traffic.optString("service_data_status", "complete")
        if (status == "collector_not_ready" || status == "missing_xray_samples" || status == "unable_to_correlate") {
            penalties.put("measurement_unavailable")
            return JSONObject()
                .put("value", 0.0)
                .put("evidence", evidence)
                .put("penalties", penalties)
                .put("breakdown", JSONObject()
                    .put("base_score", 0.0)
                    .put("positive_evidence", evidence)
                    .put("penalties", penalties)
                    .put("floor_applied", JSONObject.NULL)
                    .put("final_score", 0.0))
        }
        var confidence = 0.0
        if (launchResult == "opened") { confidence += 0.20; evidence.put("app_launch_opened") }
        if (feedback == "yes") { confidence += 0.30; evidence.put("user_feedback_yes") }
        val proxyUplink = traffic.optLong("proxy_uplink_bytes")
        val proxyDownlink = traffic.optLong("proxy_downlink_bytes")
        // Per-service downlink bar, for example 20,480 bytes for Telegram; it only adds evidence
        // and is not the 16 KiB bar used by the penalty and the floor.
        val threshold = thresholds[target] ?: 64L * 1024L
        if (proxyUplink >= 1024) { confidence += 0.20; evidence.put("meaningful_proxy_uplink") }
        if (proxyDownlink >= threshold) { confidence += 0.20; evidence.put("service_downlink_threshold_reached") }
        val coverage = traffic.optDouble("xray_collection_coverage_percent", 0.0)
        if (coverage >= 95.0) { confidence += 0.05; evidence.put("coverage_at_least_95_percent") }
        val directShare = traffic.optDouble("direct_share")
        if (directShare < 0.01) { confidence += 0.05; evidence.put("direct_share_below_1_percent") }
        if (coverage in 80.0..94.999) { confidence -= 0.05; penalties.put("coverage_80_to_94_percent") }
        if (coverage in 50.0..79.999) { confidence -= 0.15; penalties.put("coverage_50_to_79_percent") }
        if (coverage < 50.0) { confidence -= 0.30; penalties.put("coverage_below_50_percent") }
        if (feedback == "no") { confidence -= 0.10; penalties.put("user_feedback_no") }
        if (proxyUplink >= 1024 && proxyDownlink < 16_384) { confidence -= 0.10; penalties.put("uplink_without_meaningful_downlink") }
        // Read with a default of false, so traffic objects without this key get no penalty.
        if (traffic.optBoolean("explicit_fatal_route_failure_affecting_service", false)) {
            confidence -= 0.10
            penalties.put("explicit_fatal_route_failure_affecting_service")
        }
        if (directShare >= 0.05 && directShare < 0.25) { confidence -= 0.05; penalties.put("direct_share_5_to_25_percent") }
        if (directShare >= 0.25) { confidence -= 0.15; penalties.put("direct_share_above_25_percent") }
        // Strong evidence requires an opened launch, a "yes", at least 1 KiB uplink, at least 16
        // KiB downlink, under 1% direct share and no fatal route failure.
        val hasServiceEvidence = launchResult == "opened" && feedback == "yes" &&
            proxyUplink >= 1024 && proxyDownlink >= 16_384 && directShare < 0.01 &&
            !traffic.optBoolean("explicit_fatal_route_failure_affecting_service", false)
        // YouTube opened, answered yes, 2 KiB uplink, 100 KiB downlink, 85% coverage and no direct
        // traffic: 0.2+0.3+0.2+0.05-0.05 gives 0.70. The 500 KiB bar is missed, but the evidence
        // is strong and coverage is at least 80, so the floor raises it to 0.90.
        val coverageFloor = when {
            !hasServiceEvidence -> null
            coverage >= 95.0 -> 0.95
            coverage >= 80.0 -> 0.90
            else -> null
        }
        if (coverageFloor != null && confidence < coverageFloor) confidence = coverageFloor
        val value = confidence.coerceIn(0.0, 1.0)
        val breakdown = JSONObject()
            .put("base_score", confidence.coerceIn(0.0, 1.0))
            .put("positive_evidence", evidence)
            .put("penalties", penalties)
            .put("floor_applied", coverageFloor ?: JSONObject.NULL)
            .put("final_score", value)
        return JSONObject().put("value", value).put("evidence", evidence).put("penalties", penalties).put("breakdown", breakdown)
    }

    /**
     * Quality score out of 100 for a window. Penalties subtract points, while positive entries
     * only record evidence and contribute 0. Coverage below 50% or missing samples short-circuit
     * to score 0 and status UNKNOWN, which also covers windows that could not be correlated,
     * because their coverage is 0.
     */
    private fun qualityFor(target: String, feedback: String, traffic: JSONObject): JSONObject {
        val positive = JSONArray()
        val negative = JSONArray()
        fun add(code: String, points: Int, value: Any?) {
            negative.put(JSONObject().put("code", code).put("contribution", -points).put("detail", value ?: JSONObject.NULL))
        }
        fun positivePoint(code: String, value: Any?) {
            positive.put(JSONObject().put("code", code).put("contribution", 0).put("detail", value ?: JSONObject.NULL))
        }
        val coverage = traffic.optDouble("xray_collection_coverage_percent", 0.0)
        if (coverage < 50.0 || traffic.optString("service_data_status") == "missing_xray_samples") {
            add("coverage_below_50_percent", 100, coverage)
            return JSONObject()
                .put("base_score", 100)
                .put("positive", positive)
                .put("negative", negative)
                .put("penalties", negative)
                .put("final_score", 0)
                .put("score", 0)
                .put("status", "UNKNOWN")
        }
        // YouTube at 90% coverage (-4), 2% direct (-2), two stalls (-3), a longest stall of 12 s
        // (-2) and 1.0 Mbps active (-4) ends at 85, which is GOOD.
        var score = 100
        fun penalty(code: String, points: Int, value: Any?) {
            score -= points
            negative.put(JSONObject().put("code", code).put("contribution", -points).put("detail", value ?: JSONObject.NULL))
        }
        when {
            coverage >= 95.0 -> positivePoint("coverage", coverage)
            coverage >= 80.0 -> penalty("coverage_80_to_94_percent", 4, coverage)
            coverage >= 50.0 -> penalty("coverage_50_to_79_percent", 15, coverage)
        }
        val directShare = traffic.optDouble("direct_share")
        when {
            directShare < 0.01 -> positivePoint("direct_share_below_1_percent", directShare)
            directShare < 0.05 -> penalty("direct_share_1_to_5_percent", 2, directShare)
            directShare < 0.25 -> penalty("direct_share_5_to_25_percent", 10, directShare)
            else -> penalty("direct_share_above_25_percent", 25, directShare)
        }
        val stalls = traffic.optInt("stalls_count")
        when (target) {
            "telegram" -> when {
                stalls == 1 -> penalty("telegram_single_stall", 1, stalls)
                stalls in 2..3 -> penalty("telegram_2_to_3_stalls", 4, stalls)
                stalls >= 4 -> penalty("telegram_4_plus_stalls", 8, stalls)
            }
            "instagram" -> when {
                stalls == 1 -> penalty("instagram_single_stall", 1, stalls)
                stalls in 2..3 -> penalty("instagram_2_to_3_stalls", 5, stalls)
                stalls >= 4 -> penalty("instagram_4_plus_stalls", 10, stalls)
            }
            "youtube" -> when {
                stalls == 1 -> penalty("youtube_single_stall", 1, stalls)
                stalls in 2..3 -> penalty("youtube_2_to_3_stalls", 3, stalls)
                stalls in 4..7 -> penalty("youtube_4_to_7_stalls", 6, stalls)
                stalls >= 8 -> penalty("youtube_8_plus_stalls", 10, stalls)
            }
        }
        // 0 when there are no stall periods, so no gap penalty applies.
        val longestStall = longestStall(traffic.optJSONArray("stall_periods") ?: JSONArray())
        when {
            longestStall > 30.0 -> penalty("longest_gap_above_30s", 15, longestStall)
            longestStall > 15.0 -> penalty("longest_gap_15_to_30s", 5, longestStall)
            longestStall >= 8.0 -> penalty("longest_gap_8_to_15s", 2, longestStall)
        }
        // Read with a default of 0, so traffic objects without these counts get no penalty.
        if (traffic.optInt("reset_count") >= 3) penalty("route_reset_count_above_3", 10, traffic.optInt("reset_count"))
        if (traffic.optInt("timeout_count") >= 3) penalty("route_timeout_count_above_3", 10, traffic.optInt("timeout_count"))
        if (feedback == "no") penalty("user_feedback_no", 30, feedback)
        // Decimal megabits from the active average; Telegram always records throughput as a
        // positive entry with no penalty.
        val activeMbps = traffic.optLong("active_avg_downlink_bps") / 1_000_000.0
        when (target) {
            "instagram" -> when {
                activeMbps >= 1.0 -> positivePoint("throughput", activeMbps)
                activeMbps >= 0.5 -> penalty("instagram_throughput_0_5_to_1_mbps", 4, activeMbps)
                activeMbps >= 0.128 -> penalty("instagram_throughput_0_128_to_0_5_mbps", 12, activeMbps)
                else -> penalty("instagram_throughput_below_0_128_mbps", 25, activeMbps)
            }
            "youtube" -> when {
                activeMbps >= 1.5 -> positivePoint("throughput", activeMbps)
                activeMbps >= 0.75 -> penalty("youtube_throughput_0_75_to_1_5_mbps", 4, activeMbps)
                activeMbps >= 0.25 -> penalty("youtube_throughput_0_25_to_0_75_mbps", 12, activeMbps)
                else -> penalty("youtube_throughput_below_0_25_mbps", 25, activeMbps)
            }
            else -> positivePoint("throughput", activeMbps)
        }
        if (feedback == "yes" && traffic.optBoolean("traffic_detected")) positivePoint("successful_completion", feedback)
        // Clamped to 0..100 before choosing the status bands 90, 75 and 50.
        val normalizedScore = score.coerceIn(0, 100)
        val qualityStatus = when {
            normalizedScore >= 90 -> "EXCELLENT"
            normalizedScore >= 75 -> "GOOD"
            normalizedScore >= 50 -> "FAIR"
            else -> "POOR"
        }
        return JSONObject()
            .put("base_score", 100)
            .put("positive", positive)
            .put("negative", negative)
            .put("penalties", negative)
            .put("final_score", normalizedScore)
            .put("score", normalizedScore)
            .put("status", qualityStatus)
    }

    /**
     * Cuts each route entry down to tag, share and downlink bytes.
     */
    private fun routeSummary(routeDistribution: JSONArray): JSONArray =
        JSONArray(jsonObjects(routeDistribution).map {
            JSONObject()
                .put("tag", it.optString("tag"))
                .put("share", it.optDouble("share"))
                .put("downlink_bytes", it.optLong("downlink_bytes"))
        })

    private fun longestStall(stallPeriods: JSONArray): Double =
        jsonObjects(stallPeriods).maxOfOrNull { it.optDouble("duration_seconds") } ?: 0.0

    private fun routeDistributionCountAbove(routeDistribution: JSONArray, share: Double): Int =
        jsonObjects(routeDistribution).count { it.optDouble("share") >= share }

    /**
     * Adds up each tag's counters over all samples; index 0 is downlink and index 1 uplink, and
     * tags keep the order in which they first appear.
     */
    private fun aggregateOutbounds(samples: List<JSONObject>): Map<String, LongArray> {
        val result = linkedMapOf<String, LongArray>()
        samples.forEach { sample ->
            val outbounds = sample.optJSONObject("outbounds") ?: JSONObject()
            outbounds.keys().forEach { tag ->
                val counters = outbounds.optJSONObject(tag) ?: return@forEach
                val current = result.getOrPut(tag) { LongArray(2) }
                current[0] += counters.optLong("downlink_bytes")
                current[1] += counters.optLong("uplink_bytes")
            }
        }
        return result
    }

    /**
     * Proxy tags only, sorted by downlink, with shares of total proxy downlink: 600 and 400 bytes
     * give 0.6 and 0.4. With no proxy downlink every share is 0, and ties keep first-seen order.
     */
    private fun routeDistribution(outbounds: Map<String, LongArray>): JSONArray {
        val proxy = outbounds.filterKeys { !it.isDirectTag() }
        val total = proxy.values.sumOf { it[0] }.coerceAtLeast(1L)
        return JSONArray(proxy.entries.sortedByDescending { it.value[0] }.map { (tag, bytes) ->
            JSONObject()
                .put("tag", tag)
                .put("downlink_bytes", bytes[0])
                .put("uplink_bytes", bytes[1])
                .put("share", bytes[0].toDouble() / total)
        })
    }

    /**
     * Counts uplink as well as downlink. A zero total yields 0.0 rather than dividing by zero.
     */
    private fun directShare(proxyDownlink: Long, proxyUplink: Long, directDownlink: Long, directUplink: Long): Double {
        val total = proxyDownlink + proxyUplink + directDownlink + directUplink
        return (directDownlink + directUplink).toDouble() / total.coerceAtLeast(1L)
    }

    /**
     * For example 0.0005 gives "<0.1%" and 0.123 gives "12.3%"; "0%" appears only when no direct
     * bytes were seen.
     */
    fun directShareText(directDetected: Boolean, share: Double): String {
        if (!directDetected) return "0%"
        if (share < 0.001) return "<0.1%"
        return String.format(Locale.US, "%.1f%%", share * 100.0)
    }

    /**
     * Tags keep the distribution's order, and blank tags are dropped.
     */
    private fun topOutboundTags(routeDistribution: JSONArray): JSONArray =
        JSONArray(jsonObjects(routeDistribution).map { it.optString("tag") }.filter { it.isNotBlank() })

    /**
     * Compares the TUN downlink total with Xray proxy plus direct downlink. 1,000,000 against
     * 700,000 differs by 0.3 of the larger value, which exceeds 0.25 and counts as a mismatch. No
     * TUN summary means no mismatch.
     */
    private fun sourceMismatch(timelineSummary: JSONObject?, xraySummary: JSONObject): Boolean {
        if (timelineSummary == null) return false
        val timelineTotal = timelineSummary.optLong("total_downlink_bytes")
        val xrayTotal = xraySummary.optLong("proxy_downlink_bytes") + xraySummary.optLong("direct_downlink_bytes")
        val larger = maxOf(timelineTotal, xrayTotal).coerceAtLeast(1L)
        return abs(timelineTotal - xrayTotal).toDouble() / larger > SOURCE_MISMATCH_RATIO
    }

    // Outbound tags containing any ignore token are counted as direct rather than proxied traffic.
    private fun String.isDirectTag(): Boolean {
        // Lowercasing makes the match case-insensitive, so a tag such as "My-Direct-2" also counts
        // as direct.
        val normalized = lowercase(Locale.ROOT)
        return proxyIgnoreTokens.any { it in normalized }
    }

    /**
     * The log time carries no zone, so it is read in the device's default zone. A parse failure
     * returns null.
     */
    private fun parseLogTimestampUtc(value: String): Instant? {
        return runCatching {
            LocalDateTime.parse(value, logTimestampFormatter)
                .atZone(ZoneId.systemDefault())
                .toInstant()
        }.getOrNull()
    }

    /**
     * Needs ISO-8601 text such as "2024-01-01T00:00:00Z"; the literal "null" written by org.json
     * for JSON null, blank text and unparsable text all return null.
     */
    fun parseInstant(value: String?): Instant? {
        if (value.isNullOrBlank() || value == JSONObject.NULL.toString()) return null
        return runCatching { Instant.parse(value) }.getOrNull()
    }

    /**
     * Zeroed shape of the TUN summary; the computed version gets direct_share_percent_text only in
     * finalizeReport.
     */
    private fun emptyTrafficSummary(): JSONObject =
        JSONObject()
            .put("duration_seconds", 0)
            .put("total_downlink_bytes", 0)
            .put("total_uplink_bytes", 0)
            .put("avg_downlink_bps", 0)
            .put("peak_downlink_bps", 0)
            .put("avg_uplink_bps", 0)
            .put("peak_uplink_bps", 0)
            .put("idle_periods_count", 0)
            .put("stall_periods_count", 0)
            .put("global_stall_periods_count", 0)
            .put("service_stall_periods_count", 0)
            .put("background_stall_periods_count", 0)
            .put("direct_share_percent_text", "0%")

    /**
     * Placeholder for an unstarted collector. Its completeness is 0.0, below the 90% mark in
     * applyCollectionFinding.
     */
    private fun emptyXrayStatsCollection(): JSONObject =
        JSONObject()
            .put("state_at_first_app_launch", "NOT_STARTED")
            .put("collector_started_at_utc", JSONObject.NULL)
            .put("collector_ready_at_utc", JSONObject.NULL)
            .put("first_sample_at_utc", JSONObject.NULL)
            .put("last_sample_at_utc", JSONObject.NULL)
            .put("total_samples", 0)
            .put("expected_samples", 0)
            .put("collection_completeness_percent", 0.0)
            .put("largest_gap_seconds", 0.0)
            .put("gap_count_over_3s", 0)
            .put("gap_count_over_10s", 0)
            .put("scope_owner", "none")
            .put("stopped_reason", "not_started")
            .put("errors", JSONArray())
            .put("events", JSONArray())

    private fun emptyXrayTrafficSummary(): JSONObject =
        JSONObject()
            .put("proxy_downlink_bytes", 0)
            .put("proxy_uplink_bytes", 0)
            .put("direct_downlink_bytes", 0)
            .put("direct_uplink_bytes", 0)
            .put("proxy_downlink_mb", 0.0)
            .put("direct_downlink_mb", 0.0)
            .put("direct_share", 0.0)
            .put("direct_share_percent_text", "0%")
            .put("top_outbounds", JSONArray())
            .put("route_distribution", JSONArray())
            .put("primary_outbound", JSONObject.NULL)
            .put("direct_detected", false)
            .put("proxy_detected", false)

    /**
     * Runs the real window computation with no window and no samples, so the placeholders match
     * the finished shape.
     */
    private fun emptyServiceTraffic(): JSONObject {
        val result = JSONObject()
        targets.forEach { target ->
            result.put(target, serviceTrafficForWindow(target, null, null, JSONArray(), emptyList()))
        }
        return result
    }

    /**
     * Same keys as a finished check, minus the quality and confidence breakdowns, with every
     * target untested and not working.
     */
    private fun emptyServiceChecks(): JSONObject {
        val result = JSONObject()
        targets.forEach { target ->
            result.put(target, JSONObject()
                .put("observed", false)
                .put("launch_result", "missing")
                .put("user_feedback", "not_tested")
                .put("traffic_detected", false)
                .put("likely_working", JSONObject.NULL)
                .put("confidence", 0.0)
                .put("confidence_evidence", JSONArray())
                .put("confidence_penalties", JSONArray())
                .put("proxy_downlink_mb", 0.0)
                .put("proxy_uplink_mb", 0.0)
                .put("direct_downlink_mb", 0.0)
                .put("primary_outbound", JSONObject.NULL)
                .put("top_outbounds", JSONArray())
                .put("route_distribution_summary", JSONArray())
                .put("direct_share_percent_text", "0%")
                .put("notes", JSONArray()))
        }
        return result
    }

    /**
     * All three targets start untested.
     */
    private fun defaultFeedback(): JSONObject = feedbackJson("not_tested", "not_tested", "not_tested")

    /**
     * Shown until diagnosis replaces it in finalizeReport.
     */
    private fun unknownDiagnosis(): JSONObject =
        JSONObject()
            .put("overall", "unknown")
            .put("stage", "unknown")
            .put("summary", "Live usage diagnostics has not finished yet.")
            .put("findings", JSONArray())

    /**
     * All service and speed figures come from Xray stats; the TUN timeline is only a cross-check.
     */
    private fun measurementSources(): JSONObject =
        JSONObject()
            .put("speed_and_activity", "xray_stats_timeline")
            .put("outbound_attribution", "xray_stats_timeline")
            .put("service_traffic", "xray_stats_timeline")

    /**
     * A missing completeness value counts as 100, so no finding is added. Only an "ok" verdict is
     * downgraded; fail and warning verdicts keep their summary.
     */
    private fun applyCollectionFinding(diagnosis: JSONObject, collection: JSONObject) {
        if (collection.optDouble("collection_completeness_percent", 100.0) >= 90.0) return
        // Creates and attaches a findings array when the diagnosis has none.
        val findings = diagnosis.optJSONArray("findings") ?: JSONArray().also { diagnosis.put("findings", it) }
        findings.put(JSONObject()
            .put("severity", "warning")
            .put("code", "XRAY_STATS_COLLECTION_INCOMPLETE")
            .put("message", "Xray stats collection completeness was below 90%; some app windows may be partial or unavailable."))
        if (diagnosis.optString("overall") == "ok") {
            diagnosis.put("overall", "warning")
            diagnosis.put("summary", "Live usage worked, but Xray stats collection was incomplete.")
        }
    }

    /**
     * Entries that are not JSON objects are skipped, so malformed entries never stop any
     * computation.
     */
    private fun jsonObjects(array: JSONArray): List<JSONObject> =
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    /**
     * Blank or missing entries are dropped.
     */
    private fun jsonStrings(array: JSONArray): List<String> =
        (0 until array.length()).mapNotNull { array.optString(it)?.takeIf { value -> value.isNotBlank() } }

    private fun bytePair(): JSONObject = JSONObject()
        .put("uplink_bytes", 0L)
        .put("downlink_bytes", 0L)

    /**
     * Binary megabytes: 1,572,864 bytes give 1.5.
     */
    private fun Long.toMb(): Double = this.toDouble() / 1_048_576.0

    /**
     * "YES" becomes "yes"; any unknown answer becomes not_tested.
     */
    private fun String.normalizeFeedback(): String =
        when (lowercase(Locale.ROOT)) {
            "yes", "no", "not_tested" -> lowercase(Locale.ROOT)
            else -> "not_tested"
        }
}
