/*
 * Runs the network research screen end to end under Robolectric. open() stores a profile through
 * the main screen's clipboard import. runUntil passes each service intent the screen starts to a
 * ServiceHost while checking the screen's texts. The tests then inspect the reports in
 * filesDir/diagnostics, RouteHealthCache, the account server's diagnostics session and the
 * service's static flags. delivered keeps every handed-over intent, so a test can check the last
 * one. The host and server are released after every test.
 */
package com.alrerio.vpn

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.alrerio.vpn.stubs.AccountServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NetworkResearchTest {
    private val host = ServiceHost()
    private val server = AccountServer(0)

    @After
    fun tearDown() {
        // @After runs whether the test passed or failed, so the host and server are released even
        // after a failed assertion.
        host.destroy()
        server.stop()
    }

    /**
     * With a profile, the clipboard is filled and a main screen imports it before the research
     * screen is built, so the research screen finds a stored entry. Passing null stores nothing.
     */
    private fun open(profile: String? = VLESS_LINK): NetworkResearchActivity {
        if (profile != null) {
            copyToClipboard(profile)
            Robolectric.buildActivity(MainActivity::class.java).setup().get().clickText("From the clipboard")
        }
        return Robolectric.buildActivity(NetworkResearchActivity::class.java).setup().get()
    }

    /**
     * Filled only by runUntil and never cleared within a test, so its last element is the last
     * intent handed to the host.
     */
    private val delivered = mutableListOf<Intent>()

    /** Hands the service whatever the screen starts, until the screen shows the text. */
    private fun NetworkResearchActivity.runUntil(text: String, timeoutMs: Long = 120_000) =
        waitFor(text, timeoutMs) {
            // nextStartedService removes the intent from Robolectric's list, so each started
            // service is handed to the host once. At most one intent is handed over per check.
            shadowOf(app).nextStartedService?.let { delivered += it; host.deliver(it) }
            texts().any { it.contains(text) }
        }

    /** Taps a test; the user accepts the disclosure the first time and grants the VPN permission. */
    private fun NetworkResearchActivity.startTest(label: String) {
        clickText(label)
        // The disclosure dialog is answered only when consent has not been given yet; the VPN
        // permission is granted on every call.
        if (!VpnDisclosureManager.hasConsent(this)) latestDialog().clickPositive()
        grantVpnPermission()
    }

    /**
     * Parses every file in the diagnostics folder as JSON; a missing folder gives an empty list
     * instead of null.
     */
    private fun reports() = File(app.filesDir, "diagnostics").listFiles().orEmpty().map { JSONObject(it.readText()) }

    @Test
    fun fullResearchSavesAReportWithADiagnosisAndTheServerSawTheSession() {
        val activity = open()
        // The first EditText takes the account server's URL, and the server is later asked for the
        // session named in the report.
        activity.views().filterIsInstance<EditText>().first().setText(server.url())
        activity.startTest("Full network research")
        activity.runUntil("Report saved")
        val report = reports().single()
        assertTrue(report.getJSONObject("diagnosis").has("summary"))
        assertTrue(report.getJSONObject("tunnel_level").has("validated"))
        assertEquals("running", report.getJSONObject("vpn").getString("status"))
        // The analysis sees the core and the TUN that ran, and the server probes.
        val stages = report.getJSONObject("stage_diagnostics").getJSONArray("stages").let { all -> (0 until all.length()).map(all::getJSONObject) }
            .associate { it.getString("stage") to it.getString("status") }
        assertNotEquals("FAIL", stages["CORE_START"])
        assertEquals("PASS", stages["TUN_START"])
        assertNotEquals("INCONCLUSIVE", stages["SERVER_REACHABILITY"])
        // Route health is keyed as id: followed by the id of the single stored entry.
        assertTrue(RouteHealthCache.load(app).containsKey("id:" + StoredEntriesSettingsStore.entries(app).single().id))
        val session = server.diagnosticsSession(report.getString("session_id"))
        val events = session.getJSONArray("events").toString()
        // The events are matched as raw JSON text, so only the presence of start, finish and
        // upload-report is checked, not their order or count.
        assertTrue(events.contains("\"start\"") && events.contains("\"finish\"") && events.contains("upload-report"))
        assertTrue(activity.texts().any { it.contains("Report uploaded") })
        assertTrue(!AlreRioVpnService.isSessionActive)
    }

    @Test
    fun routeCheckStoresHealthPerRoute() {
        val activity = open()
        activity.startTest("Check connections")
        // Only one profile is stored, so the cache must hold one distinct health value.
        activity.runUntil("Best connection: ")
        assertTrue(activity.texts().contains("Route check complete"))
        val health = RouteHealthCache.load(app).values.toSet()
        assertEquals(1, health.size)
        assertEquals("proxy", health.single().outboundTag)
        // Nothing listens on the server's port: the main screen marks the server blocked.
        assertEquals(RouteHealthStatus.BLOCKED, health.single().health)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val mark = main.views().filterIsInstance<TextView>().single { it.text == "Blocked" }
        // The Blocked mark must use the offline colour of the current palette.
        assertEquals(AppAppearance.palette(main).offline, mark.currentTextColor)
    }

    @Test
    fun aTestRestartsTheServerThatWasConnected() {
        // A JSON profile on a free port is connected first, and open() then adds Test Server,
        // which the test selects. After the check, the last delivered intent must start Local JSON
        // again in raw JSON mode.
        copyToClipboard(jsonProfile(freePort()))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.clickText("From the clipboard")
        main.pressPower()
        // deliverStarted hands the host the service the power button started, and the wait needs
        // the service running and no longer starting.
        host.deliverStarted()
        waitFor("the session") { AlreRioVpnService.isRunning && !AlreRioVpnService.isStarting }
        val activity = open()
        activity.clickText("Test Server")
        activity.startTest("Check connections")
        activity.runUntil("Best connection: ")
        val restored = delivered.last()
        assertEquals("Local JSON", restored.getStringExtra(AlreRioVpnService.EXTRA_PROFILE_NAME))
        assertTrue(restored.getBooleanExtra(AlreRioVpnService.EXTRA_RAW_JSON_MODE, false))
        assertTrue(AlreRioVpnService.isRunning)
    }

    @Test
    fun aDeclinedDisclosureOrRefusedPermissionStartsNoTest() {
        val activity = open()
        activity.declineDisclosureThenPermission { activity.clickText("Check connections") }
    }

    @Test
    fun routeHealthWithoutTagOrEndpointKeepsThemAbsent() {
        // Built without outboundTag or endpointKey, so both must come back as null after a round
        // trip through the cache.
        val result = RouteHealthResult("p", "Profile", health = RouteHealthStatus.WORKING, stage = "ok", summary = "fine")
        RouteHealthCache.upsert(app, result)
        // distinct() folds repeated values together, so single() checks that there is one result
        // whatever the number of keys.
        val stored = RouteHealthCache.load(app).values.distinct().single()
        assertEquals(null, stored.outboundTag)
        assertEquals(null, stored.endpointKey)
    }

    @Test
    fun liveUsageFinishesWithAStageDiagnosis() {
        val activity = open()
        activity.startTest("Live app usage")
        activity.runUntil("Open Telegram")
        assertTrue(activity.texts().contains("Open each app, use it, then come back and stop the test"))
        // The live test keeps its VPN: no other test starts until it is stopped.
        activity.clickText("Check connections")
        assertEquals("A test is already running", ShadowToast.getTextOfLatestToast())
        // A TLS server-name line is logged by hand during the run; the saved report's connection
        // events must not contain SERVER_NAME_MISMATCH.
        AlreRioLog.d("XRAY [Info] tls: using server name example.com for proxy")
        activity.clickText("Open Telegram")
        assertEquals("https://t.me", shadowOf(activity).nextStartedActivity.dataString)
        activity.clickText("Stop the test")
        // After choosing item 0 and confirming, the report must hold yes for telegram and
        // not_tested for youtube.
        shadowOf(latestDialog()).clickOnItem(0)
        latestDialog().clickPositive()
        activity.runUntil("Live usage report saved")
        val report = reports().single()
        assertEquals("yes", report.getJSONObject("user_feedback").getString("telegram"))
        assertEquals("not_tested", report.getJSONObject("user_feedback").getString("youtube"))
        assertTrue(report.getJSONObject("stage_diagnostics").has("overall_status"))
        val events = report.getJSONArray("connection_events")
        assertTrue((0 until events.length()).none { events.getJSONObject(it).optString("event") == "SERVER_NAME_MISMATCH" })
        assertTrue(!AlreRioVpnService.isSessionActive)
    }

    @Test
    fun noStoredProfileGivesItsMessage() {
        // With no stored profile the message must appear on the screen, and again as a toast when
        // a test is tapped.
        val activity = open(null)
        assertTrue(activity.texts().contains("Add a server on the main screen first"))
        activity.clickText("Full network research")
        assertEquals("Add a server on the main screen first", ShadowToast.getTextOfLatestToast())
    }
}
