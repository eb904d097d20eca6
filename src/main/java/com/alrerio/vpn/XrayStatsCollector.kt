/*
 * Collects a per-session timeline of Xray traffic-statistics poll results, plus a summary of how
 * complete and timely that collection was. startSession wipes all earlier data and enters
 * STARTING. recordSuccess and recordFailure append samples, but only while a session is open, and
 * the first successful sample moves the collector to READY. waitUntilReady blocks until a sample
 * younger than two poll intervals exists, and markServiceWindowStart records the collector's
 * condition at each app launch. finishSession returns a snapshot and sets STOPPED. All shared
 * state sits behind one lock, and most log lines are written after it is released.
 */
package com.alrerio.vpn

import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import kotlin.math.floor
import kotlin.math.max

object XrayStatsCollector {
    /**
     * Holds arrays rebuilt from JSON text, so later changes to the collector do not show in a
     * snapshot already returned.
     */
    data class Snapshot(
        val timeline: JSONArray,
        val collection: JSONObject,
    )

    private const val POLL_INTERVAL_MS = 1_000L
    /**
     * A sample counts as fresh only if it was taken within 2000 ms, that is, two poll intervals.
     */
    private const val FRESH_SAMPLE_MAX_AGE_MS = POLL_INTERVAL_MS * 2L
    private const val READY_TIMEOUT_MS = 10_000L

    /**
     * Guards every field below; each function whose name ends in Locked expects the caller to
     * already hold it.
     */
    private val lock = Any()
    /**
     * Samples holds successful and failed polls in arrival order. Errors holds poll failures and
     * readiness timeouts, and events holds lifecycle records.
     */
    private val samples = JSONArray()
    private val errors = JSONArray()
    private val events = JSONArray()

    /**
     * A gap over 10 s sets DEGRADED, and the only move back to READY is the session's first
     * successful sample. After such a gap, isReadyFresh stays false until the next startSession.
     */
    private var state = StatsCollectorState.NOT_STARTED
    private var sessionId: String? = null
    private var collectorStartedAtUtc: String? = null
    private var collectorReadyAtUtc: String? = null
    private var firstSampleAtUtc: String? = null
    private var lastSampleAtUtc: String? = null
    private var stoppedReason = "not_stopped"
    private var stateAtFirstAppLaunch: String? = null
    private var scopeOwner = "VpnService"
    /**
     * Values from elapsedRealtime, where 0 means not yet set; that is why the checks below test
     * for > 0.
     */
    private var collectorStartedElapsedMs = 0L
    private var firstSampleElapsedMs = 0L
    private var lastSampleElapsedMs = 0L
    private var largestGapSeconds = 0.0
    private var gapCountOver3s = 0
    private var gapCountOver10s = 0

    fun startSession(
        newSessionId: String,
        owner: String = "VpnService",
    ) {
        val message =
            synchronized(lock) {
                // Clearing first means a new session never inherits earlier samples, and the old
                // STOPPED state no longer blocks recording.
                clearLocked()
                sessionId = newSessionId
                scopeOwner = owner
                state = StatsCollectorState.STARTING
                collectorStartedAtUtc = Instant.now().toString()
                collectorStartedElapsedMs = SystemClock.elapsedRealtime()
                eventLocked(
                    "XRAY_STATS_COLLECTOR_START",
                    JSONObject()
                        .put("session_id", newSessionId)
                        .put("utc", collectorStartedAtUtc)
                        .put("monotonic_ms", collectorStartedElapsedMs)
                        .put("scope_owner", owner)
                        .put("job_active", true),
                )
                "XRAY_STATS_COLLECTOR_START session_id=$newSessionId utc=$collectorStartedAtUtc scope_owner=$owner job_active=true"
            }
        AlreRioLog.d(message)
    }

