/*
 * Checks the settings hub under Robolectric. The main screen and each settings row must start the
 * expected activity, and the language and appearance pickers must store their choice and redraw
 * the screen. About must show the version strings. After a language change the test sets
 * Robolectric's qualifiers and recreates the controller itself. The theme change is checked
 * through the new activity instance the same controller returns.
 */
package com.alrerio.vpn

import android.graphics.drawable.ColorDrawable
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsHubTest {
    @Test
    fun everySettingsRowOpensItsScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.clickText("Settings")
        // nextStartedActivity removes the intent it returns, so each row below is checked against
        // the intent its own click started.
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        mapOf(
            "Connection" to ConnectionSettingsActivity::class.java, "DNS" to DnsSettingsActivity::class.java,
            "Routing" to RoutingSettingsActivity::class.java, "Apps" to AppBypassActivity::class.java,
            "Subscriptions" to SubscriptionsSettingsActivity::class.java, "Profiles" to ProfilesSettingsActivity::class.java,
            "Diagnostics" to NetworkResearchActivity::class.java, "Account" to AccountActivity::class.java,
            "Support" to SupportActivity::class.java, "About" to AboutActivity::class.java,
        ).forEach { (title, screen) ->
            settings.clickText(title)
            // The row title is the assertion message, so a failure names the row that opened the
            // wrong screen.
            assertEquals(title, screen.name, shadowOf(settings).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun languagePickerSwitchesToRussianAndBack() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        controller.get().clickText("Language")
        // Item 2 of the language list stores ru, and item 1, used further down, stores en.
        shadowOf(latestDialog()).clickOnItem(2)
        idle()
        assertEquals("ru", AppLocaleManager.selectedLanguage(app))
        // On Android 13 and later the platform applies the app language; the host does it here.
        RuntimeEnvironment.setQualifiers("ru")
        // recreate() puts a new activity behind the controller, so controller.get() is called
        // again to read its texts.
        controller.recreate()
        assertTrue(controller.get().texts().containsAll(listOf("Язык", "Настройки")))

        // The Russian label is clicked because the recreated screen shows Russian text.
        controller.get().clickText("Язык")
        shadowOf(latestDialog()).clickOnItem(1)
        idle()
        assertEquals("en", AppLocaleManager.selectedLanguage(app))
        RuntimeEnvironment.setQualifiers("en")
        controller.recreate()
        assertTrue(controller.get().texts().containsAll(listOf("Language", "Settings", "English")))
    }

    @Test
    fun themePickerSwitchesThePaletteAndRecreatesTheScreen() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val before = controller.get()
        before.clickText("Appearance")
        // Item 1 stores DARK, and the activity is recreated without recreate() being called, so
        // controller.get() must return a different instance.
        shadowOf(latestDialog()).clickOnItem(1)
        idle()
        assertEquals(AppThemeMode.DARK, AppAppearance.mode(app))
        val screen = controller.get()
        assertTrue("recreated", screen !== before)
        // The first LinearLayout with a plain colour background is taken as the root; its colour
        // must match both the palette's background and the fixed dark value.
        val root = screen.views().filterIsInstance<LinearLayout>().first { it.background is ColorDrawable }
        assertEquals(AppAppearance.palette(screen).background, (root.background as ColorDrawable).color)
        assertEquals(android.graphics.Color.parseColor("#151918"), (root.background as ColorDrawable).color)
    }

    @Test
    fun aboutShowsTheAppAndCoreVersions() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertTrue(about.texts().contains("${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"))
        // The core version shown must equal what Libv2ray.checkVersionX returns while the test
        // runs.
        assertTrue(about.texts().contains(libv2ray.Libv2ray.checkVersionX()))
        about.clickText("VPN data disclosure")
        assertTrue(latestDialog().isShowing)
    }
}
