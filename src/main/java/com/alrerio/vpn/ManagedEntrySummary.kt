/*
 * Flat record describing one stored entry, its origin, grouping and favorite flag.
 */
package com.alrerio.vpn

data class ManagedEntrySummary(
    val id: String,
    val kind: String,
    val source: String,
    val displayName: String,
    val groupTitle: String?,
    val updatedAt: Long,
    val favorite: Boolean,
    val userGroup: String?,
)
