package com.alrerio.vpn

import org.json.JSONObject

object ProfileStore {
    /**
     * Reads the server endpoint of one outbound, given as JSON text, the same way the route
     * diagnostics read it.
     */
    fun extractEndpoint(configJson: String): EndpointInfo =
        AutoRouteDiagnostics.extractEndpoint(JSONObject(configJson))
}
