/*
 * Groups a profile's ids, outbound tag, names, optional icon and endpoint data for one auto-route
 * option.
 */
package com.alrerio.vpn

data class AutoRouteCandidate(
    val profileId: String,
    val autoProfileId: String,
    val outboundTag: String,
    val originalName: String,
    val displayName: String,
    val icon: String?,
    val endpoint: EndpointInfo,
    val endpointKey: String?,
)
