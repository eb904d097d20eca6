/*
 * Builds the account screen in code and switches between three modes: a login form, a registration
 * form with legal consents, and an overview of the signed-in account. Every network call goes
 * through doWork, which runs it on a single background thread and then posts UI updates back to
 * the main thread. The mode, the cached account JSON and the loading flag are shared state that
 * render reads to rebuild the whole view tree. Successful login, registration, device toggles and
 * refreshes all store a fresh api.me() result in account and call render again. Signing in can
 * also offer to move guest support tickets to the account.
 */
package com.alrerio.vpn

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.Executors

class AccountActivity : LocalizedActivity() {
    /**
     * One background thread, so network calls run off the main thread and strictly one after
     * another; it is shut down in onDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val api by lazy { MobileAccountClient(applicationContext) }
    /**
     * mode holds "overview", "login" or "register" and picks which form render builds; account
     * caches the last api.me() response and is null until one loads or after logout.
     */
    private var mode = "overview"; private var account: JSONObject? = null
    /**
     * loading is set and cleared only by doWork and is read by render, so a rebuilt screen still
     * shows the spinner for a task in flight; legalRevision stays blank until loadLegal succeeds,
     * and registration is refused until then.
     */
    private var loading = false; private var legalRevision = ""; private var progressIndicator: ProgressBar? = null
    /**
     * Whether the device list is open; it is kept in the saved instance state so it survives
     * activity recreation.
     */
    private var devicesExpanded = false
    private val ui by lazy { SettingsUi(this) }
    /**
     * A getter rather than a stored value, so each use reads the palette for the current
     * appearance.
     */
    private val palette get() = AppAppearance.palette(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        devicesExpanded = savedInstanceState?.getBoolean("devices_expanded") ?: false
        // Only the exact extras "login" and "register" are honoured; a missing or unknown extra
        // falls back to the overview.
        mode = when (intent.getStringExtra(EXTRA_MODE)) {
            "login" -> "login"
            "register" -> "register"
            else -> "overview"
        }
        // A signed-in user always lands on the overview, even when a login or register screen was
        // requested.
        if (MobileAccountStore.signedIn(this)) mode = "overview"
        render()
        // The first render for a signed-in user shows the loading card until refreshAccount fills
        // in account; the register form needs the legal revision loaded before it can submit.
        if (mode == "overview" && MobileAccountStore.signedIn(this)) refreshAccount()
        if (mode == "register") loadLegal()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the expanded flag is saved; mode is worked out again from the intent and account is
        // fetched again, so a recreated screen starts from the loading card.
        outState.putBoolean("devices_expanded", devicesExpanded)
        super.onSaveInstanceState(outState)
    }

    /**
     * Interrupts any network task still running so it does not outlive the activity.
     */
    override fun onDestroy() { worker.shutdownNow(); super.onDestroy() }

