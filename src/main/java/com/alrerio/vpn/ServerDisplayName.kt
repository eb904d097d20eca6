/*
 * Holds a server label split into an optional icon and name text.
 */
package com.alrerio.vpn

data class ServerDisplayName(
    val icon: String?,
    val displayName: String,
)
