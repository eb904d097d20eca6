/*
 * Carries the HTTP status and optional server code of a failed subscription request.
 */
package com.alrerio.vpn

import java.io.IOException

class SubscriptionHttpException(
    val statusCode: Int,
    val serverCode: String?,
) : IOException("Subscription request failed with HTTP $statusCode")
