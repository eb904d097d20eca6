/*
 * Turns subscription text and single share links into ProxyNode objects. parse first normalizes
 * the body with decodeSubscriptionBody, which accepts plain text or Base64. It then splits the
 * result into lines, keeps those with a known scheme and sends each one through parseLink.
 * parseLinkInternal reads vmess as Base64 JSON and every other scheme as authority, query and
 * fragment, then applies checks for that scheme. The shared helpers parseEndpoint,
 * validateEndpoint, decode and decodeBase64 enforce the host, port and encoding rules, and the
 * object holds no mutable state.
 */
package com.alrerio.vpn

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

object SubscriptionParser {
    /**
     * Protocol names of the nodes produced, which differ from link schemes: ss becomes
     * shadowsocks, hy2 and hysteria2 become hysteria, and socks5 becomes socks.
     */
    val proxyProtocols = setOf("vless", "vmess", "trojan", "shadowsocks", "socks", "hysteria", "wireguard")
    /**
     * Link schemes accepted, compared in lower case; aliases such as hy2/hysteria2, socks/socks5
     * and wg/wireguard share one branch in parseLinkInternal.
     */
    private val schemes = setOf(
        "vless", "vmess", "trojan", "ss", "hysteria2", "hy2",
        "socks", "socks5", "wireguard", "wg"
    )

    fun isSupportedLink(value: String): Boolean {
        // The empty default makes text without "://" yield an empty scheme, which is not in the
        // set, so plain lines are rejected.
        val scheme = value.substringBefore("://", "").lowercase(Locale.ROOT)
        return scheme in schemes
    }

    /**
     * Lines without a supported scheme are skipped silently, but a supported line that fails to
     * parse throws and aborts the whole import; a body with no supported links throws
     * import_no_supported_profiles.
     */
    fun parse(body: String): List<ProxyNode> =
        decodeSubscriptionBody(body).lineSequence()
            .map { it.trim().clean() }
            .filter(::isSupportedLink)
            .map(::parseLink)
            .toList()
            .ifEmpty { throw ProfileImportException(R.string.import_no_supported_profiles) }

    /**
     * Text that already looks recognized is returned as is. Otherwise all whitespace is removed,
     * because Base64 bodies are often line-wrapped, and the text is padded to a multiple of 4: 10
     * characters give ((10+3)/4)*4 = 12, so two '=' are added. The standard, URL-safe and MIME
     * decoders are tried in that order, and the first output that isRecognizedBody accepts wins.
     */
    fun decodeSubscriptionBody(body: String): String {
        val trimmed = body.trim().clean()
        if (isRecognizedBody(trimmed)) return trimmed
        val compact = trimmed.filterNot(Char::isWhitespace)
        val padded = compact.padEnd(((compact.length + 3) / 4) * 4, '=')
        return listOf(
            Base64.getDecoder(),
            Base64.getUrlDecoder(),
            Base64.getMimeDecoder(),
        ).firstNotNullOfOrNull { decoder -> runCatching {
            String(decoder.decode(padded), StandardCharsets.UTF_8).trim().clean()
        }.getOrNull()
            ?.takeIf(::isRecognizedBody) }
            ?: throw ProfileImportException(R.string.import_no_supported_profiles)
    }

    /**
     * Detection is loose: a scheme anywhere in the text is enough, and a leading '{' or '[' also
     * counts even though parse only keeps lines that carry a scheme.
     */
    private fun isRecognizedBody(text: String): Boolean =
        text.startsWith("{") || text.startsWith("[") || schemes.any { text.contains("$it://", ignoreCase = true) }

    /**
     * Succeeds only for vless links; a valid link of any other scheme also ends in
     * import_invalid_profile.
     */
    fun parseVlessLink(link: String): VlessNode = parseLink(link) as? VlessNode
        ?: throw ProfileImportException(R.string.import_invalid_profile)

    /**
     * Specific ProfileImportException messages pass through unchanged. Any other failure, such as
     * a JSON, Base64, URL-decoding or UUID error, becomes import_invalid_profile.
     */
    fun parseLink(link: String): ProxyNode {
        try {
            return parseLinkInternal(link.clean())
        } catch (error: ProfileImportException) {
            throw error
        } catch (exception: Exception) {
            throw ProfileImportException(R.string.import_invalid_profile)
        }
    }

