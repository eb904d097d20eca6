/*
 * Tests subscription feeds against a local HTTP server that each test tunes through the status and
 * body fields. The tests drive the real activities by clicking visible text. They then poll the
 * stored entries and the latest toast with waitFor instead of asserting at once. The last two
 * tests check that an auto-connect at start and a routing change during a session both start the
 * VPN service with a config built from the imported server.
 */
package com.alrerio.vpn

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest {
    /**
     * Read when each request arrives, so changing status or body between fetches changes what the
     * next fetch returns.
     */
    private var status = 200
    private var body = ""
    /**
     * Port 0 lets the system pick a free port, read back into url. JUnit builds a new test object
     * per test, so each test gets its own server, which stop() shuts down.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/feed") { exchange ->
            val bytes = body.toByteArray()
            // 1048576 plus 2097152 bytes makes 3 MB used of 10485760 bytes (10 MB), the usage line
            // the first test waits for.
            exchange.responseHeaders.add("subscription-userinfo", "upload=1048576; download=2097152; total=10485760")
            // In this JDK server a length of 0 means chunked transfer, so an empty body is sent as
            // an empty chunked stream.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/feed"
    /**
     * A getter, so each use builds a new AlreRioSettingsStore over the app.
     */
    private val store get() = AlreRioSettingsStore(app)

    @After
    fun stop() = server.stop(0)

    /**
     * Keeps the shared VLESS link up to its fragment and sets name as the fragment, so the servers
     * in a feed differ only in display name.
     */
    private fun link(name: String) = VLESS_LINK.substringBefore('#') + "#$name"

    private fun subscriptionNames() =
        StoredEntriesSettingsStore.entries(app).filter { it.kind == "SUBSCRIPTION" }.map { it.displayName }

    private fun addSubscription(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        copyToClipboard(url)
        activity.clickText("From the clipboard")
        // The wait also ends once the latest toast is no longer the in-progress message. A refused
        // feed therefore ends it too, leaving the error test to check its own toast.
        waitFor("the subscription") { subscriptionNames().isNotEmpty() || ShadowToast.getTextOfLatestToast() != "Updating the subscription…" }
        return activity
    }

    @Test
    fun plainFeedIsAddedWithItsUsage() {
        body = link("One") + "\n" + link("Two") + "\n"
        val activity = addSubscription()
        assertEquals(listOf("One", "Two"), subscriptionNames())
        val summary = StoredEntriesSettingsStore.subscriptions(app).single()
        assertEquals(url, summary.source)
        // The expected title is the host of the feed URL.
        assertEquals("127.0.0.1", summary.title)
        waitFor("the usage") { activity.texts().contains("127.0.0.1 · 3.0 MB of 10.0 MB used") }
    }

    @Test
    fun refreshAllFromTheSubscriptionsScreenReplacesTheServers() {
        body = link("One") + "\n"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        copyToClipboard(url)
        main.get().clickText("From the clipboard")
        waitFor("the first fetch") { subscriptionNames() == listOf("One") }

        // The second body is Base64 of two links, so the refresh also covers encoded feeds.
        body = Base64.getEncoder().encodeToString((link("Three") + "\n" + link("Four")).toByteArray())
        val screen = Robolectric.buildActivity(SubscriptionsSettingsActivity::class.java).setup().get()
        screen.clickText("Update all")
        // Update all is expected to start an activity. That intent is handed to the still-live
        // MainActivity as a new intent, which is expected to carry out the refresh.
        main.newIntent(shadowOf(screen).nextStartedActivity)
        waitFor("the refreshed servers") { subscriptionNames() == listOf("Three", "Four") }
        waitFor("the summary") { ShadowToast.getTextOfLatestToast() == "Updated 1 of 1 subscriptions" }
        assertTrue(store.subscriptionLastAutoUpdateAt > 0)
    }

    @Test
    fun feedsAreRefreshedAtStartWhenTheIntervalHasPassed() {
        // Due with no subscriptions: nothing to update, nothing said.
        store.subscriptionAutoUpdateHours = 6
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Null means no toast at all has been shown, since there was nothing to update.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        body = link("One") + "\n"
        addSubscription().finish()
        body = link("Fresh") + "\n"
        store.subscriptionAutoUpdateHours = 6
        // Seven hours ago is past the six-hour interval, so the next MainActivity start is due to
        // refresh, and the new body replaces One with Fresh.
        store.subscriptionLastAutoUpdateAt = System.currentTimeMillis() - 7 * 3_600_000L
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("the automatic update") { subscriptionNames() == listOf("Fresh") }
    }

    @Test
    fun refusedFeedShowsTheMappedServerError() {
        status = 403
        // A 403 with this JSON error code is expected to map to the device-limit message and store
        // no subscription.
        body = """{"error":{"code":"DEVICE_LIMIT_REACHED"}}"""
        addSubscription()
        waitFor("the error") { ShadowToast.getTextOfLatestToast() == "The subscription's device limit is reached" }
        assertTrue(subscriptionNames().isEmpty())
    }

    @Test
    fun autoConnectStartsTheSelectedServerAtStart() {
        copyToClipboard(VLESS_LINK)
        // Imports one server and finishes that activity, so the next MainActivity is a fresh start
        // with autoConnect on.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().apply { clickText("From the clipboard") }.finish()
        store.autoConnect = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The dialog shown at start is accepted before the VPN permission request is answered with
        // RESULT_OK.
        latestDialog().clickPositive()
        main.grantVpnPermission()
        val start = shadowOf(app).nextStartedService
        assertTrue(start.getStringExtra(AlreRioVpnService.EXTRA_CONFIG_JSON)!!.contains("\"vless\""))
    }

    @Test
    fun routingChangeDuringASessionRestartsItWithTheNewConfig() {
        // Robolectric only records startService calls; ServiceHost delivers them to a real service
        // instance.
        val host = ServiceHost()
        copyToClipboard(VLESS_LINK)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().clickText("From the clipboard")
        // Consent is given ahead of the power tap, so the tap goes straight to the permission
        // request.
        VpnDisclosureManager.requestConsent(main.get(), {}, {})
        latestDialog().clickPositive()
        main.get().clickDescription(main.get().views().first { it is NeonPowerButton }.contentDescription.toString())
        main.get().grantVpnPermission()
        host.deliverStarted()
        waitFor("the session") { AlreRioVpnService.isRunning }

        // The routing change is made while MainActivity is paused. The restart with the new config
        // is expected when it resumes.
        main.pause()
        val routing = Robolectric.buildActivity(RoutingSettingsActivity::class.java).setup().get()
        routing.clickDescription("Bypass local network")
        routing.finish()
        main.resume()
        val restart = shadowOf(app).nextStartedService
        // Bypassing the local network is expected to add a geoip:private rule to the restarted
        // config.
        assertTrue(restart.getStringExtra(AlreRioVpnService.EXTRA_CONFIG_JSON)!!.contains("geoip:private"))
        host.destroy()
    }
}
