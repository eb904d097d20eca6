/*
 * Reads the stored entries from private preferences as a JSON array, turns them into profile and
 * subscription summaries, and edits profile entries in place. Every write goes through mutate,
 * which reads the array again, applies a change, and saves the whole array back with apply. If the
 * stored text is not a valid JSON array, reads return empty lists and writes do nothing. Every
 * edit matches only entries whose kind is PROFILE.
 */
package com.alrerio.vpn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI

/**
 * Non-UI persistence accessor for the manager entries kept in SharedPreferences
 * under the "stored_entries" key. It owns no state of its own; every call
 * reads/writes that shared key.
 */
object StoredEntriesSettingsStore {
    private const val PREFS_NAME = "MainActivity"
    private const val PREF_ENTRIES = "stored_entries"
    private const val PREF_SELECTED_ID = "selected_entry_id"

    /**
     * Returns null only when the stored text does not parse as a JSON array; a missing key falls
     * back to "[]", which gives an empty array.
     */
    private fun read(context: Context): JSONArray? {
        return runCatching {
            val raw = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_ENTRIES, "[]")
                .orEmpty()
            JSONArray(raw)
        }.getOrNull()
    }

    fun entries(context: Context): List<ManagedEntrySummary> {
        val array = read(context) ?: return emptyList()
        val entries = mutableListOf<ManagedEntrySummary>()
        for (index in 0 until array.length()) {
            // Elements that are not JSON objects are skipped, so one bad element does not fail the
            // whole list.
            val entry = array.optJSONObject(index) ?: continue
            entries += ManagedEntrySummary(
                id = entry.optString("id"),
                kind = entry.optString("kind"),
                source = entry.optString("source"),
                displayName = entry.optString("displayName").ifBlank {
                    // A missing or blank display name becomes the localized local-profile string.
                    context.getString(R.string.local_profile)
                },
                groupTitle = entry.optString("groupTitle").takeIf { it.isNotBlank() },
                updatedAt = entry.optLong("updatedAt", 0L),
                favorite = entry.optBoolean("favorite", false),
                userGroup = entry.optString("userGroup").takeIf { it.isNotBlank() },
            )
        }
        return entries
    }

    /** Imported subscriptions, grouped by their source URL. */
    fun subscriptions(context: Context): List<ManagedSubscriptionSummary> {
        // The title comes from the first non-blank groupTitle in the group, then the URI host,
        // then the raw source if parsing fails or there is no host. maxOf cannot throw here,
        // because groupBy never makes an empty group.
        return entries(context)
            .filter { it.kind == "SUBSCRIPTION" }
            .groupBy { it.source }
            .map { (source, group) ->
                ManagedSubscriptionSummary(
                    source,
                    group
                        .firstOrNull { !it.groupTitle.isNullOrBlank() }
                        ?.groupTitle
                        ?: runCatching { URI(source).host }.getOrNull()?.takeIf { it.isNotBlank() }
                        ?: source,
                    group.size,
                    group.maxOf { it.updatedAt },
                )
            }
    }

    private fun mutate(context: Context, change: (JSONArray) -> Unit) {
        // When the stored data is unreadable, the change is skipped and nothing is written, so
        // that data is left as it was.
        val array = read(context) ?: return
        change(array)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_ENTRIES, array.toString())
            .apply()
    }

    fun setFavorite(context: Context, id: String, favorite: Boolean) = mutate(context) { array ->
        for (index in 0 until array.length()) {
            val entry = array.optJSONObject(index) ?: continue
            // If several profiles share the id, each of them is updated.
            if (entry.optString("id") == id && entry.optString("kind") == "PROFILE") {
                entry.put("favorite", favorite)
            }
        }
    }

    fun setUserGroup(context: Context, id: String, group: String?) = mutate(context) { array ->
        for (index in 0 until array.length()) {
            val entry = array.optJSONObject(index) ?: continue
            if (entry.optString("id") == id && entry.optString("kind") == "PROFILE") {
                // A null or whitespace-only group is stored as an empty string, which entries
                // reads back as null.
                entry.put("userGroup", group?.trim().orEmpty())
            }
        }
    }

    /** Swaps a profile with its neighbour within the profile list. */
    fun moveProfile(context: Context, id: String, direction: Int) {
        // Only single steps up or down are accepted.
        if (direction != -1 && direction != 1) return
        mutate(context) { array ->
            val profileIndices = (0 until array.length()).filter {
                array.optJSONObject(it)?.optString("kind") == "PROFILE"
            }
            // Positions count within the profiles only. For [P1, S, P2], the profile indices are
            // [0, 2]; moving P1 by +1 swaps array slots 0 and 2, and S stays where it is.
            val position = profileIndices.indexOfFirst { array.getJSONObject(it).optString("id") == id }
            if (position < 0) return@mutate
            val swapWith = position + direction
            // Moving the first profile up or the last profile down does nothing.
            if (swapWith !in profileIndices.indices) return@mutate
            val fromIndex = profileIndices[position]
            val toIndex = profileIndices[swapWith]
            val tmp = array.get(fromIndex)
            array.put(fromIndex, array.get(toIndex))
            array.put(toIndex, tmp)
        }
    }
}
