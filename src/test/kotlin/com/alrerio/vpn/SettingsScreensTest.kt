/*
 * Drives the individual settings screens under Robolectric and checks what they save. Values are
 * read through a new AlreRioSettingsStore, or through StoredEntriesSettingsStore for profiles.
 * Each test clicks a row or control, answers the dialog that opens through its input and positive
 * button, and then reads the stored value and the screen's texts. Refused input must leave an
 * error on the dialog's input and the earlier value in place.
 */
package com.alrerio.vpn

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.widget.CheckBox
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    /**
     * Both are getters, so each read builds a new store and sees what the screen has saved by
     * then.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val store get() = AlreRioSettingsStore(context)

    @Test
    fun customMtuIsSavedAndOutOfRangeRefused() {
        val activity = Robolectric.buildActivity(ConnectionSettingsActivity::class.java).setup().get()
        activity.clickText("MTU")
        // Item 1 of the MTU modes opens a second dialog with an input; idle() lets it appear
        // before latestDialog() takes the newest one.
        shadowOf(latestDialog()).clickOnItem(1)
        idle()
        latestDialog().apply { input().setText("1400"); clickPositive() }
        assertEquals(MtuMode.CUSTOM, store.mtuMode)
        assertEquals(1400, store.customMtu)
        assertTrue(activity.texts().contains("Custom (1400)"))

        activity.clickText("MTU")
        shadowOf(latestDialog()).clickOnItem(1)
        idle()
        val dialog = latestDialog()
        // 900 is below the allowed 1000 to 1500, so the dialog must show the error on its input
        // and the stored 1400 must stay.
        dialog.input().setText("900")
        dialog.clickPositive()
        assertEquals("MTU must be between 1000 and 1500", dialog.input().error.toString())
        assertEquals(1400, store.customMtu)
    }

    @Test
    fun dnsServerIsAddedAndModeSwitchesToDoh() {
        val activity = Robolectric.buildActivity(DnsSettingsActivity::class.java).setup().get()
        activity.clickDescription("Custom DNS")
        assertTrue(store.customDnsEnabled)
        activity.clickText("+ Add DNS server")
        latestDialog().apply { input().setText("9.9.9.9"); clickPositive() }
        assertEquals(listOf("1.1.1.1", "8.8.8.8", "9.9.9.9"), store.plainDnsServers)

        activity.clickText("DNS mode")
        // Item 1 of the DNS modes stores DOH, after which the screen must show the Cloudflare DoH
        // address.
        shadowOf(latestDialog()).clickOnItem(1)
        idle()
        assertEquals(DnsMode.DOH, store.dnsMode)
        assertTrue(activity.texts().contains("https://cloudflare-dns.com/dns-query"))
    }

    @Test
    fun routingRuleIsAddedAndInvalidRuleRefused() {
        val activity = Robolectric.buildActivity(RoutingSettingsActivity::class.java).setup().get()
        activity.clickText("Add rule")
        var dialog = latestDialog()
        // Only the second Spinner is changed, to item 1, giving the DIRECT action. The first keeps
        // its default type, DOMAIN_EXACT. The screen is then checked for the stored rule's value
        // rather than the typed text.
        dialog.window!!.decorView.allViews().filterIsInstance<Spinner>()[1].setSelection(1)
        dialog.input().setText("Example.COM")
        dialog.clickPositive()
        val rule = store.load().rules.single()
        assertEquals(RoutingRuleType.DOMAIN_EXACT, rule.type)
        assertEquals(RoutingRuleAction.DIRECT, rule.action)
        assertTrue(activity.texts().contains(rule.value))

        activity.clickText("Add rule")
        dialog = latestDialog()
        dialog.window!!.decorView.allViews().filterIsInstance<Spinner>()[0].setSelection(3)
        dialog.input().setText("10.0.0.0/99")
        dialog.clickPositive()
        assertNotNull(dialog.input().error)
        assertEquals(1, store.load().rules.size)
    }

    @Test
    fun appIsBypassed() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // One launcher activity for org.example.mail, labelled Mail, is registered with
        // Robolectric's package manager, so the screen has that app to list and its check box can
        // be found by the label.
        shadowOf(context.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.mail"
                name = "org.example.mail.Inbox"
                nonLocalizedLabel = "Mail"
                applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "org.example.mail" }
            }
        })
        val activity = Robolectric.buildActivity(AppBypassActivity::class.java).setup().get()
        // Bypass apps is switched on first; ticking Mail must then store both the enabled flag and
        // the package name.
        activity.clickDescription("Bypass apps")
        activity.views().filterIsInstance<CheckBox>().single { it.contentDescription == "Mail" }.performClick()
        val settings = store.load()
        assertTrue(settings.appsBypassEnabled)
        assertEquals(setOf("org.example.mail"), settings.bypassPackages)
    }

    @Test
    fun profileIsMarkedFavouriteAndMoved() {
        // Two profiles are stored with a subscription between them. commit() writes synchronously,
        // so the screen reads them when it is created.
        context.getSharedPreferences("MainActivity", 0).edit().putString(
            "stored_entries",
            """[{"id":"a","kind":"PROFILE","source":"x","displayName":"Alpha"},
                {"id":"s","kind":"SUBSCRIPTION","source":"https://feed","displayName":"Feed"},
                {"id":"b","kind":"PROFILE","source":"y","displayName":"Beta"}]"""
        ).commit()
        val activity = Robolectric.buildActivity(ProfilesSettingsActivity::class.java).setup().get()
        // Check box 1 and Move up control 1 both act on Beta here, so Beta must become favourite
        // and come before Alpha. Only the profiles are compared, so where the subscription ends up
        // is not checked.
        activity.views().filterIsInstance<CheckBox>()[1].performClick()
        activity.clickDescription("Move up", 1)
        val profiles = StoredEntriesSettingsStore.entries(context).filter { it.kind == "PROFILE" }
        assertEquals(listOf("Beta", "Alpha"), profiles.map { it.displayName })
        assertTrue(profiles[0].favorite)
        assertFalse(profiles[1].favorite)
    }

    @Test
    fun russianTextIsShownWhenLanguageIsRu() {
        // The language is stored and the qualifiers set before the activity is built, so the
        // screen draws Russian strings from its first layout.
        AppLocaleManager.setLanguage(context, "ru")
        assertEquals("ru", AppLocaleManager.selectedLanguage(context))
        // On Android 13 and later the platform applies the app language; the host does it here.
        RuntimeEnvironment.setQualifiers("ru")
        val activity = Robolectric.buildActivity(ConnectionSettingsActivity::class.java).setup().get()
        assertTrue(activity.texts().contains("Подключение"))
        assertTrue(activity.texts().contains("Переподключаться автоматически"))
    }
}
