/*
 * Helpers that act on Robolectric activities and dialogs as a user would: find views by flattening
 * the view tree, click by text or content description, and answer dialogs. After each action they
 * run pending main-looper work, so its effects show before the next assertion.
 */
package com.alrerio.vpn

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Depth first, each view ahead of its children, starting with the receiver itself.
 */
fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allViews() } } ?: emptyList())

fun Activity.views(): List<View> = window.decorView.allViews()

fun Activity.texts(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Clicks the nearest clickable view that holds the text. */
fun Activity.clickText(text: String) {
    // first throws when no TextView holds exactly this text.
    var view: View? = views().filterIsInstance<TextView>().first { it.text.toString() == text }
    // Climbs to the nearest clickable ancestor. If none exists, view ends as null and the !! below
    // throws.
    while (view != null && !view.isClickable) view = view.parent as? View
    view!!.performClick()
    idle()
}

fun Activity.clickDescription(description: String, index: Int = 0) {
    // index picks among several views sharing a description. An index out of range throws.
    views().filter { it.contentDescription?.toString() == description }[index].performClick()
    idle()
}

fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

fun AlertDialog.input(): EditText = window!!.decorView.allViews().filterIsInstance<EditText>().first()

fun AlertDialog.clickPositive() {
    getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

/** Runs the main looper's work due in the next seconds of its clock. */
fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds))
