/*
 * Exception for an invalid profile import, carrying an Int message resource and an optional cause.
 */
package com.alrerio.vpn

class ProfileImportException(
    val messageResource: Int,
    cause: Throwable? = null
) : IllegalArgumentException("Invalid proxy profile", cause)
