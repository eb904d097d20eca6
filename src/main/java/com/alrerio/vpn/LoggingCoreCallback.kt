/*
 * Adapts the core callback interface to Kotlin lambdas, logging each event before forwarding it.
 * All three handlers default to no-ops, so callers pass only the ones they need.
 */
package com.alrerio.vpn

import libv2ray.CoreCallbackHandler

/**
 * Logs Xray core callbacks and forwards them to the given handlers.
 */
class LoggingCoreCallback(
    private val onStatus: (code: Long, status: String?) -> Unit = { _, _ -> },
    private val onStartup: () -> Unit = {},
    private val onShutdown: () -> Unit = {}
) : CoreCallbackHandler {
    override fun onEmitStatus(code: Long, status: String?): Long {
        AlreRioLog.d("XRAY STATUS [$code] $status")
        onStatus(code, status)
        // Every callback returns 0 whatever its handler does.
        return 0L
    }

    override fun startup(): Long {
        AlreRioLog.d("XRAY STARTUP")
        onStartup()
        return 0L
    }

    override fun shutdown(): Long {
        AlreRioLog.d("XRAY SHUTDOWN")
        onShutdown()
        return 0L
    }
}