    private fun parseLinkInternal(link: String): ProxyNode {
        val scheme = link.substringBefore("://", "").lowercase(Locale.ROOT)
        if (scheme !in schemes) throw ProfileImportException(R.string.import_invalid_profile)
        val rawInput = link.substringAfter("://")
        // A vmess payload is Base64 JSON before '#'. org.json optString returns "" for missing
        // keys, so absent fields become empty parameters and scy falls back to auto.
        if (scheme == "vmess") {
            val json = JSONObject(decodeBase64(rawInput.substringBefore('#')))
            val parameters = mutableMapOf<String, String>()
            listOf("sni", "fp", "path", "host", "alpn").forEach { key ->
                parameters[key] = json.optString(key)
            }
            parameters["id"] = json.optString("id").uuid()
            parameters["scy"] = json.optString("scy").ifBlank { "auto" }
            parameters["headertype"] = json.optString("type")
            // For grpc, the JSON path and host fields are also copied into servicename and
            // authority.
            if (json.optString("net").equals("grpc", true)) {
                parameters["servicename"] = json.optString("path")
                parameters["authority"] = json.optString("host")
            }
            // Brackets are stripped so an IPv6 "add" like "[::1]" becomes "::1". The port must be
            // an integer, whether it is given as a number or as numeric text.
            val host = json.optString("add").trim().removeSurrounding("[", "]")
            val port = json.optString("port").toIntOrNull()
                ?: throw ProfileImportException(R.string.import_invalid_profile)
            validateEndpoint(host, port)
            return GenericProxyNode(
                sourceLink = link,
                protocol = "vmess",
                address = host,
                port = port,
                remark = json.optString("ps"),
                transport = normalizeTransport(json.optString("net")),
                security = if (json.optString("tls").isBlank()) "none" else "tls",
                parameters = parameters,
            )
        }
        // The remark is the URL-decoded fragment, cut at any '?' that follows it.
        val name = decode(rawInput.substringAfter('#', "").substringBefore('?'))
        val rawBeforeFragment = rawInput.substringBefore('#')
        val authorityAndQuery = rawBeforeFragment.substringBefore('?')
        // Keys are URL-decoded and lowercased, so "type=ws&Type=grpc" collapses to {type=grpc},
        // with the last value winning. An item without '=' maps to an empty value.
        val query = rawBeforeFragment.substringAfter('?', "")
            .split('&')
            .filter(String::isNotBlank)
            .associate { item -> decode(item.substringBefore('=')).lowercase(Locale.ROOT) to
                decode(item.substringAfter('=', ""))
            }
            .toMutableMap()
        if (scheme == "ss" && query["plugin"].orEmpty().isNotBlank()) {
            throw ProfileImportException(R.string.import_ss_plugin)
        }
        if (scheme in setOf("hy2", "hysteria2")) {
            val advanced = setOf(
                "obfs",
                "obfs-password",
                "mport",
                "ports",
                "mporthopint",
                "porthopint",
                "up",
                "down",
            )
            // Port ranges and lists (port hopping) are not supported
            val portSpec = authorityAndQuery.substringAfterLast('@').substringAfterLast(':')
            // The port text is taken after the last '@' and the last ':'. For
            // "pw@host:20000-30000" it is "20000-30000", which contains '-' and is rejected, as is
            // any advanced obfs or bandwidth key.
            if (query.keys.any(advanced::contains) || ',' in portSpec || '-' in portSpec) {
                throw ProfileImportException(R.string.import_hysteria_advanced)
            }
        }
        // A legacy ss link without '@' Base64-encodes the whole "method:password@host:port", so it
        // is decoded before splitting.
        val authority = if (scheme == "ss" && '@' !in authorityAndQuery) {
            decodeBase64(authorityAndQuery)
        } else {
            authorityAndQuery
        }
        // The user info is everything before the last '@', or empty when there is none. The
        // endpoint is cut at the first '/' so that "host:443/" parses.
        val userInfo = decode(authority.substringBeforeLast('@', ""))
        val endpoint = authority.substringAfterLast('@').substringBefore('/')
        val (host, port) = parseEndpoint(endpoint)
        when (scheme) {
            "vless" -> {
                // The result is discarded; the call only makes an unsupported transport type throw
                // before the node is built.
                normalizeTransport(query["type"].orEmpty())
                query.validateExtra()
                val secret = userInfo.uuid()
                return VlessNode(link, secret, host, port, name, query)
            }
            "trojan" -> {
                // Trojan links that set flow are rejected. The password comes from the user info
                // and is required, and sni falls back to peer.
                if (query["flow"].orEmpty().isNotBlank()) {
                    throw ProfileImportException(R.string.import_trojan_flow)
                }
                query["password"] = userInfo.ifBlank { throw ProfileImportException(R.string.import_invalid_profile) }
                query["sni"] = query["sni"].orEmpty().ifBlank {
                    query["peer"].orEmpty()
                }
                query.validateExtra()
                return GenericProxyNode(
                    sourceLink = link,
                    protocol = "trojan",
                    address = host,
                    port = port,
                    remark = name,
                    transport = normalizeTransport(query["type"].orEmpty()),
                    security = query["security"].orEmpty().ifBlank { "tls" },
                    parameters = query,
                )
            }
            "ss" -> {
                // The user info is either plain "method:password" or its Base64 form. Splitting at
                // the first ':' lets the password itself contain ':'.
                val credentials = if (':' in userInfo) userInfo else decodeBase64(userInfo)
                if (':' !in credentials) throw ProfileImportException(R.string.import_invalid_profile)
                query["method"] = credentials.substringBefore(':').ifBlank { throw ProfileImportException(R.string.import_invalid_profile) }
                query["password"] = credentials.substringAfter(':').ifBlank { throw ProfileImportException(R.string.import_invalid_profile) }
                return GenericProxyNode(
                    sourceLink = link,
                    protocol = "shadowsocks",
                    address = host,
                    port = port,
                    remark = name,
                    transport = "raw",
                    security = query.getValue("method"),
                    parameters = query,
                )
            }
            "hy2", "hysteria2" -> {
                // Auth comes from the user info, falls back to the auth query value, and one of
                // them must be non-blank.
                query["auth"] = userInfo.ifBlank {
                    query["auth"].orEmpty()
                }.ifBlank { throw ProfileImportException(R.string.import_invalid_profile) }
                return GenericProxyNode(
                    sourceLink = link,
                    protocol = "hysteria",
                    address = host,
                    port = port,
                    remark = name,
                    transport = "hysteria",
                    security = "tls",
                    parameters = query,
                )
            }
            "socks", "socks5" -> {
                // Credentials are optional, but when '@' is present both user and pass must be
                // non-blank. Each part is decoded after the split, so an encoded "%3A" stays
                // inside the username.
                if ('@' in authority) {
                    val credentials = authority.substringBeforeLast('@')
                    if (':' !in credentials) throw ProfileImportException(R.string.import_invalid_profile)
                    query["user"] = decode(credentials.substringBefore(':')).ifBlank {
                        throw ProfileImportException(R.string.import_invalid_profile)
                    }
                    query["pass"] = decode(credentials.substringAfter(':')).ifBlank {
                        throw ProfileImportException(R.string.import_invalid_profile)
                    }
                }
                return GenericProxyNode(
                    sourceLink = link,
                    protocol = "socks",
                    address = host,
                    port = port,
                    remark = name,
                    transport = "raw",
                    security = "none",
                    parameters = query,
                )
            }
            "wg", "wireguard" -> {
                // WireGuard keys must be standard Base64 that decodes to exactly 32 bytes; the
                // private key comes from the user info and publickey is required.
                query["secretkey"] = userInfo.key().ifBlank { throw ProfileImportException(R.string.import_invalid_profile) }
                query["publickey"] = query["publickey"].orEmpty().key().ifBlank { throw ProfileImportException(R.string.import_invalid_profile) }
                // A preshared key is only checked with key(), and an invalid one throws.
                query["presharedkey"]?.takeIf(String::isNotBlank)?.key()
                // Each comma-separated address must be accepted by RoutingRule.isValidIpCidr.
                query["address"]?.takeIf(String::isNotBlank)?.split(',')?.forEach {
                    if (!RoutingRule.isValidIpCidr(it.trim())) throw ProfileImportException(R.string.import_invalid_profile)
                }
                // A non-numeric mtu or keepalive maps to -1 and so fails its range check.
                query["mtu"]?.let { if ((it.toIntOrNull() ?: -1) !in 576..65535) throw ProfileImportException(R.string.import_invalid_profile) }
                query["keepalive"]?.let { if ((it.toIntOrNull() ?: -1) !in 0..65535) throw ProfileImportException(R.string.import_invalid_profile) }
                // Reserved needs exactly three values in 0..255: "1,2,3" passes, while "1,2" or
                // "1,2,300" throws. A non-numeric value is null, which is not in the range.
                query["reserved"]?.let { reserved ->
                    val values = reserved.split(',')
                    if (values.size != 3 || values.any { it.trim().toIntOrNull() !in 0..255 }) {
                        throw ProfileImportException(R.string.import_invalid_profile)
                    }
                }
                return GenericProxyNode(
                    sourceLink = link,
                    protocol = "wireguard",
                    address = host,
                    port = port,
                    remark = name,
                    transport = "wireguard",
                    security = "wireguard",
                    parameters = query,
                )
            }
            else -> throw ProfileImportException(R.string.import_invalid_profile)
        }
    }