    /**
     * Converts dp to pixels and truncates toward zero, e.g. dp(12) at density 2.625 gives 31.5,
     * which becomes 31.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * Shared label factory: muted text uses the secondary palette color, and font padding is
     * turned off so the 4dp vertical padding alone sets the spacing.
     */
    private fun text(value: String, size: Int = 15, bold: Boolean = false, muted: Boolean = false) = TextView(this).apply {
        this.text = value; textSize = size.toFloat(); setTextColor(if (muted) palette.textMuted else palette.text)
        if (bold) setTypeface(typeface, Typeface.BOLD); includeFontPadding = false; setPadding(0, dp(4), 0, dp(4))
    }
    private fun card() = ui.card().apply { setPadding(dp(16), dp(14), dp(16), dp(14)) }
    /**
     * Builds a rounded, outlined button; the danger style overrides primary for both the
     * background and the text color.
     */
    private fun button(value: String, primary: Boolean = false, danger: Boolean = false, callback: () -> Unit) = Button(this).apply {
        this.text = value; isAllCaps = false; minHeight = dp(50); setPadding(dp(14), dp(10), dp(14), dp(10)); backgroundTintList = null
        val tint = if (danger) palette.delete else palette.accent
        background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setColor(if (danger) palette.deleteSoft else if (primary) palette.accent else palette.accentSoft); setStroke(dp(1), tint) }
        setTextColor(
            when {
                danger -> palette.delete
                !primary -> palette.accent
                // A primary button's text is white only in light mode; other modes use a fixed
                // dark color against the accent fill.
                AppAppearance.mode(this@AccountActivity) == AppThemeMode.LIGHT -> Color.WHITE
                else -> Color.parseColor("#073C2B")
            }
        )
        elevation = 0f; setOnClickListener { callback() }
    }
    private fun input(hint: String, password: Boolean = false) = EditText(this).apply {
        this.hint = hint; setTextColor(palette.text); setHintTextColor(palette.textMuted)
        // The password variation masks the typed characters; callers may still replace inputType
        // afterwards, as the email fields do.
        inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
        isSingleLine = true; minHeight = dp(52); setPadding(dp(14), dp(10), dp(14), dp(10))
        background = GradientDrawable().apply { setColor(palette.surfaceMuted); setStroke(dp(1), palette.border); cornerRadius = dp(12).toFloat() }
    }
    /**
     * Adds a full-width child to the page body with a top margin in dp, 12 by default.
     */
    private fun group(body: LinearLayout, content: View, space: Int = 12) {
        body.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(space) })
    }
    private fun divider(target: LinearLayout) = ui.divider(target, 0)
    private fun caption(body: LinearLayout, @StringRes text: Int) = ui.caption(body, text)
    /**
     * A small status pill: "good" draws it in the accent colors, anything else in muted colors.
     * The text is upper-cased with Locale.ROOT, so the result does not depend on the device
     * language.
     */
    private fun chip(value: String, good: Boolean) = text(value.uppercase(Locale.ROOT), 11, true).apply {
        setTextColor(if (good) palette.accent else palette.textMuted); setPadding(dp(10), dp(4), dp(10), dp(4))
        background = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(if (good) palette.accentSoft else palette.surfaceMuted); setStroke(dp(1), if (good) palette.accent else palette.border) }
    }
    /**
     * Key/value row split by layout weights 1 : 1.3; a blank value is shown as a dash, and the
     * value can be selected and copied.
     */
    private fun infoRow(key: String, value: String): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(6), 0, dp(6))
        addView(text(key, 13, muted = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(12) })
        addView(text(value.ifBlank { "—" }, 14, bold = true).apply { gravity = Gravity.END; setTextIsSelectable(true) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f))
    }
    private fun deviceRow(device: JSONObject): View {
        // optString returns an empty string for a missing key, so an absent or blank name falls
        // back to the generic device label.
        val rawName = device.optString("name"); val name = if (rawName.isNullOrBlank()) getString(R.string.account_device) else rawName
        val deviceId = device.optString("deviceId")
        // A device counts as disabled if either the boolean flag is set or the status string
        // equals "disabled" in any letter case.
        val disabled = device.optBoolean("disabled") || device.optString("status").equals("disabled", ignoreCase = true)
        val adminBlocked = device.optBoolean("adminBlocked")
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(16), dp(10), dp(16), dp(10))
            addView(ImageView(this@AccountActivity).apply { setImageResource(R.drawable.ic_apps); setColorFilter(palette.accent) }, LinearLayout.LayoutParams(dp(24), dp(24)))
            addView(LinearLayout(this@AccountActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(text(name, 15, bold = true))
                // Admin blocking takes precedence over disabled when choosing the status label.
                val statusText = getString(if (adminBlocked) R.string.account_device_admin_blocked else if (disabled) R.string.account_device_disabled else R.string.account_device_active)
                // Platform and status are joined with " · " after blank parts are dropped, e.g.
                // "Android · <active label>", or just the status label when no platform is given.
                addView(text(listOf(device.optString("platform"), statusText).filter { it.isNotBlank() }.joinToString(" · "), 13, muted = true))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(16) })
            // The toggle button appears only when the device has an id and is not admin-blocked,
            // so those devices are shown but cannot be changed from here.
            if (deviceId.isNotBlank() && !adminBlocked) {
                val actionLabel = getString(if (disabled) R.string.account_device_enable else R.string.account_device_disable)
                addView(FrameLayout(this@AccountActivity).apply {
                    isClickable = true; isFocusable = true; contentDescription = "$actionLabel: $name"
                    // The current disabled state is passed as the enable argument, so tapping a
                    // disabled device asks to enable it and tapping an active one asks to disable
                    // it.
                    setOnClickListener { confirmDeviceChange(deviceId, name, disabled) }
                    addView(TextView(this@AccountActivity).apply {
                        // Shows a plus for enabling and a Unicode minus sign for disabling; the
                        // parent FrameLayout gives a 48dp touch target around the 30dp circle.
                        text = if (disabled) "+" else "\u2212"
                        textSize = 19f; setTypeface(typeface, Typeface.BOLD)
                        setTextColor(if (disabled) palette.accent else palette.delete)
                        gravity = Gravity.CENTER
                        isClickable = false
                        isFocusable = false
                        background = GradientDrawable().apply {
                            cornerRadius = dp(15).toFloat()
                            setColor(if (disabled) palette.accentSoft else palette.deleteSoft)
                            setStroke(dp(1), if (disabled) palette.accent else palette.delete)
                        }
                    }, FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER))
                }, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginStart = dp(4) })
            }
        }
    }

    /**
     * Asks for confirmation, then changes the device state; the dialog title also serves as the
     * label of the confirm button.
     */
    private fun confirmDeviceChange(deviceId: String, name: String, enable: Boolean) {
        val title = getString(if (enable) R.string.account_device_enable else R.string.account_device_disable)
        val message = getString(
            if (enable) R.string.account_device_enable_confirm
            else R.string.account_device_disable_confirm,
            name
        )
        BrandedDialog.show(
            this,
            title,
            message,
            title,
            getString(android.R.string.cancel),
            {
                // After the change the whole account is fetched again, and the list is forced open
                // so the user sees the updated row.
                doWork {
                    api.setDeviceEnabled(deviceId, enable)
                    val refreshed = api.me()
                    runOnUiThread {
                        account = refreshed
                        devicesExpanded = true
                        render()
                    }
                }
            }
        )
    }

    /**
     * Rebuilds the whole page for the current mode through ui.show, then appends a fresh progress
     * bar at the bottom.
     */
    private fun render() = ui.show(R.string.account_title) { body ->
        when (mode) { "login" -> loginForm(body); "register" -> registerForm(body); else -> overview(body) }
        // A new bar is created on each render, so progressIndicator always points at the one
        // currently on screen, which doWork then shows or hides.
        progressIndicator = ProgressBar(this).apply { isIndeterminate = true; indeterminateTintList = ColorStateList.valueOf(palette.accent); visibility = if (loading) View.VISIBLE else View.GONE }
        group(body, progressIndicator!!, space = 12)
    }

    private fun loginForm(body: LinearLayout) {
        caption(body, R.string.account_login)
        val form = card().apply {
            addView(text(getString(R.string.account_login_description), 14, muted = true))
            // Replaces the input type set by input() so the keyboard is suited to email addresses.
            val email = input(getString(R.string.account_email)).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
            val password = input(getString(R.string.account_password), true)
            addView(email, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
            addView(password, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
            addView(button(getString(R.string.account_login), true) {
                // Both fields must be non-blank. The email is trimmed before sending but the
                // password is sent exactly as typed. After login the account is loaded, the
                // overview is shown, and a guest transfer is offered; if the account already has
                // subscriptions, the app returns to the main screen once that offer is handled.
                if (email.text.isBlank() || password.text.isBlank()) toast(R.string.account_required)
                else doWork { api.login(email.text.toString().trim(), password.text.toString()); val loaded = api.me(); runOnUiThread { account = loaded; mode = "overview"; render(); if ((loaded.optJSONArray("subscriptions")?.length() ?: 0) > 0) offerGuestTransfer { returnToVpnWithAccountSubscriptions() } else offerGuestTransfer() } }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) })
        }
        group(body, form)
        group(body, ui.card().apply {
            // Switching to register also starts loading the legal revision that the create button
            // requires.
            addView(ui.row(R.drawable.ic_profile_tag, getString(R.string.account_register), getString(R.string.account_register_description), 76) { mode = "register"; render(); loadLegal() })
            ui.divider(this)
            addView(ui.row(R.drawable.ic_back, getString(R.string.account_guest_continue), getString(R.string.account_guest_subtitle), 72) { finish() })
        })
    }

    /**
     * Registration form with four consent checkboxes, links to the legal texts, and a way back to
     * login or guest use.
     */
    private fun registerForm(body: LinearLayout) {
        caption(body, R.string.account_register)
        val form = card().apply {
            addView(text(getString(R.string.account_register_description), 14, muted = true))
            val nick = input(getString(R.string.account_nickname))
            val email = input(getString(R.string.account_email)).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
            val password = input(getString(R.string.account_password), true)
            addView(nick, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) }); addView(email, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) }); addView(password, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
            val terms = CheckBox(this@AccountActivity).apply { text = getString(R.string.account_terms_consent); setTextColor(palette.text); buttonTintList = ColorStateList.valueOf(palette.accent) }
            val use = CheckBox(this@AccountActivity).apply { text = getString(R.string.account_use_consent); setTextColor(palette.text); buttonTintList = ColorStateList.valueOf(palette.accent) }
            val privacy = CheckBox(this@AccountActivity).apply { text = getString(R.string.account_privacy_consent); setTextColor(palette.text); buttonTintList = ColorStateList.valueOf(palette.accent) }
            val age = CheckBox(this@AccountActivity).apply { text = getString(R.string.account_age_consent); setTextColor(palette.text); buttonTintList = ColorStateList.valueOf(palette.accent) }
            addView(terms, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) }); addView(use); addView(privacy); addView(age)
            addView(button(getString(R.string.account_create), true) {
                // Rejected with one shared message if any text field is blank, the password is
                // shorter than 8 characters, or any checkbox is unchecked; e.g. a 7-character
                // password is refused before any network call. If the legal revision has not
                // arrived yet, the user is told and the load is retried.
                if (nick.text.isBlank() || email.text.isBlank() || password.text.length < 8 || !(terms.isChecked && use.isChecked && privacy.isChecked && age.isChecked)) toast(R.string.account_required)
                else if (legalRevision.isBlank()) { toast(R.string.account_legal_loading); loadLegal() }
                else {
                    val nickname = nick.text.toString().trim(); val address = email.text.toString().trim(); val secret = password.text.toString()
                    // Every consent is sent as true, because reaching this branch requires all
                    // four boxes to be checked; the same legal revision is recorded for the terms,
                    // acceptable use and privacy versions.
                    val consents = JSONObject()
                        .put("termsAccepted", true)
                        .put("acceptableUseAccepted", true)
                        .put("privacyAcknowledged", true)
                        .put("age18Confirmed", true)
                        .put("versions", JSONObject().put("terms", legalRevision).put("acceptable_use", legalRevision).put("privacy", legalRevision))
                    // Same post-sign-in sequence as login: load the account, switch to the
                    // overview, then offer the guest transfer and possibly return to the main
                    // screen.
                    doWork { api.register(nickname, address, secret, consents); val loaded = api.me(); runOnUiThread { account = loaded; mode = "overview"; render(); if ((loaded.optJSONArray("subscriptions")?.length() ?: 0) > 0) offerGuestTransfer { returnToVpnWithAccountSubscriptions() } else offerGuestTransfer() } }
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        }
        group(body, form)
        caption(body, R.string.account_legal_section)
        group(body, ui.card().apply {
            // Each legal row opens its document in an external viewer through ACTION_VIEW.
            addView(ui.row(R.drawable.ic_info, getString(R.string.account_read_legal), getString(R.string.account_terms_consent), 72) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/terms"))) })
            ui.divider(this)
            addView(ui.row(R.drawable.ic_info, getString(R.string.account_read_use), getString(R.string.account_use_consent), 72) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/acceptable-use"))) })
            ui.divider(this)
            addView(ui.row(R.drawable.ic_info, getString(R.string.account_read_privacy), getString(R.string.account_privacy_consent), 72) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/privacy"))) })
        }, space = 4)
        group(body, ui.card().apply {
            addView(ui.row(R.drawable.ic_profile_tag, getString(R.string.account_login), getString(R.string.account_login_description), 76) { mode = "login"; render() })
            ui.divider(this)
            addView(ui.row(R.drawable.ic_back, getString(R.string.account_guest_continue), getString(R.string.account_guest_subtitle), 72) { finish() })
        })
    }

    /**
     * Three outcomes: a signed-out card with login and register buttons, a loading card while
     * account is still null, or the full account overview.
     */
    private fun overview(body: LinearLayout) {
        if (!MobileAccountStore.signedIn(this)) {
            caption(body, R.string.account_title)
            val signedOut = card().apply { addView(text("VpnClient", 20, true)); addView(text(getString(R.string.account_not_signed_in), 14, muted = true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
                addView(button(getString(R.string.account_login), true) { mode = "login"; render() }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
                addView(button(getString(R.string.account_register), false) { mode = "register"; render(); loadLegal() }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
            }
            group(body, signedOut, space = 4); return
        }
        // Signed in but no data yet, for example after recreation or a failed refresh: shows
        // reload and logout so the user is not stuck.
        val data = account ?: run {
            caption(body, R.string.account_title)
            val loading = card().apply {
                addView(text(getString(R.string.account_loading), 15, muted = true))
                addView(button(getString(R.string.account_reload), false) { refreshAccount() }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
                addView(button(getString(R.string.account_logout), false, true) { logout() }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
            }
            group(body, loading, space = 4); return
        }
        // Missing sections become empty objects, so every opt call below returns its default
        // instead of failing.
        val user = data.optJSONObject("user") ?: JSONObject(); val sub = data.optJSONObject("subscription") ?: JSONObject(); val traffic = data.optJSONObject("traffic") ?: JSONObject(); val devices = data.optJSONObject("devices") ?: JSONObject()

        caption(body, R.string.account_profile_section)
        group(body, card().apply {
            addView(text(user.optString("nickname", "VpnClient"), 21, true)); addView(text(user.optString("email"), 14, muted = true))
            addView(infoRow("GHID", user.optString("accountId"))); val status = user.optString("status")
            // The chip uses the "good" style only when the status equals "active", ignoring case.
            addView(LinearLayout(this@AccountActivity).apply { gravity = Gravity.CENTER_VERTICAL; addView(text(getString(R.string.account_status), 13, muted = true), LinearLayout.LayoutParams(0, -2, 1f)); addView(chip(status, status.equals("active", true))) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
        }, space = 4)

        caption(body, R.string.account_subscription)
        group(body, card().apply {
            addView(text(sub.optString("plan", getString(R.string.account_no_subscription)), 18, true))
            divider(this)
            // Android's org.json optString turns a JSON null into the text "null", so both that
            // and blank are shown as no expiry.
            addView(infoRow(getString(R.string.account_expires), sub.optString("expires").let { if (it.isBlank() || it == "null") getString(R.string.account_no_expiry) else it }))
            // Uses accessStatus when present and otherwise tokenStatus.
            addView(infoRow(getString(R.string.account_access), sub.optString("accessStatus", sub.optString("tokenStatus"))))
            addView(infoRow(getString(R.string.account_traffic), "${traffic.optString("used", "—")} / ${traffic.optString("limit", "—")}"))
            val limit = devices.opt("limit")
            // A missing or JSON-null limit shows as unlimited, e.g. used 2 with limit null gives
            // "2 / <unlimited label>" and with limit 5 gives "2 / 5".
            addView(infoRow(getString(R.string.account_devices), "${devices.optInt("used")} / ${if (limit == null || limit == JSONObject.NULL) getString(R.string.account_unlimited) else limit}"))
        }, space = 4)

        // Shown only when the account has no subscriptions at all, pointing the user to the web
        // portal to activate one.
        if ((data.optJSONArray("subscriptions")?.length() ?: 0) == 0) group(body, card().apply {
            addView(text(getString(R.string.account_activation_hint), 13, muted = true))
            addView(button(getString(R.string.account_activate_subscription), true) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://user.portal.example")))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        })

        val subscriptions: JSONArray = data.optJSONArray("subscriptions") ?: JSONArray()
        // The per-subscription list appears only for two or more entries, since a single one is
        // already covered by the summary card.
        if (subscriptions.length() > 1) {
            caption(body, R.string.account_all_subscriptions)
            group(body, ui.card().apply {
                for (index in 0 until subscriptions.length()) {
                    // Entries that are not JSON objects are skipped; the divider goes before every
                    // entry except index 0, so a skipped first entry leaves the next one starting
                    // with a divider.
                    val item = subscriptions.optJSONObject(index) ?: continue
                    if (index > 0) ui.divider(this, 16)
                    addView(LinearLayout(this@AccountActivity).apply {
                        orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(12))
                        addView(text(item.optString("plan"), 15, true))
                        addView(text("${item.optString("tokenStatus")} · ${item.optString("expires", "—")}", 13, muted = true))
                        val used = item.optInt("deviceUsed")
                        val limit = item.opt("deviceLimit")
                        addView(text(
                            getString(R.string.account_devices) +
                                ": $used / ${if (limit == null || limit == JSONObject.NULL) getString(R.string.account_unlimited) else limit}",
                            13,
                            muted = true
                        ))
                    })
                }
            }, space = 4)
        }

        caption(body, R.string.account_device_list)
        // The device section is a collapsible card: a header with a count and a chevron, plus a
        // body that starts open or closed according to devicesExpanded.
        val deviceItems = devices.optJSONArray("items") ?: JSONArray()
        group(body, ui.card().apply {
            val deviceBody = LinearLayout(this@AccountActivity).apply {
                orientation = LinearLayout.VERTICAL
                visibility = if (devicesExpanded) View.VISIBLE else View.GONE
            }
            val chevron = ImageView(this@AccountActivity).apply {
                setImageResource(R.drawable.ic_chevron_right)
                setColorFilter(palette.textMuted)
                // The chevron points right when collapsed and is turned 90 degrees to point down
                // when expanded.
                rotation = if (devicesExpanded) 90f else 0f
            }
            addView(LinearLayout(this@AccountActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(12), dp(16), dp(12))
                isClickable = true
                isFocusable = true
                addView(ImageView(this@AccountActivity).apply {
                    setImageResource(R.drawable.ic_apps)
                    setColorFilter(palette.accent)
                }, LinearLayout.LayoutParams(dp(26), dp(26)))
                addView(LinearLayout(this@AccountActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(text(getString(R.string.account_device_list), 16, bold = true))
                    addView(text(getString(R.string.account_devices_count, deviceItems.length()), 13, muted = true))
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(16) })
                addView(chevron, LinearLayout.LayoutParams(dp(20), dp(20)))
                // The accessibility description states both the action a tap will take and the
                // device count.
                contentDescription = "${getString(if (devicesExpanded) R.string.account_collapse_devices else R.string.account_expand_devices)}, ${getString(R.string.account_devices_count, deviceItems.length())}"
                setOnClickListener {
                    // Toggling updates the existing views in place instead of calling render, so
                    // the rest of the page is not rebuilt; the new state is also kept for a later
                    // render or recreation.
                    devicesExpanded = !devicesExpanded
                    deviceBody.visibility = if (devicesExpanded) View.VISIBLE else View.GONE
                    chevron.rotation = if (devicesExpanded) 90f else 0f
                    contentDescription = "${getString(if (devicesExpanded) R.string.account_collapse_devices else R.string.account_expand_devices)}, ${getString(R.string.account_devices_count, deviceItems.length())}"
                }
            })
            // An empty list shows a message inside the collapsible body rather than hiding the
            // section.
            if (deviceItems.length() == 0) {
                deviceBody.addView(text(getString(R.string.account_no_devices), 13, muted = true).apply {
                    setPadding(dp(16), dp(12), dp(16), dp(12))
                })
            }
            for (index in 0 until deviceItems.length()) {
                val device = deviceItems.optJSONObject(index) ?: continue
                // A divider precedes every row, including the first, which separates it from the
                // header.
                ui.divider(deviceBody)
                deviceBody.addView(deviceRow(device))
            }
            addView(deviceBody)
        }, space = 4)

        caption(body, R.string.account_actions_section)
        group(body, button(getString(R.string.account_open_support), true) { startActivity(Intent(this@AccountActivity, SupportActivity::class.java)) }, space = 4)
        group(body, ui.card().apply {
            addView(ui.row(R.drawable.ic_globe, getString(R.string.account_open_portal), getString(R.string.account_portal_subtitle), 72) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://user.portal.example"))) })
            // The transfer row appears only while a guest token is stored on the device.
            if (GuestSupportStorage.token(this@AccountActivity) != null) {
                ui.divider(this)
                addView(ui.row(R.drawable.ic_support, getString(R.string.account_transfer_guest), getString(R.string.account_transfer_subtitle), 76) { offerGuestTransfer() })
            }
            ui.divider(this)
            // Manual reload; it is ignored while another doWork task is running.
            addView(ui.row(R.drawable.ic_diagnostics, getString(R.string.account_reload), getString(R.string.account_reload_subtitle), 72) { refreshAccount() })
        })
        group(body, button(getString(R.string.account_logout), false, true) { logout() })
    }

    /**
     * Brings the existing main screen to the front instead of stacking a new one, asks it to sync
     * account subscriptions, and closes this screen.
     */
    private fun returnToVpnWithAccountSubscriptions() {
        startActivity(Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_SYNC_ACCOUNT, true)
        })
        finish()
    }

    /**
     * onComplete runs whenever the flow ends without an error: when there is no guest token, when
     * there are no tickets, after a successful claim, on the negative button, or when the dialog
     * is cancelled.
     */
    private fun offerGuestTransfer(onComplete: (() -> Unit)? = null) {
        val token = GuestSupportStorage.token(this) ?: run {
            onComplete?.invoke()
            return
        }
        // With a token but zero tickets there is nothing to move, so no dialog is shown and the
        // flow continues at once.
        val count = GuestSupportStorage.tickets(this).length()
        if (count == 0) {
            onComplete?.invoke()
            return
        }
        BrandedDialog.show(
            this,
            getString(R.string.account_transfer_guest),
            getString(R.string.account_transfer_confirm, count),
            getString(R.string.account_transfer_action),
            getString(android.R.string.cancel),
            { doWork {
                // The stored guest data is reset only after the claim call returns; if the claim
                // throws, doWork shows the error and onComplete is not called.
                val transferred = api.claimGuest(token)
                GuestSupportStorage.resetAfterClaim(this)
                runOnUiThread {
                    Toast.makeText(this, getString(R.string.account_transferred, transferred), Toast.LENGTH_LONG).show()
                    onComplete?.invoke()
                }
            } },
            { onComplete?.invoke() }
        ).setOnCancelListener { onComplete?.invoke() }
    }

    /**
     * Replaces the cached account with a fresh api.me() result and rebuilds the page; on failure
     * the old data and layout stay as they are.
     */
    private fun refreshAccount() = doWork { val loaded = api.me(); runOnUiThread { account = loaded; render() } }
    /**
     * Stores only the revision field; optString gives an empty string when it is missing, which
     * keeps registration blocked.
     */
    private fun loadLegal() = doWork { val legal = api.legal(); runOnUiThread { legalRevision = legal.optString("revision") } }
    /**
     * Confirms first, then clears the local state and shows the login form whether or not the
     * server call worked.
     */
    private fun logout() = AlertDialog.Builder(this).setTitle(R.string.account_logout).setMessage(R.string.account_logout_confirm).setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.account_logout) { _, _ ->
        doWork {
            // runCatching captures any failure of the remote logout, so the UI still switches to
            // login and only a warning toast differs.
            val remoteLogoutSucceeded = runCatching { api.logout() }.isSuccess
            runOnUiThread {
                account = null
                mode = "login"
                render()
                if (!remoteLogoutSucceeded) {
                    Toast.makeText(this, R.string.account_logout_offline, Toast.LENGTH_LONG).show()
                }
            }
        }
    }.show()
    private fun toast(@StringRes id: Int) = Toast.makeText(this, id, Toast.LENGTH_LONG).show()
    /**
     * Runs a network action on the worker thread with a single-flight guard: while loading is
     * true, further calls return immediately and do nothing.
     */
    private fun doWork(action: () -> Unit) {
        if (loading) return
        // Runs on the main thread before the task is queued, so the flag and the spinner change
        // before the work starts.
        loading = true; progressIndicator?.visibility = View.VISIBLE
        worker.execute {
            // Any exception becomes a toast with its message, or a generic network error if it has
            // none; finally always clears loading, so a failed task never leaves later actions
            // blocked.
            try { action() } catch (error: Exception) { runOnUiThread { Toast.makeText(this, error.message ?: getString(R.string.account_network_error), Toast.LENGTH_LONG).show() } }
            finally { runOnUiThread { loading = false; progressIndicator?.visibility = View.GONE } }
        }
    }

    /**
     * Intent extra key for the starting mode; the values "login" and "register" are read in
     * onCreate.
     */
    companion object { const val EXTRA_MODE = "account_open_mode" }
}
