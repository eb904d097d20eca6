/*
 * Builds the subscription settings screen: a card with refresh-all and auto-update controls, a
 * hint, a search box, and a list of stored subscriptions filtered by that search. render()
 * rebuilds the whole screen and runs again after the interval changes. renderSubscriptions()
 * redraws only the list container, on every keystroke, using the current query. Because render()
 * replaces the list field each time, renderSubscriptions() always writes into the most recently
 * built container. Refresh-all hands the work to MainActivity through an intent extra and closes
 * this screen.
 */
package com.alrerio.vpn

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import java.net.URI
import java.text.DateFormat
import java.util.Date

class SubscriptionsSettingsActivity : LocalizedActivity() {
    private lateinit var ui: SettingsUi
    private lateinit var store: AlreRioSettingsStore
    private lateinit var list: LinearLayout
    /**
     * Kept outside the views so the search text survives a full render(), which restores it into
     * the new search field.
     */
    private var query: String = ""
    /**
     * Parallel to intervalLabels: index i in one matches index i in the other, so both lists must
     * keep the same length and order.
     */
    private val hours = listOf(0, 6, 12, 24)
    private val intervalLabels = listOf(
        R.string.settings_auto_off,
        R.string.settings_every_6_hours,
        R.string.settings_every_12_hours,
        R.string.settings_every_24_hours
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = SettingsUi(this)
        store = AlreRioSettingsStore(this)
        render()
    }

    private fun render() {
        ui.show(R.string.subscriptions) { body ->
            val controls = ui.card()
            // CLEAR_TOP with SINGLE_TOP sends the request to an existing MainActivity in the task
            // instead of stacking a new one. finish() then leaves this screen.
            controls.addView(ui.row(R.drawable.ic_subscription, getString(R.string.settings_update_all), getString(R.string.subscriptions)) {
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(MainActivity.EXTRA_REFRESH_ALL, true)
                )
                finish()
            })
            ui.divider(controls)
            // The stored hours value must be one of the entries in hours, because indexOf gives -1
            // for anything else. For example, 12 maps to index 2 and the twelve-hour label.
            controls.addView(ui.row(R.drawable.ic_subscription, getString(R.string.settings_auto_update), getString(intervalLabels[hours.indexOf(store.subscriptionAutoUpdateHours)])) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.settings_auto_update)
                    .setSingleChoiceItems(
                        intervalLabels.map { getString(it) }.toTypedArray(),
                        hours.indexOf(store.subscriptionAutoUpdateHours)
                    ) { dialog, which ->
                        store.subscriptionAutoUpdateHours = hours[which]
                        dialog.dismiss()
                        // Rebuilds the screen so this row's subtitle shows the newly chosen
                        // interval.
                        render()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            })
            body.addView(controls)

            body.addView(
                ui.label(getString(R.string.settings_auto_update_hint), 13, false, ui.muted).apply {
                    setPadding(0, ui.dp(8), 0, ui.dp(12))
                }
            )

            val search = EditText(this).apply {
                hint = getString(R.string.settings_search_subscriptions)
                isSingleLine = true
                textSize = 15f
                setTextColor(ui.textColor)
                setHintTextColor(ui.muted)
                background = ui.cardBackground()
                setPadding(ui.dp(16), 0, ui.dp(16), 0)
                // The text is set before the watcher is attached further down, so restoring the
                // query does not cause an extra list redraw.
                setText(query)
            }
            body.addView(
                search,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(48)).apply {
                    bottomMargin = ui.dp(12)
                }
            )
            list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            body.addView(list)
            search.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    query = s?.toString().orEmpty()
                    renderSubscriptions()
                }
                override fun afterTextChanged(s: Editable?) {}
            })
            // Fills the list on first build; the watcher only reacts to later edits.
            renderSubscriptions()
        }
    }

    /**
     * Reloads subscriptions from storage on each call and matches the query against title or
     * source, ignoring case. An empty query matches every entry, since contains("") is true.
     */
    private fun renderSubscriptions() {
        list.removeAllViews()
        val allSubscriptions = StoredEntriesSettingsStore.subscriptions(this)
        val subscriptions = allSubscriptions
            .filter { it.title.contains(query, ignoreCase = true) || it.source.contains(query, ignoreCase = true) }
        // The message tells apart having no subscriptions at all from having none that match the
        // query.
        if (subscriptions.isEmpty()) {
            list.addView(
                ui.label(
                    getString(
                        if (allSubscriptions.isEmpty()) {
                            R.string.settings_no_subscriptions
                        } else {
                            R.string.settings_no_matches
                        }
                    ),
                    15,
                    false,
                    ui.muted
                )
            )
        }
        for (subscription in subscriptions) {
            val row = ui.card().apply {
                setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12))
            }
            row.addView(ui.label(subscription.title, 16, true))
            // Show the host of the source URL, or the raw source when it has none.
            val host = runCatching { URI(subscription.source).host }.getOrNull().orEmpty()
            // A source that is not a valid URI also falls back to the raw text, because
            // runCatching turns the exception into null and orEmpty makes it blank.
            row.addView(ui.label(host.ifBlank { subscription.source }, 13, false, ui.muted))
            row.addView(ui.label(getString(R.string.settings_connection_count, subscription.count), 13, false, ui.muted))
            // updatedAt is read as epoch milliseconds. Zero or a negative value shows the unknown
            // text; otherwise a short date and time is formatted in the view's first configured
            // locale.
            val updatedText = if (subscription.updatedAt > 0) {
                DateFormat.getDateTimeInstance(
                    DateFormat.SHORT,
                    DateFormat.SHORT,
                    row.resources.configuration.locales[0]
                ).format(Date(subscription.updatedAt))
            } else {
                getString(R.string.unknown)
            }
            row.addView(ui.label(getString(R.string.settings_last_update, updatedText), 13, false, ui.muted))
            list.addView(
                row,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = ui.dp(12)
                }
            )
        }
    }
}
