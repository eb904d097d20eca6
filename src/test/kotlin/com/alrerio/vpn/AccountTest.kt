/*
 * Drives the account, sign-in, device, support-ticket and subscription hand-over screens under
 * Robolectric against an AccountServer. The server's URL goes into the alrerio.account.url system
 * property before each test and is cleared after it. Each test builds activities with Robolectric
 * and fills EditTexts by their hint. It then clicks controls by their label and waits on a
 * condition. The condition is read from the screen's texts, the latest toast or dialog,
 * MobileAccountStore, or the server's own records. signIn always uses login mode and the seeded
 * user, so tests that need a session call it first and then wait for the overview.
 */
package com.alrerio.vpn

import android.app.Dialog
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.alrerio.vpn.stubs.AccountServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The address is read back through url() rather than built from the port number, so no test
     * here depends on which port the server listens on.
     */
    private val server = AccountServer(0)

    @Before
    fun pointAtTheStandIn() {
        // The property is set before any activity is built, so every screen created in the test
        // sees it. The user is seeded with password123, the password signIn uses by default.
        System.setProperty("alrerio.account.url", server.url())
        server.addUser("ann@example.com", "password123", "Ann")
    }

    @After
    fun stop() {
        // Stopping the server and clearing the property after every test keeps one test's server
        // and address from carrying over into the next.
        server.stop()
        System.clearProperty("alrerio.account.url")
    }

    /**
     * With the default null, the EXTRA_MODE extra is still put but holds no string. setup() takes
     * the activity through creation to the resumed state before get() returns it.
     */
    private fun account(mode: String? = null) =
        Robolectric.buildActivity(AccountActivity::class.java, Intent(app, AccountActivity::class.java).putExtra(AccountActivity.EXTRA_MODE, mode)).setup().get()

    /**
     * Each pair is hint to value. single() fails the test when no EditText, or more than one,
     * carries that hint, so a renamed or duplicated hint fails here rather than as a later wait
     * timeout.
     */
    private fun AccountActivity.fill(vararg values: Pair<String, String>) =
        values.forEach { (hint, value) -> views().filterIsInstance<EditText>().single { it.hint == hint }.setText(value) }

    /**
     * Always uses the seeded address, so the default password should lead to a session and any
     * other password to the server's error. It returns right after the click without waiting for
     * either.
     */
    private fun signIn(password: String = "password123"): AccountActivity {
        val activity = account("login")
        activity.fill("Email" to "ann@example.com", "Password" to password)
        activity.clickText("Sign in")
        return activity
    }

    /**
     * The button is looked up by its text inside the latest dialog's decor view and must be the
     * only match. idle() afterwards lets the click's follow-up work run before the caller goes on.
     */
    private fun clickDialogButton(label: String) {
        ShadowDialog.getLatestDialog().window!!.decorView.allViews().filterIsInstance<Button>().single { it.text == label }.performClick()
        idle()
    }

    @Test
    fun loadsTheLegalRevisionAndRegisters() {
        val activity = account("register")
        activity.fill("Nickname" to "Bob", "Email" to "bob@example.com", "Password" to "secret-pass")
        // Every check box is ticked, so whatever agreements the form shows are accepted without
        // the test knowing how many there are.
        activity.views().filterIsInstance<CheckBox>().forEach { it.isChecked = true }
        // The click sits inside the condition, so it is made again on each check until
        // MobileAccountStore reports a session; early clicks can come before the legal revision
        // has loaded.
        waitFor("the legal revision") { activity.clickText("Create account"); MobileAccountStore.signedIn(app) }
        waitFor("the overview") { activity.texts().contains("Bob") && activity.texts().contains("bob@example.com") }
    }

    @Test
    fun signsInAndAWrongPasswordShowsTheServerError() {
        signIn("wrong-password")
        // The expected toast carries the HTTP status and the server's message, and the failed
        // attempt must leave no session stored.
        waitFor("the error") { ShadowToast.getTextOfLatestToast() == "HTTP 401: Invalid email or password" }
        assertFalse(MobileAccountStore.signedIn(app))
        // A second activity is built for the correct password; the failed one is left as it was.
        val activity = signIn()
        waitFor("the overview") { activity.texts().contains("Ann") && activity.texts().contains("ann@example.com") }
    }

    @Test
    fun reloadRefreshesAnExpiredSession() {
        val activity = signIn()
        waitFor("the overview") { activity.texts().contains("Ann") }
        val before = MobileAccountStore.read(app)!!.getString("accessToken")
        // Only the access token is expired, so Reload has to obtain a new one instead of failing,
        // and the stored token must then differ from the one saved at sign-in.
        server.expireAccessTokens()
        activity.clickText("Reload")
        waitFor("a new access token") { MobileAccountStore.read(app)!!.getString("accessToken") != before }
        waitFor("the reloaded overview") { activity.texts().contains("Ann") }
    }

    @Test
    fun disablesAndRestoresADeviceThenLogsOut() {
        val activity = signIn()
        // Controls are found by their contentDescription prefix, and each lookup must match
        // exactly one view, which holds while the seeded user has one device.
        waitFor("the devices") { activity.texts().contains("android · Active") }
        activity.views().single { it.contentDescription?.startsWith("Disable: ") == true }.performClick()
        clickDialogButton("Disable")
        waitFor("the disabled device") { activity.texts().contains("android · Disabled") }
        activity.views().single { it.contentDescription?.startsWith("Restore: ") == true }.performClick()
        clickDialogButton("Restore")
        waitFor("the restored device") { activity.texts().contains("android · Active") }

        activity.clickText("Log out")
        // Log out asks for confirmation; only after the positive button must the stored session be
        // gone and the Sign in screen shown.
        latestDialog().clickPositive()
        waitFor("signed out") { !MobileAccountStore.signedIn(app) && activity.texts().contains("Sign in") }
    }

    @Test
    fun guestTicketsAreClaimedAfterSignIn() {
        // The support screen is opened before any sign-in, so the ticket is created as a guest.
        val support = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        support.clickText("New ticket")
        latestDialog().apply {
            // The first EditText of the dialog takes the subject and the second the message body,
            // so the test depends on that field order.
            window!!.decorView.allViews().filterIsInstance<EditText>().let { it[0].setText("No internet"); it[1].setText("Nothing loads") }
            clickPositive()
        }
        // The ticket must be listed straight after the dialog closes; the wait that follows checks
        // separately that it also reached the server.
        assertTrue(support.texts().contains("No internet"))
        waitFor("the ticket on the server") { server.tickets().length() == 1 }
        support.clickText("No internet")
        assertTrue(latestDialog().window!!.decorView.allViews().filterIsInstance<android.widget.TextView>().any { it.text == "Nothing loads" })
        latestDialog().clickPositive()
        signIn()
        // Signing in while a guest ticket exists must offer a dialog. Pressing Transfer gives the
        // ticket the signed-in address as owner and must leave no guest token stored.
        waitFor("the transfer offer") { ShadowDialog.getLatestDialog()?.isShowing == true }
        clickDialogButton("Transfer")
        waitFor("the transfer") { ShadowToast.getTextOfLatestToast() == "1 tickets transferred" }
        assertEquals("ann@example.com", server.tickets().getJSONObject(0).getString("owner"))
        assertEquals(null, GuestSupportStorage.token(app))
    }

    @Test
    fun signInWithSubscriptionsHandsMainActivityTheFeeds() {
        // The link keeps VLESS_LINK up to the '#' and swaps in a new name, so the imported entry
        // can be recognised by the display name Account server.
        server.addSubscription("ann@example.com", "Standard", VLESS_LINK.substringBefore('#') + "#Account server")
        // MainActivity is built before sign-in, so the intent the account screen starts can be
        // handed to it through newIntent.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = signIn()
        // With a subscription on the account, sign-in must finish the account screen and start an
        // intent carrying the SYNC_ACCOUNT_SUBSCRIPTIONS flag set to true.
        waitFor("the hand-over") { activity.isFinishing }
        val sync = shadowOf(activity).nextStartedActivity
        assertTrue(sync.getBooleanExtra("com.alrerio.vpn.SYNC_ACCOUNT_SUBSCRIPTIONS", false))
        main.newIntent(sync)
        waitFor("the account's servers") {
            // The comparison is against a one-element list, so an import that adds duplicates or
            // leaves other entries fails.
            StoredEntriesSettingsStore.entries(app).map { it.displayName } == listOf("Account server")
        }
        waitFor("the summary") { ShadowToast.getTextOfLatestToast() == "1 subscriptions imported" }
    }

    /**
     * Writes one report into filesDir/diagnostics before the support screen is built, so the
     * screen finds a report to offer. Its session_id of 1 is what the download test reads back.
     */
    private fun signedInSupport(): SupportActivity {
        signIn()
        waitFor("the session") { MobileAccountStore.signedIn(app) }
        File(app.filesDir, "diagnostics").apply { mkdirs() }.resolve("network-research-1.json").writeText("""{"session_id":"1"}""")
        return Robolectric.buildActivity(SupportActivity::class.java).setup().get()
    }

    @Test
    fun supportTicketIsCreatedRepliedMovedToTelegramAndBack() {
        val support = signedInSupport()
        support.clickText("New ticket")
        latestDialog().apply {
            window!!.decorView.allViews().filterIsInstance<EditText>().let { it[0].setText("Slow"); it[1].setText("Pages load slowly") }
            clickPositive()
        }
        waitFor("the open ticket") { support.texts().contains("Pages load slowly") }
        // Once the ticket is open the screen must have exactly one EditText, the reply field.
        support.views().filterIsInstance<EditText>().single().setText("Still slow today")
        support.clickText("Send")
        waitFor("the reply") { support.texts().contains("Still slow today") }
        support.clickText("Continue in Telegram")
        waitFor("Telegram") { shadowOf(support).peekNextStartedActivity() != null }
        val telegram = shadowOf(support).nextStartedActivity
        // The started intent must open a t.me link, and the server must then hold the channel
        // telegram and two messages, the first one and the reply.
        assertTrue(telegram.dataString!!.startsWith("https://t.me/"))
        val ticket = server.tickets().getJSONObject(0)
        assertEquals("telegram", ticket.getString("channel"))
        assertEquals(2, ticket.getJSONArray("messages").length())
        waitFor("the new channel") { support.texts().any { it.endsWith("· In Telegram") } }

        // Switching back must set the server's channel to app and the ticket's label to end in In
        // the app.
        support.clickText("Continue in the app")
        waitFor("back in the app") { support.texts().any { it.endsWith("· In the app") } }
        assertEquals("app", server.tickets().getJSONObject(0).getString("channel"))
    }

    @Test
    fun aSentReportIsAttachedAndDownloadsIntoTheAppFiles() {
        val support = signedInSupport()
        waitFor("the list") { support.texts().contains("Send the diagnostics report") }
        support.clickText("Send the diagnostics report")
        waitFor("the report") { ShadowToast.getTextOfLatestToast() == "Report uploaded" }
        // The upload must attach the report to the first ticket on the server under its own file
        // name.
        val attachment = server.tickets().getJSONObject(0).getJSONArray("attachments").getJSONObject(0)
        assertEquals("network-research-1.json", attachment.getString("name"))

        waitFor("the attachment") { support.texts().contains("network-research-1.json") }
        support.clickText("network-research-1.json")
        waitFor("the download") { ShadowToast.getTextOfLatestToast() == "Saved: network-research-1.json" }
        // The download must land directly in filesDir, not in diagnostics, and its content must
        // keep the session_id written by signedInSupport.
        assertEquals("1", JSONObject(File(app.filesDir, "network-research-1.json").readText()).getString("session_id"))
    }
}
