/*
 * Gates VPN use behind a modal disclosure dialog and records acceptance as a version number in
 * private shared preferences. requestConsent checks the stored version first and calls onAccepted
 * at once if it matches. Otherwise it builds the dialog, whose accept, decline and cancel paths
 * each end in exactly one callback. showInformation reuses the same scrollable content without
 * touching consent state.
 */
package com.alrerio.vpn

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/** Canonical Android VPN user-data disclosure. */
object VpnDisclosureManager {
    private const val PREFS = "alrerio_vpn_disclosure"
    /**
     * hasConsent tests for equality, so raising this number invalidates every earlier acceptance
     * and the dialog shows again.
     */
    private const val CONSENT_VERSION = 1

    /**
     * A missing key reads as 0, which never equals 1, so a fresh install has no consent.
     */
    fun hasConsent(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt("consent_version", 0) == CONSENT_VERSION

    /**
     * Shows the disclosure modally at first use. Acceptance must be explicit;
     * cancelling or back navigation counts as decline, and tapping outside
     * does not dismiss the dialog.
     */
    fun requestConsent(
        activity: Activity,
        onAccepted: () -> Unit,
        onDeclined: () -> Unit,
    ) {
        if (hasConsent(activity)) {
            onAccepted()
            return
        }

        // This flag lets only one of onAccepted or onDeclined run per dialog, even if more than
        // one listener fires.
        var resolved = false
        fun decline() {
            if (!resolved) {
                resolved = true
                onDeclined()
            }
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.vpn_data_disclosure)
            .setView(content(activity))
            .setPositiveButton(R.string.vpn_disclosure_accept) { _, _ ->
                if (!resolved) {
                    resolved = true
                    // apply writes to disk in the background but updates the in-memory preferences
                    // at once, so a hasConsent call right after onAccepted already sees the new
                    // version.
                    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .putInt("consent_version", CONSENT_VERSION)
                        .apply()
                    onAccepted()
                }
            }
            .setNegativeButton(R.string.vpn_disclosure_decline) { _, _ -> decline() }
            .setOnCancelListener { decline() }
            .create()
        // The back key still cancels, which reaches decline through the cancel listener. Only taps
        // outside the dialog are blocked.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Shows the same content with a single close button. It neither reads nor writes the consent
     * version.
     */
    fun showInformation(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.vpn_data_disclosure)
            .setView(content(activity))
            .setPositiveButton(R.string.vpn_disclosure_close, null)
            .show()
    }

    private fun content(activity: Activity): ScrollView {
        val density = activity.resources.displayMetrics.density
        // This converts 24 dp to pixels. At density 2.0 that is 48 px on the sides and 24 px at
        // the top and bottom.
        val padding = (24 * density).toInt()
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, padding / 2)
            addView(
                TextView(activity).apply {
                    setText(R.string.vpn_disclosure_body)
                    textSize = 16f
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
            addView(
                Button(activity).apply {
                    setText(R.string.privacy_policy)
                    setOnClickListener {
                        // If startActivity throws anything, for example because no app handles
                        // ACTION_VIEW, a long toast is shown instead of the error propagating.
                        try {
                            activity.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://vpn-app.example/privacy"),
                                ),
                            )
                        } catch (e: Throwable) {
                            Toast.makeText(
                                activity,
                                R.string.legal_page_unavailable,
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        // The ScrollView keeps long body text and the button reachable on short screens.
        return ScrollView(activity).apply { addView(container) }
    }
}
