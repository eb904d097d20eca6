package com.alrerio.vpn

import android.content.Context
import android.provider.Settings
import java.net.URI
import java.util.UUID
import org.json.JSONObject

/** Device and installation identifiers. */
object DeviceIdentity {
    private const val PREFS = "alrerio_device_identity"
    private const val KEY = "installation_id"

    /**
     * Returns the stored UUID. A missing or unparsable value is replaced by a new random UUID, so
     * the id changes once in that case.
     */
    fun installationId(context: Context): String {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = preferences.getString(KEY, null)
            ?.takeIf { runCatching { UUID.fromString(it) }.isSuccess }
        if (existing != null) return existing
        return UUID.randomUUID().toString().also {
            // apply() writes in the background, and the new id is returned at once.
            preferences.edit().putString(KEY, it).apply()
        }
    }

    /** Android ID when usable; the installation UUID is the fallback. */
    fun hardwareId(context: Context): String =
        runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.trim()?.lowercase()
            ?.takeIf { it.length in 8..128 && it != "9774d56d682e549c" && it.none(Char::isISOControl) }
            ?: installationId(context)

    /** Hosts whose HTTPS subscription URLs count as canonical. */
    private val MANAGED_FEED_HOSTS = setOf("feed.vpnvendor.example", "admin.vpnvendor.example")

    /**
     * Only https in any case, with a lowercased host in the set, counts. Port, path and query are
     * ignored, and an unparsable URL gives false.
     */
    fun isCanonicalSubscription(url: String): Boolean =
        runCatching {
            val uri = URI(url.trim())
            val host = uri.host?.lowercase()
            "https".equals(uri.scheme, ignoreCase = true) &&
                host != null && host in MANAGED_FEED_HOSTS
        }.getOrDefault(false)

    /** Reads a non-blank string `code` from `error` or, failing that, from the top level of a JSON body. */
    fun serverErrorCode(body: String): String? =
        runCatching {
            // Invalid JSON or a non-object body gives null. Non-string codes are skipped.
            val root = JSONObject(body)
            val error = root.optJSONObject("error")
            (error?.opt("code") as? String)?.trim()?.takeIf(String::isNotBlank)
                ?: (root.opt("code") as? String)?.trim()?.takeIf(String::isNotBlank)
        }.getOrNull()
}
