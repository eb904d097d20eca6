package com.alrerio.vpn

/**
 * Stored by name in the settings, so renaming a constant resets the stored mode to AUTO.
 */
enum class MtuMode {
    AUTO,
    CUSTOM
}
