/*
 * Bundles a profile, a route candidate and a protocol name for diagnostics.
 */
package com.alrerio.vpn

data class ConnectionDiagnosticTarget(
    val profile: ResearchProfile,
    val candidate: AutoRouteCandidate,
    val protocol: String
)
