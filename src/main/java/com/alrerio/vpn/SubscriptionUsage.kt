/*
 * Parses semicolon-separated key=value text into upload, download, and total byte counts and an
 * expiry time, all defaulting to zero.
 */
package com.alrerio.vpn

data class SubscriptionUsage(
    val uploadBytes: Long = 0,
    val downloadBytes: Long = 0,
    val totalBytes: Long = 0,
    val expiresAtEpochSeconds: Long = 0,
) {
    val usedBytes: Long get() = uploadBytes + downloadBytes

    companion object {
        fun parse(raw: String?): SubscriptionUsage? {
            if (raw.isNullOrBlank()) return null
            val values = raw.split(';').mapNotNull { field ->
                val separator = field.indexOf('=')
                // Fields with no '=' or an empty key are dropped.
                if (separator <= 0) return@mapNotNull null
                val key = field.substring(0, separator).trim().lowercase()
                val value = field.substring(separator + 1).trim().toLongOrNull()
                    ?: return@mapNotNull null
                // Negative values are clamped to zero; when a key repeats, toMap keeps the last
                // value.
                key to value.coerceAtLeast(0)
            }.toMap()
            // Returns null if none of the four known keys appears. For example, "upload=10;
            // download=20; total=100" gives usedBytes 30 and expiry 0.
            if (values.keys.none { it in setOf("upload", "download", "total", "expire") }) {
                return null
            }
            return SubscriptionUsage(
                uploadBytes = values["upload"] ?: 0,
                downloadBytes = values["download"] ?: 0,
                totalBytes = values["total"] ?: 0,
                expiresAtEpochSeconds = values["expire"] ?: 0,
            )
        }
    }
}
