/*
 * Wraps an account HTTP API spoken in JSON over HttpURLConnection: registering and signing in,
 * refreshing and ending sessions, reading the profile and subscriptions, toggling devices, and
 * working with support tickets and their attachments. JSON requests go through call, which builds
 * the connection with open, adds the stored bearer token, writes the body and parses the reply
 * with read. read turns any non-2xx status into an IOException. A 401 makes call refresh the
 * session once, under a lock on MobileAccountStore, and then retry. Attachment transfers skip
 * call, so each first calls me() to get a fresh token.
 */
package com.alrerio.vpn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

class MobileAccountClient(private val context: Context) {
    private val base = System.getProperty("alrerio.account.url") ?: "https://user.account.example"
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. This is the limit for both uploaded reports and
     * downloaded attachments.
     */
    private val maxFileBytes = 10 * 1024 * 1024

    private fun open(path: String, method: String): HttpURLConnection {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 12000
        connection.readTimeout = 22000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "AlreRio Android Account")
        return connection
    }

    private fun read(conn: HttpURLConnection): JSONObject {
        val code = conn.responseCode
        // A failed response is read from errorStream. A missing stream gives empty text instead of
        // a null.
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (code !in 200..299) {
            // The message carries the server's "error" field, cut to 120 characters. A body that
            // is not JSON makes runCatching yield null, so the message is just "HTTP <code>: ".
            throw IOException("HTTP $code: ${runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty().take(120)}")
        }
        return JSONObject(text)
    }

    private fun call(
        path: String,
        method: String = "GET",
        data: JSONObject? = null,
        auth: Boolean = true,
        refreshRetry: Boolean = true,
    ): JSONObject {
        val conn = open(path, method)
        try {
            // The token used for this attempt is kept in access so it can be compared after a 401.
            val access = if (auth) MobileAccountStore.read(context)?.optString("accessToken").orEmpty() else ""
            if (auth) {
                if (access.isBlank()) throw IOException("Sign in required")
                conn.setRequestProperty("Authorization", "Bearer $access")
            }
            if (data != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(data.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request. Only the first attempt refreshes. On the
            // retry refreshRetry is false, so a second 401 reaches read and throws "HTTP 401".
            if (auth && conn.responseCode == 401 && refreshRetry) {
                synchronized(MobileAccountStore) {
                    // Refresh only if no other caller has already replaced the token
                    val current = MobileAccountStore.read(context)?.optString("accessToken").orEmpty()
                    // If another thread refreshed while this one waited for the lock, the stored
                    // token no longer equals access. The retry then uses the new token without
                    // refreshing again. A failed refresh throws out of call, so no retry happens.
                    if (current == access) refresh()
                }
                // The retry opens its own connection. The finally block still disconnects this
                // one.
                return call(path, method, data, auth = true, refreshRetry = false)
            }
            return read(conn)
        } finally { conn.disconnect() }
    }

    fun legal() = call("/api/mobile-auth/legal", auth = false)

    fun register(nickname: String, email: String, password: String, consent: JSONObject) {
        call(
            "/api/auth/register", "POST",
            JSONObject().put("nickname", nickname).put("email", email).put("password", password)
                .put("legalAcceptance", consent),
            auth = false,
        )
        // A successful registration is followed by a login with the same credentials, which leaves
        // a stored session. If that login throws, the account exists but no session is stored.
        login(email, password)
    }

    fun login(email: String, password: String) {
        val response = call(
            "/api/mobile-auth/login", "POST",
            JSONObject().put("email", email).put("password", password).put("platform", "android"),
            auth = false,
        )
        MobileAccountStore.newLogin(context, response)
    }

    /**
     * The refresh token travels in a header with an empty JSON body. The whole response replaces
     * the stored session. Within this class refresh is only called from call while it holds the
     * MobileAccountStore lock.
     */
    private fun refresh() {
        val stored = MobileAccountStore.read(context) ?: throw IOException("Session unavailable")
        val refresh = stored.optString("refreshToken")
        if (refresh.isBlank()) throw IOException("Session expired")
        val conn = open("/api/mobile-auth/refresh", "POST")
        try {
            conn.doOutput = true
            conn.setRequestProperty("X-AlreRio-Refresh", refresh)
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write("{}".toByteArray()) }
            MobileAccountStore.save(context, read(conn))
        } catch (e: IOException) {
            // A rejected refresh token ends the session
            if (conn.responseCode == 401) MobileAccountStore.clear(context)
            throw e
        } finally { conn.disconnect() }
    }

    /**
     * With no stored session, no request is sent. Either way the finally block clears local state,
     * even when the server call throws. The exception still reaches the caller.
     */
    fun logout() {
        val stored = MobileAccountStore.read(context)
        try {
            if (stored != null) {
                val conn = open("/api/mobile-auth/logout", "POST")
                try {
                    conn.doOutput = true
                    conn.setRequestProperty("Authorization", "Bearer ${stored.optString("accessToken")}")
                    conn.setRequestProperty("X-AlreRio-Refresh", stored.optString("refreshToken"))
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write("{}".toByteArray()) }
                    read(conn)
                } finally { conn.disconnect() }
            }
        } finally { MobileAccountStore.clear(context) }
    }

    fun me() = call("/api/mobile-auth/me")
    /**
     * A reply without a "subscriptions" array yields an empty array, not null.
     */
    fun subscriptions(): JSONArray =
        call("/api/mobile-auth/subscriptions").optJSONArray("subscriptions") ?: JSONArray()

    fun setDeviceEnabled(deviceId: String, enable: Boolean) {
        // Bad input throws IllegalArgumentException. '/' is rejected outright, and the rest is
        // form-encoded, so "a b" becomes "a+b" in the path.
        require(deviceId.isNotBlank() && deviceId.length <= 128 && '/' !in deviceId)
        call(
            "/api/user/devices/${URLEncoder.encode(deviceId, "UTF-8")}/" +
                if (enable) "restore" else "disable",
            "POST", JSONObject(),
        )
    }

    fun tickets(): JSONArray =
        call("/api/user/support/tickets").optJSONArray("tickets") ?: JSONArray()

    fun ticket(id: Long) = call("/api/user/support/tickets/$id")

    fun createTicket(subject: String, body: String, reference: String = ""): JSONObject =
        call(
            "/api/user/support/tickets", "POST",
            JSONObject().put("subject", subject).put("body", body).put("reference", reference),
        ).getJSONObject("ticket")

    fun sendMessage(id: Long, body: String) {
        call("/api/user/support/tickets/$id/messages", "POST", JSONObject().put("body", body))
    }

    fun setChannel(id: Long, channel: String) {
        call("/api/user/support/tickets/$id/channel", "POST", JSONObject().put("channel", channel))
    }

    /**
     * Posts to the same endpoint as setChannel with "telegram", and returns the reply's "url".
     * getString throws if that field is absent.
     */
    fun continueTelegram(id: Long): String =
        call("/api/user/support/tickets/$id/channel", "POST", JSONObject().put("channel", "telegram"))
            .getString("url")

    /**
     * optLong gives 0 when "claimed" is missing.
     */
    fun claimGuest(guestToken: String): Long =
        call(
            "/api/mobile-auth/claim-guest", "POST",
            JSONObject().put("guestToken", guestToken).put("confirm", true),
        ).optLong("claimed")

    /** Sends a ticket written without an account; the server keeps it under the guest token until claimGuest. */
    fun createGuestTicket(guestToken: String, subject: String, body: String) {
        call(
            "/api/mobile-auth/guest-tickets", "POST",
            JSONObject().put("guestToken", guestToken).put("subject", subject).put("body", body),
            auth = false,
        )
    }

    fun uploadReport(id: Long, filename: String, json: String) {
        // Validates the session (and refreshes it if needed) before the raw upload
        me()
        val bytes = json.toByteArray(Charsets.UTF_8)
        // An empty report is rejected with the same message as an oversized one.
        if (bytes.isEmpty() || bytes.size > maxFileBytes) throw IOException("Report exceeds 10 MiB")
        // The boundary is "gh" followed by 32 hex digits from a random UUID.
        val boundary = "gh${UUID.randomUUID().toString().replace("-", "")}"
        val conn = open("/api/user/support/tickets/$id/attachments", "POST")
        try {
            conn.doOutput = true
            // Chunked streaming sends the body as it is written, so the connection does not buffer
            // it whole to find its length.
            conn.setChunkedStreamingMode(65536)
            // Read after me(), so a token refreshed there is used. This request has no 401 retry
            // of its own.
            val access = MobileAccountStore.read(context)?.optString("accessToken")
            conn.setRequestProperty("Authorization", "Bearer $access")
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // Every character outside letters, digits, '_', '.' and '-' becomes '_', so "my report
            // (1).json" becomes "my_report__1_.json". This keeps quotes and line breaks out of the
            // header. The name is capped at 100 characters.
            val safe = filename.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(100)
            conn.outputStream.use { out ->
                out.write("--$boundary\r\n".toByteArray())
                out.write("Content-Disposition: form-data; name=\"file\"; filename=\"$safe\"\r\n".toByteArray())
                out.write("Content-Type: application/json\r\n\r\n".toByteArray())
                out.write(bytes)
                out.write("\r\n--$boundary--\r\n".toByteArray())
            }
            read(conn)
        } finally { conn.disconnect() }
    }

    fun downloadAttachment(id: Long, fileId: Long): ByteArray {
        me()
        val conn = open("/api/user/support/tickets/$id/attachments/$fileId", "GET")
        try {
            val access = MobileAccountStore.read(context)?.optString("accessToken")
            conn.setRequestProperty("Authorization", "Bearer $access")
            // The error body is not read. Only the status code is reported.
            if (conn.responseCode !in 200..299) throw IOException("Attachment HTTP ${conn.responseCode}")
            val output = ByteArrayOutputStream()
            conn.inputStream.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    // The size check runs after each write. At most one 8192-byte chunk past the
                    // limit is held before the download is abandoned.
                    if (output.size() > maxFileBytes) throw IOException("Attachment too large")
                }
            }
            return output.toByteArray()
        } finally { conn.disconnect() }
    }
}
