/*
 * Summary of one subscription source: its title, entry count and update time.
 */
package com.alrerio.vpn

data class ManagedSubscriptionSummary(
    val source: String,
    val title: String,
    val count: Int,
    val updatedAt: Long,
)
