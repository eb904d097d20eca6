/*
 * Drives whole VPN sessions. MainActivity imports a server from the clipboard, the power button
 * asks for AlreRioVpnService, and ServiceHost hands each started intent to one service instance.
 * State is read from the activity's texts and the service's static flags and polled with waitFor.
 * Meanwhile advance moves the looper clock so timed work can run, such as traffic updates and
 * reconnect delays. TunDeviceShadow reports how many TUN devices were established and their last
 * MTU. The core cast to libv2ray.CoreController relays real SOCKS traffic over loopback for JSON
 * profiles. The one ServiceHost is destroyed after each test, so no session carries into the next.
 */
package com.alrerio.vpn

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import com.alrerio.vpn.stubs.TunDeviceShadow
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class VpnSessionTest {
    private val host = ServiceHost()

    @After
    fun tearDown() = host.destroy()

    private fun mainWith(text: String): MainActivity {
        copyToClipboard(text)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.clickText("From the clipboard")
        return activity
    }

    private fun connect(activity: MainActivity) {
        activity.pressPower()
        host.deliverStarted()
        // Waits until the service runs, is no longer starting, and the activity shows its traffic
        // line beginning with the down arrow.
        waitFor("the session to run") { AlreRioVpnService.isRunning && !AlreRioVpnService.isStarting && activity.texts().any { it.startsWith("↓") } }
    }

    @Test
    fun connectsInNormalModeAndShowsStatus() {
        val activity = mainWith(VLESS_LINK)
        activity.pressPower()
        val start = host.deliverStarted()
        // With a default of true, a missing extra fails the check as well as a true one.
        assertFalse(start.getBooleanExtra(AlreRioVpnService.EXTRA_RAW_JSON_MODE, true))
        // A config built from a VLESS link in normal mode is expected to contain a tun-in tag.
        assertTrue(start.getStringExtra(AlreRioVpnService.EXTRA_CONFIG_JSON)!!.contains("\"tun-in\""))
        waitFor("running status") { AlreRioVpnService.isRunning }
        // Moves the looper clock, so timed status work can post the traffic line.
        advance(2)
        waitFor("traffic line") { activity.texts().any { it.startsWith("↓ 0 B/s") } }
        assertTrue(activity.texts().contains("Connected"))
        // 1500 is the MTU expected when the network settings are untouched.
        assertEquals(1500, TunDeviceShadow.lastMtu)
    }

    @Test
    fun grpcLinkWithASlashBeforeItsQueryConnectsInMultiMode() {
        // The slash before the query must not stop the query from being parsed; mode=multi is
        // expected to become multiMode true.
        val activity = mainWith("vless://0f1d2c3b-4a59-4687-9a1b-2c3d4e5f6a7b@127.0.0.1:443/?type=grpc&serviceName=svc&mode=multi&security=none#gRPC")
        activity.pressPower()
        val config = JSONObject(host.deliverStarted().getStringExtra(AlreRioVpnService.EXTRA_CONFIG_JSON)!!)
        // The builder puts the proxy outbound first.
        val proxy = config.getJSONArray("outbounds").getJSONObject(0)
        assertEquals(true, proxy.getJSONObject("streamSettings").getJSONObject("grpcSettings").get("multiMode"))
    }

    @Test
    fun rawJsonModeStartsHevOnTheCoreSocksPortAndCountsTraffic() {
        // The profile's own SOCKS inbound listens here, and hev is expected to use the same port.
        val port = freePort()
        val activity = mainWith(jsonProfile(port))
        val size = 300_000
        val echo = ServerSocket(0)
        // One-shot echo server: accepts one connection, reads exactly size bytes, writes them
        // back, then closes.
        Thread { echo.accept().use { s -> s.getOutputStream().write(s.getInputStream().readNBytes(size)) } }.start()
        connect(activity)
        assertTrue(HevTun2Socks.TProxyIsRunning())
        // The test expects the fifth stats value to equal the profile's SOCKS port.
        assertEquals(port.toLong(), HevTun2Socks.TProxyGetStats()[4])
        Socket().use { socket ->
            socket.connect(InetSocketAddress("127.0.0.1", port))
            val out = socket.getOutputStream()
            val input = socket.getInputStream()
            // SOCKS5 greeting: version 5, one method, no authentication. The reply is two bytes.
            out.write(byteArrayOf(5, 1, 0)); input.readNBytes(2)
            out.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (echo.localPort shr 8).toByte(), echo.localPort.toByte()))
            input.readNBytes(10)
            // Sends size zero bytes through the relay; the echo must return the same count.
            out.write(ByteArray(size))
            assertEquals(size, input.readNBytes(size).size)
        }
        // 300,000 bytes each way, counted by the core, shown as totals.
        waitFor("counted traffic") {
            // Each poll moves the clock one second, so the traffic query repeats until the totals
            // show.
            advance(1)
            activity.texts().any { it.endsWith("total ↓ 0.3 MB ↑ 0.3 MB") }
        }
    }

    @Test
    fun declinedDisclosureAndRefusedPermissionGiveTheirMessages() {
        val activity = mainWith(VLESS_LINK)
        // The tap presses power by content description alone, without pressPower's automatic
        // acceptance.
        activity.declineDisclosureThenPermission { activity.clickDescription(activity.views().first { it is NeonPowerButton }.contentDescription.toString()) }
    }

    @Test
    fun disconnectsByTheButtonAndByTheNotification() {
        val activity = mainWith(VLESS_LINK)
        connect(activity)
        activity.pressPower()
        // Power on a running session sends ACTION_STOP instead of a new config.
        assertEquals(AlreRioVpnService.ACTION_STOP, host.deliverStarted().action)
        waitFor("disconnected status") { !AlreRioVpnService.isRunning && activity.texts().contains("Disconnected") }

        activity.pressPower()
        host.deliverStarted()
        waitFor("the second session") { AlreRioVpnService.isRunning }
        val notification = shadowOf(host.service).lastForegroundNotification
        // The notification's single action wraps a PendingIntent. savedIntent is the intent it
        // would send, and it is delivered here directly.
        val stop = shadowOf(notification.actions.single().actionIntent).savedIntent
        host.deliver(stop)
        waitFor("stopped by the notification") { !AlreRioVpnService.isSessionActive && activity.texts().contains("Disconnected") }
    }

    @Test
    fun blankConfigIsRefusedWithItsStatus() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A config of only whitespace must be refused before any session starts.
        host.deliver(Intent(app, AlreRioVpnService::class.java).putExtra(AlreRioVpnService.EXTRA_CONFIG_JSON, " "))
        assertTrue(activity.texts().contains("The VPN configuration is unavailable"))
        assertFalse(AlreRioVpnService.isSessionActive)
    }

    @Test
    fun networkSettingsChangeRebuildsTheTunWithTheNewMtu() {
        val activity = mainWith(VLESS_LINK)
        connect(activity)
        // The number of TUN devices built so far; a rebuild must raise it.
        val built = TunDeviceShadow.established
        val settings = Robolectric.buildActivity(ConnectionSettingsActivity::class.java).setup().get()
        settings.clickText("MTU")
        // The MTU setting opens a choice list, and item 1 is expected to open an input dialog for
        // a custom value.
        shadowOf(latestDialog()).clickOnItem(1)
        idle()
        latestDialog().apply { input().setText("1280"); clickPositive() }
        // Saving is expected to send ACTION_RELOAD_NETWORK_SETTINGS to the running service.
        assertEquals(AlreRioVpnService.ACTION_RELOAD_NETWORK_SETTINGS, host.deliverStarted().action)
        waitFor("the rebuilt tunnel") { TunDeviceShadow.established > built && AlreRioVpnService.isRunning && !AlreRioVpnService.isStarting }
        assertEquals(1280, TunDeviceShadow.lastMtu)
    }

    @Test
    fun movingFromWifiToMobileDataRebuildsAJsonSessionOnANewTun() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val connectivity = shadowOf(manager)
        val mobile = ShadowNetwork.newInstance(ConnectivityManager.TYPE_MOBILE)
        val wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)
        // Both networks get the internet and not-VPN capabilities, so they differ only in
        // transport.
        for ((network, transport) in listOf(mobile to NetworkCapabilities.TRANSPORT_CELLULAR, wifi to NetworkCapabilities.TRANSPORT_WIFI)) {
            connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(transport)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            })
        }
        // Robolectric's default mobile NetworkInfo, saved to become the active one after wifi
        // goes.
        val mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        val activity = mainWith(jsonProfile(freePort()))
        connect(activity)
        val built = TunDeviceShadow.established

        connectivity.removeNetwork(wifi)
        connectivity.setActiveNetworkInfo(mobileInfo)
        // Calls every registered network callback as Android would on a handover: wifi lost, then
        // mobile available.
        connectivity.networkCallbacks.forEach { it.onLost(wifi); it.onAvailable(mobile) }
        waitFor("the session rebuilt on mobile data") {
            // One looper second per poll lets any delayed rebuild run.
            advance(1)
            TunDeviceShadow.established > built && AlreRioVpnService.isRunning && !AlreRioVpnService.isStarting
        }
        assertTrue(activity.texts().contains("Connected"))
    }

    @Test
    fun reconnectsAfterTheCoreStopsAndGivesUpAfterTheLastDelay() {
        val port = freePort()
        val activity = mainWith(jsonProfile(port))
        connect(activity)
        // Reflection reaches the service's private core, so the test can stop it as if it had
        // ended on its own.
        val core = AlreRioVpnService::class.java.getDeclaredField("controller").apply { isAccessible = true }
        // The core stops on its own: the first reconnect brings it back.
        (core.get(host.service) as libv2ray.CoreController).stopLoop()
        waitFor("reconnecting") { activity.texts().contains("Reconnecting…") }
        // The first retry is expected to be due within one second of looper time.
        advance(1)
        waitFor("the reconnected session") { AlreRioVpnService.isRunning && !AlreRioVpnService.isStarting }

        // With its port taken, every further start fails until the delays run out.
        (core.get(host.service) as libv2ray.CoreController).stopLoop()
        var blocker: ServerSocket? = null
        // Binds the core's port on loopback once the stopped core has released it. Holding it
        // makes each later start fail to bind.
        waitFor("the released port") { blocker = runCatching { ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1")) }.getOrNull(); blocker != null }
        blocker!!.use {
            // Up to 30 seconds of wall time at one looper second per poll, so all the retry delays
            // can pass.
            waitFor("giving up", 30_000) {
                advance(1)
                activity.texts().contains("Could not reconnect; the VPN is off")
            }
        }
        // Once it gives up, no session stays active.
        assertFalse(AlreRioVpnService.isSessionActive)
    }
}
