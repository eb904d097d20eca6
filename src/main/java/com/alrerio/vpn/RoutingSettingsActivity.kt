/*
 * Shows the routing settings screen: two global bypass switches and a list of custom routing rules
 * that can be added, edited, enabled or disabled, and deleted. Every change writes to
 * AlreRioSettingsStore, calls markSettingsReconnectIfVpnActive, and then usually calls render
 * again, which reloads settings and builds every view anew. Rule rows and the add button open one
 * shared dialog in editRule, with the tapped rule or with null for a new rule. The store and ui
 * fields must be assigned before the first render.
 */
package com.alrerio.vpn

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import java.util.UUID

class RoutingSettingsActivity : LocalizedActivity() {
    /**
     * Assigned in onCreate; any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var store: AlreRioSettingsStore
    private lateinit var ui: SettingsUi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = AlreRioSettingsStore(this)
        ui = SettingsUi(this)
        // Must come after both assignments above, since render uses store and ui at once.
        render()
    }

    /**
     * The exhaustive when makes a new RoutingRuleType constant a compile error here until it gets
     * a label.
     */
    private fun typeLabel(type: RoutingRuleType): String = getString(
        when (type) {
            RoutingRuleType.DOMAIN_EXACT -> R.string.rule_exact
            RoutingRuleType.DOMAIN_SUFFIX -> R.string.rule_suffix
            RoutingRuleType.DOMAIN_KEYWORD -> R.string.rule_keyword
            RoutingRuleType.IP_CIDR -> R.string.rule_ip
        }
    )

    private fun actionLabel(action: RoutingRuleAction): String = getString(
        when (action) {
            RoutingRuleAction.VPN -> R.string.rule_vpn
            RoutingRuleAction.DIRECT -> R.string.rule_direct
            RoutingRuleAction.BLOCK -> R.string.rule_block
        }
    )

