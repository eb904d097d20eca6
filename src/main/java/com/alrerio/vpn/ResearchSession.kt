/*
 * Session identity: a random UUID and an ISO-8601 UTC start instant by default.
 */
package com.alrerio.vpn

import java.time.Instant
import java.util.UUID

data class ResearchSession(
    val sessionId: String = UUID.randomUUID().toString(),
    val startedAtUtc: String = Instant.now().toString()
)
