/*
 * Identifies one usage session with a random ID and its UTC start time.
 */
package com.alrerio.vpn

import java.time.Instant
import java.util.UUID

data class LiveUsageSession(
    val sessionId: String = UUID.randomUUID().toString(),
    val startedAtUtc: String = Instant.now().toString(),
)