    private fun render() {
        // One snapshot per render; the callbacks below do not use it and instead reload from the
        // store or call its setters directly.
        val settings = store.load()

        ui.show(R.string.routing) { body ->
            val routingCard = ui.card()
            routingCard.addView(
                ui.switchRow(
                    title = R.string.bypass_ru_title,
                    subtitle = R.string.bypass_ru_subtitle,
                    checked = settings.bypassRuServices
                ) { checked ->
                    store.setRu(checked)
                    // Each change on this screen ends with this call, so the store can flag that
                    // the running connection is out of date.
                    store.markSettingsReconnectIfVpnActive()
                }
            )
            ui.divider(routingCard)
            routingCard.addView(
                ui.switchRow(
                    title = R.string.bypass_lan_title,
                    subtitle = R.string.bypass_lan_subtitle,
                    checked = settings.bypassLan
                ) { checked ->
                    store.setLan(checked)
                    // The LAN switch writes directly and does not call render, so nothing else on
                    // screen depends on it.
                    store.markSettingsReconnectIfVpnActive()
                }
            )
            body.addView(routingCard)

            ui.caption(body, R.string.custom_rules)
            val listCard = ui.card()
            // The placeholder appears only when the list is empty, but the add button below is
            // appended in both cases.
            if (settings.rules.isEmpty()) {
                val empty = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(ui.dp(16), ui.dp(20), ui.dp(16), ui.dp(20))
                }
                empty.addView(ui.label(getString(R.string.no_custom_rules), 16, bold = true))
                empty.addView(ui.label(getString(R.string.custom_rules_hint), 13, bold = false, color = ui.muted))
                listCard.addView(empty)
            }
            settings.rules.forEachIndexed { index, rule ->
                if (index > 0) ui.divider(listCard)
                listCard.addView(ruleRow(rule))
            }
            listCard.addView(
                ui.label(getString(R.string.add_rule), 15, bold = true, color = ui.accent).apply {
                    gravity = Gravity.CENTER
                    isClickable = true
                    isFocusable = true
                    background = GradientDrawable().apply {
                        setColor(ui.palette.accentSoft)
                        cornerRadius = ui.dp(10).toFloat()
                    }
                    // Passing null makes editRule build a new rule with a fresh id.
                    setOnClickListener { editRule(null) }
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48)).apply {
                    setMargins(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
                }
            )
            body.addView(listCard)
        }
    }

    private fun ruleRow(rule: RoutingRule): View {
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ui.dp(72)
            setPadding(ui.dp(16), ui.dp(8), ui.dp(8), ui.dp(8))
            isClickable = true
            isFocusable = true
            // Tapping the row anywhere outside the switch or delete button edits this rule.
            setOnClickListener { editRule(rule) }
        }

        val text = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        text.addView(ui.label(rule.value, 15, bold = true))
        text.addView(ui.label(getString(R.string.rule_type_action, typeLabel(rule.type), actionLabel(rule.action)), 12, bold = false, color = ui.muted))
        row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        // The badge colours depend on the action, so VPN, DIRECT and BLOCK rules can be told apart
        // at a glance.
        val (actionBackground, actionForeground) = when (rule.action) {
            RoutingRuleAction.VPN -> ui.palette.securityBackground to ui.palette.securityText
            RoutingRuleAction.DIRECT -> ui.palette.accentSoft to ui.accent
            RoutingRuleAction.BLOCK -> ui.palette.deleteSoft to ui.palette.delete
        }
        val badge = ui.label(actionLabel(rule.action), 11, bold = true, color = actionForeground).apply {
            setPadding(ui.dp(7), ui.dp(4), ui.dp(7), ui.dp(4))
            background = GradientDrawable().apply {
                setColor(actionBackground)
                cornerRadius = ui.dp(5).toFloat()
            }
        }
        row.addView(badge)

        row.addView(
            Switch(this).apply {
                contentDescription = getString(R.string.settings_rule_enabled, rule.value)
                isChecked = rule.enabled
                // In each ColorStateList the first state set is matched first; the empty set is
                // the fallback for the unchecked state.
                thumbTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(ui.accent, ui.palette.switchUncheckedThumb)
                )
                trackTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(ui.palette.switchCheckedTrack, ui.palette.switchUncheckedTrack)
                )
                setOnCheckedChangeListener { _, checked ->
                    val updatedRules = store.load().rules.map {
                        if (it.id == rule.id) it.copy(enabled = checked) else it
                    }
                    store.saveRules(updatedRules)
                    store.markSettingsReconnectIfVpnActive()
                    // Re-render so the row's handlers use the stored enabled flag.
                    render()
                }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = ui.dp(8)
            }
        )

        row.addView(
            ImageButton(this).apply {
                setImageResource(R.drawable.ic_delete)
                setColorFilter(ui.palette.delete)
                setBackgroundColor(Color.TRANSPARENT)
                contentDescription = getString(R.string.delete)
                setOnClickListener {
                    // filterNot drops every rule with this id and keeps the order of the rest.
                    store.saveRules(store.load().rules.filterNot { it.id == rule.id })
                    store.markSettingsReconnectIfVpnActive()
                    render()
                }
            },
            LinearLayout.LayoutParams(ui.dp(44), ui.dp(44))
        )
        return row
    }

    private fun editRule(existing: RoutingRule?) {
        // Spinner positions are indexes into these arrays, which is why setSelection uses ordinal
        // and the save handler indexes types and actions by the selected position.
        val types = RoutingRuleType.values()
        val actions = RoutingRuleAction.values()
        val typeSpinner = Spinner(this)
        val typeLabels = types.map(::typeLabel)
        typeSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, typeLabels)
        // For a new rule, the first type and first action are preselected.
        typeSpinner.setSelection(existing?.type?.ordinal ?: 0)

        val value = EditText(this).apply {
            isSingleLine = true
            hint = getString(R.string.rule_value)
            setText(existing?.value.orEmpty())
        }
        val actionSpinner = Spinner(this)
        val actionLabels = actions.map(::actionLabel)
        actionSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, actionLabels)
        actionSpinner.setSelection(existing?.action?.ordinal ?: 0)

        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12))
            addView(ui.label(getString(R.string.rule_type), 13))
            addView(typeSpinner)
            addView(value)
            addView(ui.label(getString(R.string.rule_action), 13))
            addView(actionSpinner)
        }

        // The save button gets a null listener here and a real one in the show listener. Clicking
        // it then does not close the dialog on its own, so a failed save leaves the dialog open.
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (existing == null) R.string.add_rule_title else R.string.edit_rule_title)
            .setView(box)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save, null)
            .create()
        dialog.setOnShowListener {
            // getButton only returns the button after the dialog is shown, so the listener is
            // installed here.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                try {
                    // When editing, the id and enabled flag are kept. A new rule gets a random
                    // UUID and starts enabled.
                    val rule = RoutingRule(
                        id = existing?.id ?: UUID.randomUUID().toString(),
                        enabled = existing?.enabled ?: true,
                        type = types[typeSpinner.selectedItemPosition],
                        value = value.text.toString(),
                        action = actions[actionSpinner.selectedItemPosition]
                    ).normalized()
                    // The list is reloaded at save time so rule changes made while the dialog was
                    // open are not lost.
                    val current = store.load().rules.toMutableList()
                    val index = current.indexOfFirst { it.id == rule.id }
                    // This is an upsert: an edited rule keeps its position in the list, and a new
                    // one is appended at the end.
                    if (index < 0) current.add(rule) else current[index] = rule
                    store.saveRules(current)
                    store.markSettingsReconnectIfVpnActive()
                    // The dialog is dismissed before render redraws the list.
                    dialog.dismiss()
                    render()
                } catch (error: ProfileImportException) {
                    // Nothing is saved when ProfileImportException is thrown; its message resource
                    // is shown on the value field and the dialog stays open.
                    value.error = getString(error.messageResource)
                }
            }
        }
        dialog.show()
    }
}
