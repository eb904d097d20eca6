package com.alrerio.vpn

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

const val VLESS_LINK = "vless://0f1d2c3b-4a59-4687-9a1b-2c3d4e5f6a7b@127.0.0.1:443?type=tcp&security=none#Test%20Server"

val app: Application get() = RuntimeEnvironment.getApplication()

fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** A JSON profile whose own SOCKS inbound listens on port. */
fun jsonProfile(port: Int) = """
    {"remarks":"Local JSON",
     "inbounds":[{"tag":"socks","protocol":"socks","listen":"127.0.0.1","port":$port,"settings":{"udp":true}}],
     "outbounds":[{"tag":"proxy","protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":443,
        "users":[{"id":"0f1d2c3b-4a59-4687-9a1b-2c3d4e5f6a7b","encryption":"none"}]}]}},
        {"tag":"direct","protocol":"freedom"}]}
""".trimIndent()

fun copyToClipboard(text: String) =
    app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", text))

fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        idle()
        Thread.sleep(20)
    }
}

/** Hands the service the intents the app started, as Android would, to one running instance. */
class ServiceHost {
    private var controller: ServiceController<AlreRioVpnService>? = null
    private var startId = 0
    val service: AlreRioVpnService get() = controller!!.get()

    fun deliverStarted(): Intent {
        val intent = shadowOf(app).nextStartedService ?: error("no service was started")
        deliver(intent)
        return intent
    }

    fun deliver(intent: Intent) {
        val current = controller ?: Robolectric.buildService(AlreRioVpnService::class.java, intent).create().also { controller = it }
        current.withIntent(intent).startCommand(0, ++startId)
        idle()
    }

    fun destroy() {
        controller?.destroy()
        controller = null
        waitFor("the session to end") { !AlreRioVpnService.isSessionActive }
    }
}

/** The user grants the VPN permission when Android asks for it. */
fun android.app.Activity.grantVpnPermission() {
    shadowOf(this).nextStartedActivityForResult?.let {
        shadowOf(this).receiveResult(it.intent, android.app.Activity.RESULT_OK, null)
        idle()
    }
}

/** Presses the power button, accepts the disclosure the first time and grants the VPN permission. */
fun MainActivity.pressPower() {
    clickDescription(views().first { it is NeonPowerButton }.contentDescription.toString())
    if (!VpnDisclosureManager.hasConsent(this)) latestDialog().clickPositive()
    grantVpnPermission()
}

/** The user declines the disclosure at the first tap, accepts it and refuses the VPN permission at the second: each has its message and nothing starts. */
fun Activity.declineDisclosureThenPermission(tap: () -> Unit) {
    tap()
    latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
    idle()
    assertEquals("The VPN disclosure was not accepted", ShadowToast.getTextOfLatestToast())
    tap()
    latestDialog().clickPositive()
    val request = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
    idle()
    assertEquals("VPN permission was not granted", ShadowToast.getTextOfLatestToast())
    assertEquals(null, shadowOf(app).nextStartedService)
}
