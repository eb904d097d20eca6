/*
 * Checks the main screen's clipboard import and its entry list under Robolectric. Each test copies
 * text, taps From the clipboard, and compares the latest toast, StoredEntriesSettingsStore and the
 * raw stored_entries JSON in the MainActivity preferences. Entries keep the order they were added
 * in. The first entry added becomes selected, and deleting the selected entry must remove the
 * selection key.
 */
package com.alrerio.vpn

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * A getter, so each read fetches the preference file again and sees what the activity has
     * written since the test began.
     */
    private val prefs get() = app.getSharedPreferences("MainActivity", 0)

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun paste(activity: MainActivity, text: String) {
        copyToClipboard(text)
        activity.clickText("From the clipboard")
    }

    @Test
    fun addsALinkAndJsonProfilesFromTheClipboard() {
        val activity = open()
        paste(activity, VLESS_LINK)
        assertEquals("VLESS profile added", ShadowToast.getTextOfLatestToast())
        // One paste of a two-element JSON array must add two entries; the second profile is
        // renamed so all three names differ.
        paste(activity, "[${jsonProfile(1080)}, ${jsonProfile(1081).replace("Local JSON", "Second")}]")
        assertEquals("2 JSON profiles added", ShadowToast.getTextOfLatestToast())
        val entries = StoredEntriesSettingsStore.entries(activity)
        assertEquals(listOf("Test Server", "Local JSON", "Second"), entries.map { it.displayName })
        assertTrue(entries.all { it.kind == "PROFILE" })
        assertTrue(activity.texts().containsAll(listOf("Test Server", "Local JSON", "Second")))
        val stored = JSONArray(prefs.getString("stored_entries", "[]"))
        // The link is stored exactly as pasted, while JSON entries are stored with the
        // JSON_PROFILE type name.
        assertEquals(VLESS_LINK, stored.getJSONObject(0).getString("link"))
        assertEquals(ImportedDataType.JSON_PROFILE.name, stored.getJSONObject(1).getString("type"))
    }

    @Test
    fun emptyClipboardAndUnknownDataGiveTheirMessages() {
        val activity = open()
        paste(activity, "")
        assertEquals("The clipboard is empty", ShadowToast.getTextOfLatestToast())
        paste(activity, "just some words")
        assertEquals("Could not recognize the data format", ShadowToast.getTextOfLatestToast())
        // This vless text must get the invalid-profile message, which differs from the message for
        // unrecognised data, and none of the three pastes may store an entry.
        paste(activity, "vless://not-a-uuid@host:443")
        assertEquals("The profile is invalid", ShadowToast.getTextOfLatestToast())
        assertTrue(StoredEntriesSettingsStore.entries(activity).isEmpty())
    }

    @Test
    fun selectsAndDeletesEntries() {
        val activity = open()
        paste(activity, VLESS_LINK)
        paste(activity, jsonProfile(1080))
        val (first, second) = StoredEntriesSettingsStore.entries(activity).map { it.id }
        // Adding the first entry selects it, and the second add must leave that selection in
        // place.
        assertEquals(first, prefs.getString("selected_entry_id", null))
        activity.clickText("Local JSON")
        assertEquals(second, prefs.getString("selected_entry_id", null))
        // Index 1 picks the second Delete entry control, the selected Local JSON entry, so the
        // selection key must be removed rather than moved to the first entry.
        activity.clickDescription("Delete entry", 1)
        assertEquals(listOf(first), StoredEntriesSettingsStore.entries(activity).map { it.id })
        assertFalse(prefs.contains("selected_entry_id"))
        assertFalse(activity.texts().contains("Local JSON"))
    }
}
