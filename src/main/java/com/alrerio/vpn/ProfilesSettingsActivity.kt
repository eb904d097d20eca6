/*
 * Shows the stored entries whose kind is "PROFILE" as a searchable list of cards, each with a
 * favorite toggle, move up/down buttons and a group editor. Every edit writes through
 * StoredEntriesSettingsStore and then calls renderProfiles, which throws away all cards and
 * rebuilds them from the store, so the screen always mirrors stored state. The search field and
 * the card actions share the `query`, `ui` and `list` fields. `list` is assigned inside the show
 * callback before the first render, and renderProfiles must not run before that.
 */
package com.alrerio.vpn

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout

class ProfilesSettingsActivity : LocalizedActivity() {
    private lateinit var ui: SettingsUi
    private lateinit var list: LinearLayout
    /**
     * Current search text; the empty default matches every profile, because contains("") is always
     * true.
     */
    private var query = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = SettingsUi(this)
        ui.show(R.string.profiles) { body ->
            val search = EditText(this).apply {
                hint = getString(R.string.settings_search_profiles)
                setSingleLine(true)
                textSize = 15f
                setTextColor(ui.textColor)
                setHintTextColor(ui.muted)
                background = ui.cardBackground()
                setPadding(ui.dp(16), 0, ui.dp(16), 0)
            }
            body.addView(
                search,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    ui.dp(48)
                ).also { it.bottomMargin = ui.dp(12) }
            )
            list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            body.addView(list)
            // The listener is attached only after `list` exists, and it re-renders on every
            // keystroke.
            search.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    query = s?.toString().orEmpty()
                    renderProfiles()
                }
                override fun afterTextChanged(s: Editable?) = Unit
            })
            // Initial render with the empty query, so all profiles show at first.
            renderProfiles()
        }
    }

    /**
     * Builds the cards from scratch each call: clears the container, reloads from the store and
     * applies the current query.
     */
    private fun renderProfiles() {
        list.removeAllViews()
        // The unfiltered list is kept so the empty message can tell "no profiles" from "no
        // matches", and so it can set the move bounds.
        val allProfiles = StoredEntriesSettingsStore.entries(this).filter { it.kind == "PROFILE" }
        // Case-insensitive substring match on the name, the source or the group; a null group
        // counts as empty text.
        val profiles = allProfiles.filter {
            it.displayName.contains(query, ignoreCase = true) ||
                it.source.contains(query, ignoreCase = true) ||
                it.userGroup.orEmpty().contains(query, ignoreCase = true)
        }
        if (profiles.isEmpty()) {
            list.addView(
                ui.label(
                    getString(if (allProfiles.isEmpty()) R.string.settings_no_profiles else R.string.settings_no_matches),
                    15,
                    false,
                    ui.muted
                )
            )
        }
        profiles.forEach { profile ->
            // Position within the unfiltered list decides whether moving up/down is possible
            val index = allProfiles.indexOfFirst { it.id == profile.id }
            list.addView(
                ui.card().apply {
                    setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
                    addView(ui.label(profile.displayName, 16, true))
                    // A null group shows the placeholder string instead of a blank line.
                    addView(ui.label(profile.userGroup ?: getString(R.string.settings_no_group), 13, false, ui.muted))
                    addView(
                        CheckBox(this@ProfilesSettingsActivity).apply {
                            text = getString(R.string.settings_favorite)
                            setTextColor(ui.textColor)
                            buttonTintList = ColorStateList.valueOf(
                                AppAppearance.palette(this@ProfilesSettingsActivity).accent
                            )
                            // The checked state is set before the listener is attached, so
                            // building the card doesn't trigger a store write.
                            isChecked = profile.favorite
                            setOnCheckedChangeListener { _, checked ->
                                StoredEntriesSettingsStore.setFavorite(this@ProfilesSettingsActivity, profile.id, checked)
                                renderProfiles()
                            }
                        }
                    )
                    addView(LinearLayout(this@ProfilesSettingsActivity).apply {
                        // Bounds come from the unfiltered index. With three profiles, index 0
                        // disables up and index 2 (lastIndex) disables down, even when a filter
                        // hides neighbours.
                        action("↑", getString(R.string.settings_move_up), index > 0) {
                            // A delta of -1 moves the profile one place earlier; the down button
                            // passes 1.
                            StoredEntriesSettingsStore.moveProfile(this@ProfilesSettingsActivity, profile.id, -1)
                            renderProfiles()
                        }
                        action("↓", getString(R.string.settings_move_down), index < allProfiles.lastIndex) {
                            StoredEntriesSettingsStore.moveProfile(this@ProfilesSettingsActivity, profile.id, 1)
                            renderProfiles()
                        }
                        // No enabled flag is passed, so the group button always uses the default
                        // true.
                        action(getString(R.string.settings_group), getString(R.string.settings_group)) {
                            editGroup(profile)
                        }
                    })
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).also { it.bottomMargin = ui.dp(12) }
            )
        }
    }

    /**
     * Adds a button with width 0 and weight 1, so the buttons in a row split its width equally.
     */
    private fun LinearLayout.action(
        text: String,
        contentDescription: String,
        enabled: Boolean = true,
        onClick: () -> Unit
    ) {
        addView(
            Button(this@ProfilesSettingsActivity).apply {
                this.text = text
                this.contentDescription = contentDescription
                isEnabled = enabled
                setTextColor(ui.accent)
                backgroundTintList = ColorStateList.valueOf(ui.palette.accentSoft)
                setOnClickListener { onClick() }
            },
            LinearLayout.LayoutParams(0, ui.dp(48), 1f)
        )
    }

    /**
     * Opens a dialog prefilled with the current group; cancel leaves the store untouched.
     */
    private fun editGroup(profile: ManagedEntrySummary) {
        val input = EditText(this).apply {
            setSingleLine(true)
            setText(profile.userGroup.orEmpty())
            hint = getString(R.string.settings_group)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_save_group)
            .setView(input)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save) { _, _ ->
                val value = input.text.toString().trim()
                StoredEntriesSettingsStore.setUserGroup(
                    this,
                    profile.id,
                    value.ifBlank { null }
                )
                // Re-render so the card shows the new group or the placeholder.
                renderProfiles()
            }
            .show()
    }
}