    /**
     * Maps transport aliases to one canonical name: blank means raw and "http" becomes xhttp,
     * while any other value throws import_unsupported_transport.
     */
    fun normalizeTransport(value: String): String = when (value.lowercase(Locale.ROOT)) {
        "", "raw", "tcp" -> "raw"
        "grpc" -> "grpc"
        "websocket", "ws" -> "websocket"
        "httpupgrade" -> "httpupgrade"
        "xhttp", "splithttp" -> "xhttp"
        "mkcp", "kcp" -> "mkcp"
        "http" -> "xhttp"
        else -> throw ProfileImportException(R.string.import_unsupported_transport)
    }

    /**
     * Bracketed input must look like "[::1]:443", with a non-empty host directly followed by ':'
     * and a host that passes isValidIpCidr and contains ':'. Unbracketed input needs exactly one
     * ':', so a bare IPv6 address is rejected, and its host part is URL-decoded. The port allows
     * digits only, which rejects "+443" that toIntOrNull would accept, while toIntOrNull still
     * catches overflow such as "99999999999".
     */
    fun parseEndpoint(value: String): Pair<String, Int> {
        val host: String
        val portText: String
        if (value.startsWith('[')) {
            val end = value.indexOf(']')
            if (end <= 1 || value.getOrNull(end + 1) != ':') {
                throw ProfileImportException(R.string.import_invalid_profile)
            }
            host = value.substring(1, end)
            portText = value.substring(end + 2)
            if (!RoutingRule.isValidIpCidr(host) || ':' !in host) {
                throw ProfileImportException(R.string.import_invalid_profile)
            }
        } else {
            if (value.count { it == ':' } != 1) {
                throw ProfileImportException(R.string.import_invalid_profile)
            }
            host = decode(value.substringBeforeLast(':'))
            portText = value.substringAfterLast(':')
        }
        if (portText.isEmpty() || portText.any { it !in '0'..'9' }) {
            throw ProfileImportException(R.string.import_invalid_profile)
        }
        val port = portText.toIntOrNull() ?: throw ProfileImportException(R.string.import_invalid_profile)
        validateEndpoint(host, port)
        return host to port
    }

