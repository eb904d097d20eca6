package com.alrerio.vpn

/**
 * Only title and content are required; metadataNode and groupTitle default to null.
 */
data class ImportedJsonProfile(
    val title: String,
    val content: String,
    val metadataNode: ProxyNode? = null,
    val groupTitle: String? = null,
)