    fun recordSuccess(
        raw: String,
        owner: String = "VpnService",
    ) {
        var gapWarning: String? = null
        var readyLog: String? = null
        synchronized(lock) {
            // Samples that arrive before startSession or after finishSession are dropped silently.
            if (state == StatsCollectorState.NOT_STARTED ||
                state == StatsCollectorState.STOPPED ||
                sessionId == null
            ) {
                return
            }
            scopeOwner = owner
            // The monotonic clock drives gap and freshness maths; the wall-clock string is only
            // for display.
            val now = SystemClock.elapsedRealtime()
            val timestampUtc = Instant.now().toString()
            // Must run before lastSampleElapsedMs is updated below, otherwise every gap would
            // measure as zero.
            gapWarning = detectGapLocked(now, timestampUtc)
            val sample =
                LiveUsageDiagnostics.parseXrayStatsRaw(raw)
                    .put("timestamp_utc", timestampUtc)
                    .put("timestamp_text", timestampUtc)
                    .put("monotonic_ms", now)
                    .put("poll_status", "ok")
            samples.put(sample)
            lastSampleAtUtc = timestampUtc
            lastSampleElapsedMs = now
            // The first success sets READY whether the state was STARTING, DEGRADED or FAILED. For
            // example, a start at elapsed 5000 and a first sample at 6200 give startup_delay_ms
            // 1200.
            if (firstSampleAtUtc == null) {
                firstSampleAtUtc = timestampUtc
                firstSampleElapsedMs = now
                collectorReadyAtUtc = timestampUtc
                state = StatsCollectorState.READY
                val delay = (now - collectorStartedElapsedMs).coerceAtLeast(0L)
                eventLocked(
                    "XRAY_STATS_COLLECTOR_READY",
                    JSONObject()
                        .put("first_sample_utc", timestampUtc)
                        .put("startup_delay_ms", delay),
                )
                readyLog = "XRAY_STATS_COLLECTOR_READY first_sample_utc=$timestampUtc startup_delay_ms=$delay"
            }
        }
        // Logged outside the lock so that logging never holds up other threads waiting on the
        // collector.
        gapWarning?.let(AlreRioLog::w)
        readyLog?.let(AlreRioLog::d)
    }

    fun recordFailure(
        message: String,
        owner: String = "VpnService",
    ) {
        synchronized(lock) {
            if (state == StatsCollectorState.NOT_STARTED ||
                state == StatsCollectorState.STOPPED ||
                sessionId == null
            ) {
                return
            }
            scopeOwner = owner
            val timestampUtc = Instant.now().toString()
            errors.put(
                JSONObject()
                    .put("timestamp_utc", timestampUtc)
                    .put("code", "XRAY_STATS_POLL_FAILED")
                    .put("message", message),
            )
            // Failed polls also enter the timeline with zero totals, so they count toward
            // total_samples. They do not update lastSampleElapsedMs, so a gap is measured across
            // them to the next success.
            samples.put(
                JSONObject()
                    .put("timestamp_utc", timestampUtc)
                    .put("timestamp_text", timestampUtc)
                    .put("monotonic_ms", SystemClock.elapsedRealtime())
                    .put("poll_status", "failed")
                    .put("error", message)
                    .put("raw", "")
                    .put("outbounds", JSONObject())
                    .put("proxy_total", JSONObject().put("uplink_bytes", 0L).put("downlink_bytes", 0L))
                    .put("direct_total", JSONObject().put("uplink_bytes", 0L).put("downlink_bytes", 0L)),
            )
            // Only STARTING is downgraded; a failure while READY leaves the state as is, and
            // freshness still lapses after 2000 ms.
            if (state == StatsCollectorState.STARTING) {
                state = StatsCollectorState.DEGRADED
            }
        }
        AlreRioLog.w("XRAY_STATS_POLL_FAILED $message")
    }

