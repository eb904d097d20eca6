/*
 * Shows one of three screens, picked in render from the sign-in state and openTicket: guest
 * tickets, the account's ticket list, or one open ticket. Every server call goes through work on a
 * single worker thread, and its results come back on the UI thread, where the fields change and
 * render rebuilds the screen. tickets holds the last list loaded and openTicket the ticket on
 * view; onResume renders from them at once and, when signed in, reloads the list. Actions inside a
 * ticket send the change and then load the ticket again through showTicket, so the view shows the
 * server's state.
 */
package com.alrerio.vpn

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Support tickets. Signed in, the tickets live on the account server: list, new ticket, an open
 * ticket with its messages, attachments and a reply, continuing in Telegram or back in the app and
 * attaching the last diagnostics report. Signed out, guest tickets go to the server under the guest
 * token, with a copy on the device, until an account claims them.
 */
class SupportActivity : LocalizedActivity() {
    /**
     * A single thread, so requests run in the order they were made; onDestroy shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Created on first use, with the application context.
     */
    private val api by lazy { MobileAccountClient(applicationContext) }
    private lateinit var ui: SettingsUi
    /**
     * The last list loaded from the server; it starts empty, so the first render shows no tickets
     * until reloadTickets returns.
     */
    private var tickets = JSONArray()
    /**
     * Non-null while a ticket is shown, which makes render pick the ticket view.
     */
    private var openTicket: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = SettingsUi(this)
    }

    override fun onResume() {
        super.onResume()
        // Renders first from the fields, so the screen appears before the reload returns.
        render()
        // Guest tickets come from device storage and need no reload.
        if (MobileAccountStore.signedIn(this)) reloadTickets()
    }

    override fun onDestroy() {
        // Drops queued requests and interrupts the running one.
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun render() {
        val ticket = openTicket
        // The sign-in check comes first, so after signing out the guest screen shows even if a
        // ticket was open.
        when {
            !MobileAccountStore.signedIn(this) -> guest()
            ticket != null -> ticketView(ticket)
            else -> account()
        }
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /** Runs the request off the main thread; a failure shows the server's message. */
    private fun work(action: () -> Unit) = worker.execute {
        try {
            action()
        } catch (error: Exception) {
            // Failures appear as a toast with the error's message, or a generic network error text
            // when it has none.
            runOnUiThread { toast(error.message ?: getString(R.string.support_network_error)) }
        }
    }

    private fun reloadTickets() = work {
        val loaded = api.tickets()
        // The list is always kept, but rendered only when no ticket is open, so a reload does not
        // replace the ticket on view.
        runOnUiThread { tickets = loaded; if (openTicket == null) render() }
    }

    private fun openTicket(id: Long) = work { showTicket(id) }

    /** Loads the ticket and shows it; called on the worker. */
    private fun showTicket(id: Long) {
        // The response holds the ticket under "ticket".
        val loaded = api.ticket(id).getJSONObject("ticket")
        // Setting openTicket switches render to the ticket view with fresh data.
        runOnUiThread { openTicket = loaded; render() }
    }

    private fun account() = ui.show(R.string.support_chat) { body ->
        ui.caption(body, R.string.support_account_title)
        body.addView(ui.label(getString(R.string.support_account_notice), 13, color = ui.muted))
        body.addView(ui.card().apply {
            addView(ui.row(R.drawable.ic_support, getString(R.string.support_new_ticket), getString(R.string.support_description_hint)) { newTicket() })
            // The report row appears only when a diagnostics report file exists.
            latestReport()?.let { report ->
                ui.divider(this)
                addView(ui.row(R.drawable.ic_diagnostics, getString(R.string.support_send_report), report.name) { sendReport(report) })
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(12) })
        ticketList(body, tickets) { ticket ->
            ui.row(R.drawable.ic_support, ticket.optString("subject"), "${statusLabel(ticket)} · ${channelLabel(ticket)}") {
                // A tap loads the full ticket from the server before showing it.
                openTicket(ticket.getLong("id"))
            }
        }
    }

    private fun ticketList(body: LinearLayout, items: JSONArray, row: (JSONObject) -> View) {
        ui.caption(body, R.string.support_history_mode)
        // An empty list shows a note and no card.
        if (items.length() == 0) {
            body.addView(ui.label(getString(R.string.support_no_tickets), 14, color = ui.muted))
            return
        }
        val list = ui.card()
        for (index in 0 until items.length()) {
            val ticket = items.optJSONObject(index) ?: continue
            if (index > 0) ui.divider(list)
            list.addView(row(ticket))
        }
        body.addView(list)
    }

    /**
     * Example: "in_progress" or "progress" shows in progress, "closed" shows closed, and any other
     * or missing status shows open.
     */
    private fun statusLabel(ticket: JSONObject) = getString(when (ticket.optString("status")) {
        "closed" -> R.string.support_status_closed_label
        "in_progress", "progress" -> R.string.support_status_progress_label
        else -> R.string.support_status_open_label
    })

    /**
     * A missing or unknown channel is shown as the app channel.
     */
    private fun channelLabel(ticket: JSONObject) = getString(when (ticket.optString("channel")) {
        "telegram" -> R.string.support_channel_telegram_label
        "portal" -> R.string.support_channel_portal_label
        else -> R.string.support_channel_app_label
    })

    private fun ticketView(ticket: JSONObject) = ui.show(R.string.support_chat) { body ->
        val id = ticket.getLong("id")
        body.addView(ui.label(ticket.optString("subject"), 20, true))
        body.addView(ui.label("${statusLabel(ticket)} · ${channelLabel(ticket)}", 13, color = ui.muted))
        val messages = ticket.optJSONArray("messages") ?: JSONArray()
        for (index in 0 until messages.length()) {
            val message = messages.optJSONObject(index) ?: continue
            // Only messages whose author is "user" are labelled as the user's; any other author
            // shows as the support team.
            val mine = message.optString("author") == "user"
            body.addView(ui.card().apply {
                setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
                addView(ui.label(getString(if (mine) R.string.support_you else R.string.support_team), 12, true, ui.accent))
                addView(ui.label(message.optString("body"), 15))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })
        }
        val files = ticket.optJSONArray("attachments") ?: JSONArray()
        if (files.length() > 0) body.addView(ui.card().apply {
            for (index in 0 until files.length()) {
                val file = files.optJSONObject(index) ?: continue
                if (index > 0) ui.divider(this)
                // The size is shown in bytes, as the server reports it.
                addView(ui.row(R.drawable.ic_diagnostics, file.optString("name"), "${file.optLong("size")} B") { download(id, file) })
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })
        // A closed ticket gets no reply box and no channel actions.
        if (ticket.optString("status") == "closed") {
            body.addView(ui.label(getString(R.string.support_closed), 14, color = ui.muted))
        } else {
            val reply = EditText(this).apply { hint = getString(R.string.support_reply_hint); minLines = 2 }
            body.addView(reply, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(12) })
            body.addView(ui.card().apply {
                addView(ui.row(R.drawable.ic_support, getString(R.string.support_send), getString(R.string.support_reply_hint)) {
                    val text = reply.text.toString().trim()
                    // Blank replies are ignored; after sending, the ticket is loaded again so the
                    // new message shows.
                    if (text.isNotEmpty()) work { api.sendMessage(id, text); showTicket(id) }
                })
                ui.divider(this)
                addView(ui.row(R.drawable.ic_globe, getString(R.string.support_continue_telegram), getString(R.string.support_telegram_subtitle)) {
                    work {
                        // The server returns the address to continue on; the ticket is reloaded
                        // before it is opened so the shown channel is current.
                        val url = api.continueTelegram(id)
                        showTicket(id)
                        runOnUiThread { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    }
                })
                // Switching back to the app is offered only while the channel is telegram.
                if (ticket.optString("channel") == "telegram") {
                    ui.divider(this)
                    addView(ui.row(R.drawable.ic_support, getString(R.string.support_switch_app), getString(R.string.support_channel_app_label)) {
                        work { api.setChannel(id, "app"); showTicket(id) }
                    })
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })
        }
        body.addView(ui.card().apply {
            addView(ui.row(R.drawable.ic_back, getString(R.string.support_history_mode), getString(R.string.support_account_title)) {
                // Shows the cached list at once, then reloads it from the server.
                openTicket = null
                render()
                reloadTickets()
            })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(12) })
    }

    /** Saves the attachment in the app's files under its own name. */
    private fun download(ticketId: Long, file: JSONObject) = work {
        val bytes = api.downloadAttachment(ticketId, file.getLong("id"))
        // File(name).name keeps only the last part of the server's name, so the file lands
        // directly in filesDir; a file of the same name is overwritten.
        val saved = File(filesDir, File(file.optString("name")).name).apply { writeBytes(bytes) }
        runOnUiThread { toast(getString(R.string.support_file_saved, saved.name)) }
    }

    /** Asks for a subject and a description, then hands them on. */
    private fun ticketForm(send: (String, String) -> Unit) {
        val subject = EditText(this).apply { hint = getString(R.string.support_subject_hint); setSingleLine(true) }
        val description = EditText(this).apply {
            hint = getString(R.string.support_description_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0)
            addView(subject)
            addView(description)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.support_new_ticket)
            .setView(box)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.support_send) { _, _ ->
                if (subject.text.isBlank() || description.text.isBlank()) toast(getString(R.string.support_invalid_ticket))
                else send(subject.text.toString().trim(), description.text.toString().trim())
            }
            .show()
    }

    private fun newTicket() = ticketForm { subject, description ->
        work {
            // The created ticket is shown straight from the response, without a reload.
            val ticket = api.createTicket(subject, description)
            runOnUiThread { openTicket = ticket; render() }
        }
    }

    /**
     * The newest .json file by modified time in the diagnostics folder, or null when the folder is
     * missing or has none.
     */
    private fun latestReport(): File? =
        File(filesDir, "diagnostics").listFiles { file -> file.name.endsWith(".json") }?.maxByOrNull { it.lastModified() }

    /** Opens a ticket for the report and attaches the report file to it. */
    private fun sendReport(report: File) {
        // Files over 10 * 1024 * 1024 = 10,485,760 bytes are refused before any request.
        if (report.length() > 10L * 1024 * 1024) return toast(getString(R.string.support_report_too_large))
        work {
            // The ticket is created first because the upload needs its id.
            val ticket = api.createTicket(getString(R.string.support_report_subject), getString(R.string.support_report_description), report.name)
            // The report is read and sent as text.
            api.uploadReport(ticket.getLong("id"), report.name, report.readText())
            showTicket(ticket.getLong("id"))
            runOnUiThread { toast(getString(R.string.report_uploaded)) }
        }
    }

    private fun guest() = ui.show(R.string.support_chat) { body ->
        ui.caption(body, R.string.support_guest_title)
        body.addView(ui.label(getString(R.string.support_guest_notice), 13, color = ui.muted))
        body.addView(ui.card().apply {
            addView(ui.row(R.drawable.ic_support, getString(R.string.support_new_ticket), getString(R.string.support_local_note)) {
                ticketForm { subject, description ->
                    GuestSupportStorage.add(this@SupportActivity, subject, description)
                    render()
                    // Read after add, which comes first.
                    val token = GuestSupportStorage.token(this@SupportActivity)!!
                    // A failed send shows only a toast; the list is not rendered again.
                    work { api.createGuestTicket(token, subject, description) }
                }
            })
            ui.divider(this)
            addView(ui.row(R.drawable.ic_profile_tag, getString(R.string.support_sign_in), getString(R.string.support_account_note)) {
                // Opens the account screen in login mode; on return, onResume renders again and
                // reloads tickets if signed in.
                startActivity(Intent(this@SupportActivity, AccountActivity::class.java).putExtra(AccountActivity.EXTRA_MODE, "login"))
            })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(12) })
        // Guest tickets are read from device storage, and a tap shows the full description in a
        // dialog.
        ticketList(body, GuestSupportStorage.tickets(this)) { ticket ->
            ui.row(R.drawable.ic_support, ticket.optString("subject"), ticket.optString("body")) {
                AlertDialog.Builder(this).setTitle(ticket.optString("subject")).setMessage(ticket.optString("body")).setPositiveButton(android.R.string.ok, null).show()
            }
        }
    }
}