    /**
     * Trims both before and after removing a leading byte-order mark, so whitespace on either side
     * of the mark is dropped.
     */
    private fun String.clean(): String = trim().removePrefix("\uFEFF").trim()
    private fun validateEndpoint(host: String, port: Int) {
        // The host must be non-blank and free of whitespace and URI delimiters. The port must be
        // in 1..65535, so 0 is rejected.
        if (host.isBlank() || host.any { it.isWhitespace() || it in "/?#@" } || port !in 1..65535) {
            throw ProfileImportException(R.string.import_invalid_profile)
        }
    }

    /**
     * The regex enforces the hex 8-4-4-4-12 form, and UUID.fromString parses it once more. The
     * original text is returned with its case kept.
     */
    private fun String.uuid(): String {
        if (!matches(Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"))) {
            throw ProfileImportException(R.string.import_invalid_profile)
        }
        UUID.fromString(this)
        return this
    }

    private fun String.key(): String {
        // A decode error turns into null, which is not 32, so malformed Base64 and keys of the
        // wrong length fail alike.
        if (runCatching { Base64.getDecoder().decode(this).size }.getOrNull() != 32) {
            throw ProfileImportException(R.string.import_invalid_profile)
        }
        return this
    }

    /**
     * Extra may be raw JSON or URL-encoded JSON. It is re-serialized through JSONObject, and
     * invalid JSON throws, which parseLink turns into import_invalid_profile.
     */
    private fun MutableMap<String, String>.validateExtra() {
        val value = this["extra"].orEmpty()
        if (value.isNotBlank()) {
            val json = if (value.trim().startsWith('{')) value else decode(value)
            this["extra"] = JSONObject(json).toString()
        }
    }

    private fun decodeBase64(value: String): String {
        // Percent-decodes first so that "%3D" becomes '=', then strips whitespace and pads as in
        // decodeSubscriptionBody. Only the standard and URL-safe decoders are tried.
        val normalized = decode(value).filterNot(Char::isWhitespace)
        val padded = normalized.padEnd(((normalized.length + 3) / 4) * 4, '=')
        return listOf(Base64.getDecoder(), Base64.getUrlDecoder())
            .firstNotNullOfOrNull { decoder ->
                runCatching {
                    String(decoder.decode(padded), StandardCharsets.UTF_8)
                }.getOrNull()
            }
            ?: throw ProfileImportException(R.string.import_invalid_profile)
    }

    /**
     * '+' is escaped to %2B first, so a literal plus in a Base64 value or password survives
     * instead of becoming a space: "a+b" stays "a+b".
     */
    private fun decode(value: String): String =
        URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8.name())
}
