/*
 * Builds the settings screen as captioned cards of tappable rows. Each row either opens another
 * settings activity or shows a single-choice dialog. The whole screen is rebuilt in both onCreate
 * and onResume, so the summary lines are read again from AlreRioSettingsStore and AppLocaleManager
 * after returning from a child screen. The language and appearance dialogs save the choice and
 * then recreate the activity, so the new locale or theme is applied to every view.
 */
package com.alrerio.vpn

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

class SettingsActivity : LocalizedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        renderSettings()
    }

    override fun onResume() {
        super.onResume()
        // On first start both onCreate and onResume run, so the screen is built twice. Rendering
        // here picks up values changed on the screens this one opens.
        renderSettings()
    }

    private fun renderSettings() {
        // A new store is made on each render, so the summaries use values read at render time.
        val store = AlreRioSettingsStore(this)
        val ui = SettingsUi(this)
        // Any stored language other than "en" or "ru", including the empty system code, is
        // labelled with the system description.
        ui.show(R.string.settings) { body ->
            val language = when (AppLocaleManager.selectedLanguage(this)) {
                "en" -> getString(R.string.language_english)
                "ru" -> getString(R.string.language_russian)
                else -> getString(R.string.language_system_description)
            }
            body.addView(ui.card().apply {
                addView(ui.row(R.drawable.ic_globe, getString(R.string.language), language, 72) {
                    selectLanguage()
                })
            })
            // The connection summary combines auto reconnect on or off with the MTU. It shows the
            // short auto label in AUTO mode, otherwise the custom number, e.g. a customMtu of 1400
            // appears as "1400".
            addSection(ui, body, R.string.section_vpn, listOf(
                ui.row(
                    R.drawable.ic_connection,
                    getString(R.string.connection),
                    getString(
                        R.string.network_connection_summary,
                        getString(if (store.autoReconnect) R.string.network_on else R.string.network_off),
                        if (store.mtuMode == MtuMode.AUTO) getString(R.string.network_auto_short) else store.customMtu.toString(),
                    ),
                ) { startActivity(Intent(this, ConnectionSettingsActivity::class.java)) },
                ui.row(
                    R.drawable.ic_dns,
                    getString(R.string.settings_dns),
                    getString(
                        R.string.network_dns_summary,
                        getString(
                            when {
                                // When custom DNS is off, the default label is shown whatever
                                // dnsMode holds. DOH is checked only when custom DNS is on, and
                                // any other mode falls to the custom label.
                                !store.customDnsEnabled -> R.string.network_default_dns
                                store.dnsMode == DnsMode.DOH -> R.string.network_doh_short
                                else -> R.string.network_custom_dns_short
                            },
                        ),
                        getString(if (store.ipv6Enabled) R.string.network_on else R.string.network_off),
                    ),
                ) { startActivity(Intent(this, DnsSettingsActivity::class.java)) },
                ui.row(R.drawable.ic_routing, getString(R.string.routing), getString(R.string.routing_subtitle)) {
                    startActivity(Intent(this, RoutingSettingsActivity::class.java))
                },
                ui.row(R.drawable.ic_apps, getString(R.string.apps), getString(R.string.apps_subtitle)) {
                    startActivity(Intent(this, AppBypassActivity::class.java))
                },
            ))
            addSection(ui, body, R.string.section_profiles, listOf(
                ui.row(R.drawable.ic_subscription, getString(R.string.subscriptions), getString(R.string.subscriptions_subtitle)) {
                    startActivity(Intent(this, SubscriptionsSettingsActivity::class.java))
                },
                ui.row(R.drawable.ic_profile_tag, getString(R.string.profiles), getString(R.string.profiles_subtitle)) {
                    startActivity(Intent(this, ProfilesSettingsActivity::class.java))
                },
            ))
            addSection(ui, body, R.string.diagnostics, listOf(
                ui.row(R.drawable.ic_diagnostics, getString(R.string.diagnostics), getString(R.string.diagnostics_subtitle)) {
                    startActivity(Intent(this, NetworkResearchActivity::class.java))
                },
            ))
            addSection(ui, body, R.string.section_app, listOf(
                ui.row(R.drawable.ic_palette, getString(R.string.appearance), getString(R.string.appearance_subtitle)) {
                    selectAppearance()
                },
                ui.row(R.drawable.ic_profile_tag, getString(R.string.account_title), getString(R.string.account_settings_subtitle)) {
                    startActivity(Intent(this, AccountActivity::class.java))
                },
                ui.row(R.drawable.ic_support, getString(R.string.support_chat), getString(R.string.support_settings_subtitle)) {
                    startActivity(Intent(this, SupportActivity::class.java))
                },
                ui.row(R.drawable.ic_info, getString(R.string.about), getString(R.string.about_subtitle)) {
                    startActivity(Intent(this, AboutActivity::class.java))
                },
            ))
        }
    }

    // Adds a captioned card with the rows separated by dividers.
    private fun addSection(ui: SettingsUi, layout: LinearLayout, title: Int, rows: List<View>) {
        // The caption is added to the layout before the card, so it sits directly above it.
        ui.caption(layout, title)
        layout.addView(ui.card().apply {
            // Dividers go only between rows: three rows get two dividers, and a single row gets
            // none.
            rows.forEachIndexed { index, row ->
                if (index > 0) ui.divider(this)
                addView(row)
            }
        })
    }

    private fun selectAppearance() {
        // The labels are matched to enum constants by position, so their order must follow
        // AppThemeMode.values(). modes[index] maps a tapped label back to its mode.
        val modes = AppThemeMode.values()
        val labels = arrayOf(
            getString(R.string.theme_light),
            getString(R.string.theme_dark),
            getString(R.string.theme_alrerio_green),
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.appearance)
            .setSingleChoiceItems(labels, modes.indexOf(AppAppearance.mode(this))) { dialog, index ->
                AppAppearance.setMode(this, modes[index])
                // Dismiss first, then recreate, so the activity is rebuilt with the newly saved
                // theme.
                dialog.dismiss()
                recreate()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun selectLanguage() {
        // An empty code means the system language.
        val values = listOf("", "en", "ru")
        val labels = arrayOf(
            getString(R.string.language_system),
            getString(R.string.language_english),
            getString(R.string.language_russian),
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.language)
            .setSingleChoiceItems(labels, values.indexOf(AppLocaleManager.selectedLanguage(this)).coerceAtLeast(0)) { dialog, index ->
                AppLocaleManager.setLanguage(this, values[index])
                dialog.dismiss()
                // Recreating reloads every string resource in the newly chosen language.
                recreate()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
