/*
 * Turns an exception into a localized message by searching its cause chain in a fixed order of
 * priority. Import errors supply their own message resource. Subscription HTTP errors are matched
 * by server code and then by status. Known network exception types come next, then any
 * IOException, and otherwise the caller's fallback. The first match returns at once.
 */
package com.alrerio.vpn

import android.content.Context
import java.io.IOException
import java.net.ConnectException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

object ClientErrorMapper {
    fun message(context: Context, error: Throwable, fallbackRes: Int): String {
        // The error plus up to four causes, skipping causes already seen.
        val chain = buildList {
            add(error)
            var current: Throwable = error
            repeat(4) {
                val next = current.cause ?: return@repeat
                if (none { it === next }) {
                    add(next)
                    current = next
                }
            }
        }
        // An import error anywhere in the chain wins, even when the outer error is an HTTP one.
        chain.filterIsInstance<ProfileImportException>().firstOrNull()?.let {
            return context.getString(it.messageResource)
        }
        // Server codes are checked on every HTTP error in the chain before any status code is
        // considered.
        chain.filterIsInstance<SubscriptionHttpException>().forEach { http ->
            serverResource(http.serverCode)?.let { return context.getString(it) }
        }
        // Only the first HTTP error's status is used, e.g. 503 gives server_unavailable and 418
        // falls through to the generic text.
        chain.filterIsInstance<SubscriptionHttpException>().firstOrNull()?.let { http ->
            val res = when (http.statusCode) {
                400 -> R.string.error_subscription_bad_request
                401 -> R.string.error_subscription_auth_required
                403 -> R.string.error_subscription_access_denied
                404 -> R.string.error_subscription_unavailable
                408 -> R.string.error_subscription_timeout
                409 -> R.string.error_subscription_conflict
                410 -> R.string.error_subscription_link_obsolete
                428 -> R.string.error_device_identity_required
                429 -> R.string.error_subscription_rate_limited
                in 500..599 -> R.string.error_subscription_server_unavailable
                else -> R.string.error_subscription_http
            }
            // Only the generic string takes an argument, which is the status code.
            return if (res == R.string.error_subscription_http) context.getString(res, http.statusCode) else context.getString(res)
        }
        // The chain is scanned from the outer error inward, so the outermost recognised network
        // type decides the message.
        chain.forEach { value ->
            val resource = when (value) {
                is UnknownHostException -> R.string.error_subscription_unknown_host
                is SocketTimeoutException -> R.string.error_subscription_timeout
                is ConnectException -> R.string.error_subscription_connect
                is SSLException -> R.string.error_subscription_tls
                is MalformedURLException -> R.string.error_subscription_invalid_url
                else -> null
            }
            if (resource != null) return context.getString(resource)
        }
        // Any other IOException gives the generic network message; errors that are not I/O errors
        // use fallbackRes.
        return context.getString(if (chain.any { it is IOException }) R.string.error_subscription_network else fallbackRes)
    }

    /**
     * Trimming and uppercasing let " feed_not_ready" match; null or unknown codes return null so
     * status mapping gets its turn.
     */
    private fun serverResource(code: String?): Int? = when (code?.trim()?.uppercase()) {
        "FEED_NOT_FOUND" -> R.string.error_subscription_unavailable
        "FEED_NOT_READY" -> R.string.error_subscription_not_ready
        "DEVICE_BLOCKED" -> R.string.error_device_blocked
        "DEVICE_IDENTITY_REQUIRED" -> R.string.error_device_identity_required
        "LEGACY_FEED_GONE" -> R.string.error_subscription_link_obsolete
        "DEVICE_LIMIT_REACHED" -> R.string.error_device_limit_reached
        "INVALID_DEVICE_IDENTITY" -> R.string.error_invalid_device_identity
        else -> null
    }
}
