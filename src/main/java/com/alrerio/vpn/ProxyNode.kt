/*
 * Read-only contract for a proxy endpoint: address, port, transport settings and lookup of named
 * parameters.
 */
package com.alrerio.vpn

interface ProxyNode {
    val protocol: String
    val address: String
    val port: Int
    val security: String
    val transport: String
    val remark: String
    val sourceLink: String

    fun parameter(name: String): String

    /**
     * A blank remark falls back to address:port, e.g. "example.org:443".
     */
    val displayName: String
        get() = remark.ifBlank { "$address:$port" }
}
