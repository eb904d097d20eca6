/*
 * Holds a diagnostic route's type and tag, compared by value.
 */
package com.alrerio.vpn

data class DiagnosticRouteTarget(val type: String, val tag: String)
