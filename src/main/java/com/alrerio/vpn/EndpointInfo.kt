/*
 * Holds an endpoint's address and connection settings, with null or "unknown" as defaults.
 */
package com.alrerio.vpn

data class EndpointInfo(
    val host: String? = null,
    val port: Int? = null,
    val transport: String = "unknown",
    val security: String = "unknown",
    val sni: String? = null,
    val path: String? = null,
)