    /**
     * Checks every 100 ms with Thread.sleep, blocking the calling thread. A timeout of zero or
     * less returns false without checking even once.
     */
    fun waitUntilReady(timeoutMs: Long = READY_TIMEOUT_MS): Boolean {
        val startedAt = SystemClock.elapsedRealtime()
        while (SystemClock.elapsedRealtime() - startedAt < timeoutMs) {
            if (isReadyFresh()) return true
            Thread.sleep(100)
        }
        // Only STARTING becomes FAILED, but the error entry is appended on every timeout, whatever
        // the state.
        synchronized(lock) {
            if (state == StatsCollectorState.STARTING) {
                state = StatsCollectorState.FAILED
            }
            errors.put(
                JSONObject()
                    .put("timestamp_utc", Instant.now().toString())
                    .put("code", "XRAY_STATS_NOT_READY_BEFORE_FIRST_APP")
                    .put("message", "Xray traffic statistics were not ready before the first app launch."),
            )
        }
        AlreRioLog.w("XRAY_STATS_NOT_READY_BEFORE_FIRST_APP")
        return false
    }

    /**
     * For example, a last sample at 10000 checked at 12100 is 2100 ms old, which exceeds 2000, so
     * the result is false even in READY.
     */
    fun isReadyFresh(): Boolean =
        synchronized(lock) {
            state == StatsCollectorState.READY &&
                lastSampleElapsedMs > 0L &&
                SystemClock.elapsedRealtime() - lastSampleElapsedMs <= FRESH_SAMPLE_MAX_AGE_MS
        }

    fun markServiceWindowStart(
        service: String,
        launchUtc: String,
    ) {
        val message =
            synchronized(lock) {
                // -1 stands for no successful sample yet in this session.
                val sampleAgeMs =
                    if (lastSampleElapsedMs > 0L) {
                        SystemClock.elapsedRealtime() - lastSampleElapsedMs
                    } else {
                        -1L
                    }
                // Only the first launch of a session is kept, and snapshotLocked reports it.
                if (stateAtFirstAppLaunch == null) {
                    stateAtFirstAppLaunch = state.name
                }
                eventLocked(
                    "SERVICE_WINDOW_START",
                    JSONObject()
                        .put("service", service)
                        .put("launch_utc", launchUtc)
                        .put("collector_state", state.name)
                        .put("last_sample_utc", lastSampleAtUtc ?: JSONObject.NULL)
                        .put("sample_age_ms", sampleAgeMs),
                )
                "SERVICE_WINDOW_START service=$service launch_utc=$launchUtc collector_state=${state.name} " +
                    "last_sample_utc=${lastSampleAtUtc ?: "-"} sample_age_ms=$sampleAgeMs"
            }
        AlreRioLog.d(message)
    }

    /**
     * The snapshot is taken after stoppedReason is set but before the STOP event and STOPPED
     * state, so it carries the reason only. The data stays until the next startSession, so a later
     * snapshot() also sees the STOP event.
     */
    fun finishSession(reason: String = "session_finished"): Snapshot {
        synchronized(lock) {
            stoppedReason = reason
            val snapshot = snapshotLocked()
            eventLocked(
                "XRAY_STATS_COLLECTOR_STOP",
                JSONObject()
                    .put("session_id", sessionId ?: JSONObject.NULL)
                    .put("total_samples", samples.length())
                    .put("first_sample_utc", firstSampleAtUtc ?: JSONObject.NULL)
                    .put("last_sample_utc", lastSampleAtUtc ?: JSONObject.NULL)
                    .put("largest_gap_seconds", largestGapSeconds),
            )
            state = StatsCollectorState.STOPPED
            AlreRioLog.d(
                "XRAY_STATS_COLLECTOR_STOP session_id=${sessionId ?: "-"} " +
                    "total_samples=${samples.length()} first_sample_utc=${firstSampleAtUtc ?: "-"} " +
                    "last_sample_utc=${lastSampleAtUtc ?: "-"} largest_gap_seconds=$largestGapSeconds",
            )
            return snapshot
        }
    }

    fun snapshot(): Snapshot =
        synchronized(lock) {
            snapshotLocked()
        }

