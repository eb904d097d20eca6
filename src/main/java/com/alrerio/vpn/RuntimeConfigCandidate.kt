/*
 * Pairs a named config JSON string with optional notes, empty by default.
 */
package com.alrerio.vpn

data class RuntimeConfigCandidate(
    val name: String,
    val configJson: String,
    val notes: List<String> = emptyList(),
)
