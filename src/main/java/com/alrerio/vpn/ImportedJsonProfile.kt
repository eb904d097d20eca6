package com.alrerio.vpn

/**
 * Only title and configJson are required; node and groupTitle default to null.
 */
data class ImportedJsonProfile(
    val title: String,
    val configJson: String,
    val node: ProxyNode? = null,
    val groupTitle: String? = null,
)