    private fun detectGapLocked(
        now: Long,
        timestampUtc: String,
    ): String? {
        if (lastSampleElapsedMs <= 0L) return null
        // For example, a last sample at 1000 and now at 5500 gives 4.5 s, which counts over 3 s
        // but not over 10 s. Exactly 3.0 s is ignored.
        val gapSeconds = (now - lastSampleElapsedMs) / 1_000.0
        if (gapSeconds <= 3.0) return null
        largestGapSeconds = max(largestGapSeconds, gapSeconds)
        gapCountOver3s++
        if (gapSeconds > 10.0) {
            gapCountOver10s++
            state = StatsCollectorState.DEGRADED
        }
        val warning =
            JSONObject()
                .put("previous_timestamp_utc", lastSampleAtUtc ?: JSONObject.NULL)
                .put("current_timestamp_utc", timestampUtc)
                .put("gap_seconds", gapSeconds)
                .put("collector_state", state.name)
        eventLocked("XRAY_STATS_SAMPLE_GAP", warning)
        return "XRAY_STATS_SAMPLE_GAP " +
            "previous=${lastSampleAtUtc ?: "-"} current=$timestampUtc gap_seconds=$gapSeconds collector_state=${state.name}"
    }

    private fun snapshotLocked(): Snapshot {
        val now = Instant.now()
        // A missing or unparsable start time leaves elapsedSeconds at 0.
        val started = collectorStartedAtUtc?.let { runCatching { Instant.parse(it) }.getOrNull() }
        val elapsedSeconds = started?.let { Duration.between(it, now).seconds.coerceAtLeast(0L) } ?: 0L
        // One sample is expected per poll interval since the collector started.
        val expected = floor(elapsedSeconds / (POLL_INTERVAL_MS / 1_000.0)).toInt().coerceAtLeast(0)
        // For example, 95 samples over 100 s give 95 percent. With expected at 0 the divisor
        // becomes 1, so early in a session the figure can exceed 100.
        val completeness = samples.length().toDouble() / expected.coerceAtLeast(1) * 100.0
        val collection =
            JSONObject()
                .put("state_at_first_app_launch", stateAtFirstAppLaunch ?: state.name)
                .put("collector_started_at_utc", collectorStartedAtUtc ?: JSONObject.NULL)
                .put("collector_ready_at_utc", collectorReadyAtUtc ?: JSONObject.NULL)
                .put("first_sample_at_utc", firstSampleAtUtc ?: JSONObject.NULL)
                .put("last_sample_at_utc", lastSampleAtUtc ?: JSONObject.NULL)
                .put("total_samples", samples.length())
                .put("expected_samples", expected)
                .put("collection_completeness_percent", completeness)
                .put("largest_gap_seconds", largestGapSeconds)
                .put("gap_count_over_3s", gapCountOver3s)
                .put("gap_count_over_10s", gapCountOver10s)
                .put("scope_owner", scopeOwner)
                .put("stopped_reason", stoppedReason)
                .put("errors", JSONArray(errors.toString()))
                .put("events", JSONArray(events.toString()))
        return Snapshot(
            timeline = JSONArray(samples.toString()),
            collection = collection,
        )
    }

    private fun eventLocked(
        type: String,
        data: JSONObject,
    ) {
        // The data is copied before type and event_utc are added, so the caller's object is left
        // untouched; event_utc is the time of appending.
        events.put(
            JSONObject(data.toString())
                .put("type", type)
                .put("event_utc", Instant.now().toString()),
        )
    }

    /**
     * The arrays are vals shared by all sessions, so they are emptied in place by repeatedly
     * removing index 0 rather than replaced.
     */
    private fun clearLocked() {
        state = StatsCollectorState.NOT_STARTED
        sessionId = null
        collectorStartedAtUtc = null
        collectorReadyAtUtc = null
        firstSampleAtUtc = null
        lastSampleAtUtc = null
        stoppedReason = "not_stopped"
        stateAtFirstAppLaunch = null
        collectorStartedElapsedMs = 0L
        firstSampleElapsedMs = 0L
        lastSampleElapsedMs = 0L
        largestGapSeconds = 0.0
        gapCountOver3s = 0
        gapCountOver10s = 0
        scopeOwner = "VpnService"
        while (samples.length() > 0) {
            samples.remove(0)
        }
        while (errors.length() > 0) {
            errors.remove(0)
        }
        while (events.length() > 0) {
            events.remove(0)
        }
    }
}
