/*
 * Holds everything one auto-route check found for a single candidate, with diagnostic SOCKS data
 * optional.
 */
package com.alrerio.vpn

import org.json.JSONObject

data class AutoRouteCheckResult(
    val candidate: AutoRouteCandidate,
    val endpointReachability: JSONObject,
    val tunnelLevel: JSONObject,
    val healthResult: RouteHealthResult,
    val diagnosticSocks: JSONObject = JSONObject()
)
