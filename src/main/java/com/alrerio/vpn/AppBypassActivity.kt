/*
 * Shows a searchable list of launchable apps, each with a checkbox, plus an on/off switch. The
 * checked package names and the switch state are saved through `AlreRioSettingsStore`. `onCreate`
 * loads the settings once, queries the package manager for launcher activities and builds the
 * screen. `renderApps` rebuilds the rows each time, using only the in-memory `apps` and
 * `packages`. Typing in the search box and toggling any checkbox both call `renderApps` with
 * `currentQuery`, so the filter survives each change. Every change saves its value and calls
 * `markSettingsReconnectIfVpnActive`.
 */
package com.alrerio.vpn

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import java.text.Collator

class AppBypassActivity : LocalizedActivity() {
    private lateinit var store: AlreRioSettingsStore
    private lateinit var ui: SettingsUi
    private lateinit var list: LinearLayout
    /**
     * Working copy of the checked package names. The checkboxes change it, and the whole set is
     * passed to `setPackages` on every toggle.
     */
    private var packages = mutableSetOf<String>()
    /**
     * Built once in `onCreate` as (resolve info, display label) pairs; `renderApps` only filters
     * and reorders it.
     */
    private var apps = emptyList<Pair<ResolveInfo, String>>()
    /**
     * Kept so that the re-render after a checkbox toggle keeps the current search filter.
     */
    private var currentQuery = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = AlreRioSettingsStore(this)
        ui = SettingsUi(this)
        val settings = store.load()
        packages = settings.bypassPackages.toMutableSet()
        // The collator sorts labels for the first configured locale instead of by raw character
        // codes.
        val collator = Collator.getInstance(resources.configuration.locales[0])
        // The filter removes this app itself. `distinctBy` keeps the first activity per package,
        // so a package with two launcher activities gives one row.
        apps = packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .filter { it.activityInfo.packageName != packageName }
            .distinctBy { it.activityInfo.packageName }
            .map { it to it.loadLabel(packageManager).toString() }
            .sortedWith { first, second -> collator.compare(first.second, second.second) }
        ui.show(R.string.apps) { body ->
            val main = ui.card()
            // The switch is saved on its own; it does not change which packages are checked.
            main.addView(ui.switchRow(R.string.apps_bypass_title, R.string.apps_bypass_subtitle,
                settings.appsBypassEnabled) { enabled ->
                store.setApps(enabled); store.markSettingsReconnectIfVpnActive()
            })
            body.addView(main)
            val search = EditText(this@AppBypassActivity).apply {
                hint = getString(R.string.search_apps); setSingleLine(true); textSize = 15f
                setTextColor(ui.textColor); setHintTextColor(ui.muted)
                background = ui.cardBackground(); setPadding(ui.dp(16), 0, ui.dp(16), 0)
            }
            // -1 is MATCH_PARENT, so the search box fills the width at a fixed 48dp height.
            body.addView(search, LinearLayout.LayoutParams(-1, ui.dp(48)).apply {
                topMargin = ui.dp(12); bottomMargin = ui.dp(12) })
            // `list` must be assigned before `renderApps` runs, because `renderApps` reads this
            // lateinit field.
            list = ui.card(); body.addView(list)
            search.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    currentQuery = s?.toString().orEmpty(); renderApps(currentQuery)
                }
                override fun afterTextChanged(s: Editable?) {}
            })
            // An empty query matches every app, because `contains("")` is always true.
            renderApps("")
        }
    }

    private fun renderApps(query: String) {
        // Rows are rebuilt from scratch on each call, so old rows and their listeners are dropped.
        list.removeAllViews()
        // Matching ignores case and checks both the label and the package name, so "chrome" finds
        // an app by either.
        val filtered = apps.filter { (info, label) ->
            label.contains(query, true) || info.activityInfo.packageName.contains(query, true)
        }
        // Apps already bypassed are listed first.
        val ordered = filtered.filter { it.first.activityInfo.packageName in packages } +
            filtered.filterNot { it.first.activityInfo.packageName in packages }
        // A divider goes before every row except the first.
        ordered.forEachIndexed { index, (info, label) ->
            if (index > 0) ui.divider(list, 64)
            val packageName = info.activityInfo.packageName
            val row = LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(ui.dp(12), 0, ui.dp(12), 0)
            }
            row.addView(ImageView(this).apply { setImageDrawable(info.loadIcon(packageManager)) },
                LinearLayout.LayoutParams(ui.dp(40), ui.dp(40)))
            val text = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            text.addView(ui.label(label, 15, true).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            text.addView(ui.label(packageName, 11, false, ui.muted).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            row.addView(text, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = ui.dp(12) })
            val checkbox = CheckBox(this).apply {
                // `isChecked` is set before the listener is attached, so this initial state does
                // not trigger a save.
                contentDescription = label; isChecked = packageName in packages
                buttonTintList = ColorStateList.valueOf(ui.accent)
                setOnCheckedChangeListener { _, checked ->
                    if (checked) packages.add(packageName) else packages.remove(packageName)
                    // The full set is written on each toggle, not just the one package that
                    // changed.
                    store.setPackages(packages); store.markSettingsReconnectIfVpnActive()
                    // Re-rendering moves the toggled app into the checked group at the top, or out
                    // of it, while keeping the current filter.
                    renderApps(currentQuery)
                }
            }
            row.addView(checkbox)
            // Tapping anywhere on the row flips the checkbox, which fires the same listener as a
            // direct tap.
            row.setOnClickListener { checkbox.isChecked = !checkbox.isChecked }
            list.addView(row, LinearLayout.LayoutParams(-1, ui.dp(64)))
        }
    }
}
