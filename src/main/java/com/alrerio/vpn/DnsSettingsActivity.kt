/*
 * Builds a settings screen for custom DNS: an on/off switch, a choice between plain DNS and
 * DNS-over-HTTPS, an editable server list for the active mode, a DNS-through-VPN switch and an
 * IPv6 switch. Each render reads every value fresh from AlreRioSettingsStore. Each edit writes the
 * store and then calls changed(), which asks AlreRioVpnService to reload network settings and
 * redraws the whole screen. Server edits copy the active list, change one entry and save the whole
 * list back. A ProfileImportException from the store is shown as a toast or as an error on the
 * input field.
 */
package com.alrerio.vpn

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import java.net.URI

class DnsSettingsActivity : LocalizedActivity() {
    /**
     * Created in onCreate before the first render, so every other method can read it.
     */
    private lateinit var store: AlreRioSettingsStore
    private lateinit var ui: SettingsUi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = AlreRioSettingsStore(this)
        ui = SettingsUi(this)
        render()
    }

    private fun modeLabel() = getString(
        if (store.dnsMode == DnsMode.PLAIN) R.string.network_plain_dns else R.string.network_doh
    )

    // The server list shown and edited depends on the current DNS mode.
    private fun servers() = if (store.dnsMode == DnsMode.PLAIN) store.plainDnsServers else store.dohServers

    /**
     * Writes the whole list to whichever store field matches the current mode, so the same edit
     * code serves both plain and DoH lists.
     */
    private fun saveServers(
        values: List<String>,
    ) {
        if (store.dnsMode == DnsMode.PLAIN) store.plainDnsServers = values else store.dohServers = values
    }

    /**
     * Every setting change goes through here: it sends the reload request first, then rebuilds the
     * screen from the stored values so the views never drift from the store.
     */
    private fun changed() {
        AlreRioVpnService.requestNetworkSettingsReload(this)
        render()
    }

    // Applies the enabled state to the view and all of its descendants.
    private fun setEditingEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) setEditingEnabled(view.getChildAt(index), enabled)
        }
    }

    /**
     * Rebuilds all cards from the store. Because each change calls this again, row indices and
     * enabled states are recomputed after every edit.
     */
    private fun render() {
        ui.show(R.string.settings_dns) { body ->
            val enabledCard = ui.card()
            enabledCard.addView(ui.switchRow(
                R.string.network_custom_dns,
                R.string.network_custom_dns_hint,
                store.customDnsEnabled,
            ) {
                store.customDnsEnabled = it
                changed()
            })
            body.addView(enabledCard)

            ui.caption(body, R.string.network_section_dns_mode)
            val modeCard = ui.card()
            val modeRow = ui.row(
                R.drawable.ic_dns,
                getString(R.string.network_dns_mode),
                modeLabel(),
            ) { chooseMode() }
            // When custom DNS is off, the row is dimmed and disabled. chooseMode also checks the
            // same flag, so the dialog cannot open through another path.
            modeRow.alpha = if (store.customDnsEnabled) 1f else 0.45f
            setEditingEnabled(modeRow, store.customDnsEnabled)
            modeCard.addView(modeRow)
            ui.divider(modeCard)
            modeCard.addView(ui.switchRow(
                R.string.network_dns_through_vpn,
                R.string.network_dns_through_vpn_hint,
                store.dnsThroughVpn,
            ) {
                store.dnsThroughVpn = it
                changed()
            })
            body.addView(modeCard)

            ui.caption(body, R.string.network_section_dns_servers)
            val serverCard = ui.card()
            // Dividers go only between rows, so a list of three servers gets two dividers and an
            // empty list gets none before the add button.
            servers().forEachIndexed { index, server ->
                if (index > 0) ui.divider(serverCard)
                serverCard.addView(serverRow(server, index))
            }
            val addButton = ui.label(getString(R.string.network_add_dns), textSize = 15, bold = true, color = ui.accent)
                .apply {
                    gravity = Gravity.CENTER
                    isClickable = true
                    isFocusable = true
                    background = ui.cardBackground(ui.palette.accentSoft, 10)
                    setOnClickListener { editServer(null) }
                }
            serverCard.addView(
                addButton,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    ui.dp(48),
                ).apply { setMargins(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12)) },
            )
            // The whole server card, including the add button and every delete button, is dimmed
            // and disabled together with the mode row.
            serverCard.alpha = if (store.customDnsEnabled) 1f else 0.45f
            setEditingEnabled(serverCard, store.customDnsEnabled)
            body.addView(serverCard)

            ui.caption(body, R.string.network_section_additional)
            val ipv6Card = ui.card()
            ipv6Card.addView(ui.switchRow(
                R.string.network_ipv6,
                R.string.network_ipv6_hint,
                store.ipv6Enabled,
            ) {
                // If the store rejects the new IPv6 value, render() redraws the switch from
                // store.ipv6Enabled, undoing the toggle the user just made.
                try {
                    store.ipv6Enabled = it
                    changed()
                } catch (exception: ProfileImportException) {
                    Toast.makeText(this@DnsSettingsActivity, exception.messageResource, Toast.LENGTH_LONG).show()
                    render()
                }
            })
            body.addView(ipv6Card)
        }
    }

    private fun provider(server: String): String {
        if (store.dnsMode == DnsMode.PLAIN) return when (server) {
            "1.1.1.1", "1.0.0.1" -> getString(R.string.network_cloudflare)
            "8.8.8.8", "8.8.4.4" -> getString(R.string.network_google)
            else -> ""
        }
        val host = URI(server).host?.lowercase()
        return when (host) {
            "cloudflare-dns.com" -> getString(R.string.network_cloudflare_doh)
            "dns.google" -> getString(R.string.network_google_doh)
            else -> getString(R.string.network_doh)
        }
    }

    /**
     * Tapping the row opens the edit dialog for this index. The index was captured when the screen
     * was built and stays valid because every change re-renders.
     */
    private fun serverRow(server: String, index: Int): View {
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ui.dp(64)
            setPadding(ui.dp(16), ui.dp(8), ui.dp(8), ui.dp(8))
            isClickable = true
            isFocusable = true
            setOnClickListener { editServer(index) }
        }
        row.addView(
            ImageView(this).apply {
                setImageResource(if (store.dnsMode == DnsMode.PLAIN) R.drawable.ic_dns else R.drawable.ic_globe)
                setColorFilter(ui.accent)
            },
            LinearLayout.LayoutParams(ui.dp(24), ui.dp(24)),
        )
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(ui.label(server, textSize = 15, bold = true).apply { maxLines = 2 })
        val provider = provider(server)
        // An empty provider string, which happens only in plain mode for unknown addresses, leaves
        // the row with just the server line.
        if (provider.isNotEmpty()) {
            body.addView(
                ui.label(provider, textSize = 12, bold = false, color = ui.muted),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = ui.dp(2) },
            )
        }
        row.addView(
            body,
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = ui.dp(20)
            },
        )
        row.addView(
            ImageButton(this).apply {
                setImageResource(R.drawable.ic_delete)
                setColorFilter(ui.palette.delete)
                setBackgroundColor(Color.TRANSPARENT)
                contentDescription = getString(R.string.delete)
                setOnClickListener {
                    try {
                        // Removes from a copy of the current list and saves it back. On a store
                        // error the toast is shown and the screen is not redrawn, so the row
                        // stays.
                        saveServers(servers().toMutableList().apply { removeAt(index) })
                        changed()
                    } catch (exception: ProfileImportException) {
                        Toast.makeText(this@DnsSettingsActivity, exception.messageResource, Toast.LENGTH_LONG)
                            .show()
                    }
                }
            },
            LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)),
        )
        return row
    }

    /**
     * The list items must stay in the same order as DnsMode's constants: ordinal preselects the
     * current mode, and the chosen position indexes DnsMode.values().
     */
    private fun chooseMode() {
        if (!store.customDnsEnabled) return
        AlertDialog.Builder(this)
            .setTitle(R.string.network_dns_mode)
            .setSingleChoiceItems(
                arrayOf(getString(R.string.network_plain_dns), getString(R.string.network_doh)),
                store.dnsMode.ordinal,
            ) { dialog, which ->
                store.dnsMode = DnsMode.values()[which]
                dialog.dismiss()
                changed()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * A null index means add a new server; otherwise the entry at that position is prefilled and
     * replaced on save.
     */
    private fun editServer(index: Int?) {
        if (!store.customDnsEnabled) return
        val input = EditText(this).apply {
            setSingleLine(true)
            setText(index?.let { servers()[it] }.orEmpty())
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            hint = getString(
                if (store.dnsMode == DnsMode.PLAIN) R.string.network_dns_ip_hint
                else R.string.network_dns_doh_hint
            )
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(
                if (index == null) R.string.network_add_dns_title
                else R.string.network_edit_dns_title,
            )
            .setView(input)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save, null)
            .create()
        // The positive button is rebound so that invalid input keeps the dialog open.
        dialog.setOnShowListener {
            // Clicks on this button do not dismiss the dialog by themselves. It is dismissed only
            // after saveServers succeeds, and a store error is shown on the field while the dialog
            // stays open.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                try {
                    val updated = servers().toMutableList().apply {
                        // The text is saved as typed. Any check of its form is left to the store.
                        if (index == null) add(input.text.toString()) else set(index, input.text.toString())
                    }
                    saveServers(updated)
                    dialog.dismiss()
                    changed()
                } catch (exception: ProfileImportException) {
                    input.error = getString(exception.messageResource)
                }
            }
        }
        dialog.show()
    }
}
