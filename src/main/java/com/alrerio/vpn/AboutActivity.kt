package com.alrerio.vpn

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import libv2ray.Libv2ray

/**
 * The app and core versions, the legal pages and the VPN data disclosure.
 */
class AboutActivity : LocalizedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ui = SettingsUi(this)
        val version = BuildConfig.VERSION_NAME.takeIf { it.isNotBlank() }?.let { "$it (${BuildConfig.VERSION_CODE})" }
            ?: getString(R.string.version_unavailable)
        val core = runCatching { Libv2ray.checkVersionX() }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: getString(R.string.version_unavailable)
        ui.show(R.string.about) { body ->
            body.addView(ui.card().apply {
                addView(ui.row(R.drawable.ic_info, getString(R.string.app_version), version) {})
                ui.divider(this)
                addView(ui.row(R.drawable.ic_info, getString(R.string.android_sdk), Build.VERSION.SDK_INT.toString()) {})
                ui.divider(this)
                addView(ui.row(R.drawable.ic_info, getString(R.string.xray_core), core) {})
            })
            ui.caption(body, R.string.vpn_data_disclosure)
            body.addView(ui.card().apply {
                addView(ui.row(R.drawable.ic_globe, getString(R.string.privacy_policy), PRIVACY_URL) { open(PRIVACY_URL) })
                ui.divider(this)
                addView(ui.row(R.drawable.ic_globe, getString(R.string.terms_of_use), TERMS_URL) { open(TERMS_URL) })
                ui.divider(this)
                addView(ui.row(R.drawable.ic_shield, getString(R.string.vpn_data_disclosure), getString(R.string.vpn_disclosure_body)) {
                    VpnDisclosureManager.showInformation(this@AboutActivity)
                })
            })
        }
    }

    /** A device with no browser gets a toast instead of a crash. */
    private fun open(url: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { Toast.makeText(this, R.string.legal_page_unavailable, Toast.LENGTH_LONG).show() }
    }

    private companion object {
        const val PRIVACY_URL = "https://vpn-app.example/privacy"
        const val TERMS_URL = "https://portal.example/terms"
    }
}
