/*
 * Builds the connection settings screen from the settings store: three switches that write
 * lifecycle flags straight to the store, an MTU row and a shortcut to the system VPN settings.
 * `render` rebuilds the whole screen each time the activity resumes and after any MTU change. MTU
 * edits go through `chooseMtu`, then optionally `editMtu`, and finish in `changed`, which asks the
 * VPN service to reload network settings before redrawing. Switch toggles only update the store
 * and do not call `changed`.
 */
package com.alrerio.vpn

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.widget.EditText
import android.widget.Toast

class ConnectionSettingsActivity : LocalizedActivity() {

    private lateinit var store: AlreRioSettingsStore
    private lateinit var ui: SettingsUi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = AlreRioSettingsStore(this)
        ui = SettingsUi(this)
    }

    /**
     * Rendering on every resume makes the screen show the store's current values, including after
     * returning from the system VPN settings screen.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() = ui.show(R.string.connection) { body ->
        ui.caption(body, R.string.network_section_connection)

        val lifecycleCard = ui.card()
        lifecycleCard.addView(ui.switchRow(
            R.string.network_auto_connect, R.string.network_auto_connect_hint,
            store.autoConnect
        ) {
            store.autoConnect = it
        })
        ui.divider(lifecycleCard)
        lifecycleCard.addView(ui.switchRow(
            R.string.network_auto_reconnect, R.string.network_auto_reconnect_hint,
            store.autoReconnect
        ) {
            store.autoReconnect = it
        })
        ui.divider(lifecycleCard)
        lifecycleCard.addView(ui.switchRow(
            R.string.network_change_reconnect, R.string.network_change_reconnect_hint,
            store.reconnectOnNetworkChange
        ) {
            store.reconnectOnNetworkChange = it
        })
        body.addView(lifecycleCard)

        ui.caption(body, R.string.network_section_network)
        // In automatic mode the MTU shown is the one resolved by the runtime policy.
        val effectiveMtu = NetworkRuntimePolicy.resolve(this, store).mtu
        // In custom mode the row shows the stored `customMtu` as is, without consulting the
        // runtime policy.
        val mtuValue = if (store.mtuMode == MtuMode.AUTO) {
            getString(R.string.network_mtu_auto_value, effectiveMtu)
        } else {
            getString(R.string.network_mtu_custom_value, store.customMtu)
        }
        val networkCard = ui.card()
        networkCard.addView(ui.row(
            R.drawable.ic_connection, getString(R.string.network_mtu), mtuValue,
            action = { chooseMtu() }
        ))
        ui.divider(networkCard)
        networkCard.addView(ui.row(
            R.drawable.ic_connection, getString(R.string.network_system_vpn),
            getString(R.string.network_system_vpn_hint)
        ) {
            // `startActivity` throws when no activity handles this intent, so the failure becomes
            // a toast instead of a crash.
            runCatching { startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) }
                .onFailure {
                    Toast.makeText(this, R.string.system_vpn_unavailable, Toast.LENGTH_LONG).show()
                }
        })
        body.addView(networkCard)
    }

    private fun changed() {
        // The reload request comes first, and the redraw then shows the new MTU mode and value.
        AlreRioVpnService.requestNetworkSettingsReload(this)
        render()
    }

    private fun chooseMtu() {
        val items = arrayOf(getString(R.string.network_automatic), getString(R.string.network_custom))
        AlertDialog.Builder(this)
            .setTitle(R.string.network_mtu)
            .setSingleChoiceItems(items, if (store.mtuMode == MtuMode.AUTO) 0 else 1) { dialog, which ->
                dialog.dismiss()
                if (which == 0) {
                    store.setMtu(MtuMode.AUTO)
                    changed()
                } else {
                    editMtu()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun editMtu() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setSingleLine(true)
            setText(store.customMtu.toString())
            setSelectAllOnFocus(true)
            hint = getString(R.string.network_mtu)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.network_mtu)
            .setView(input)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save, null)
            .create()
        dialog.setOnShowListener {
            // Override after show to keep the dialog open until input is valid.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                try {
                    // Input is trimmed and must be all digits. For example, " 1400 " gives 1400,
                    // while "" or "14a0" fails. A digit string too large for an Int, such as
                    // "99999999999", makes `toIntOrNull` return null and also fails. No range
                    // check is done here.
                    val mtu = input.text.toString().trim()
                        .takeIf { value -> value.isNotEmpty() && value.all { it in '0'..'9' } }
                        ?.toIntOrNull()
                        ?: throw ProfileImportException(R.string.network_mtu_invalid)
                    // If `setMtu` throws a `ProfileImportException`, it is caught below the same
                    // way, and the dialog stays open.
                    store.setMtu(MtuMode.CUSTOM, mtu)
                    dialog.dismiss()
                    changed()
                } catch (error: ProfileImportException) {
                    // The message appears on the field itself, and the dialog stays open so the
                    // user can correct the value.
                    input.error = getString(error.messageResource)
                }
            }
        }
        dialog.show()
    }
}
