/*
 * Profile under study; endpoint defaults to an EndpointInfo built from the same transport.
 */
package com.alrerio.vpn

data class ResearchProfile(
    val id: String,
    val originalName: String,
    val displayName: String,
    val icon: String?,
    val transport: String,
    val configJson: String,
    val endpoint: EndpointInfo = EndpointInfo(transport = transport)
)
