/*
 * Builds a runtime config string from a proxy node or from raw config text, then applies routing
 * settings freshly loaded from AlreRioSettingsStore; a JSONException propagates to the caller.
 */
package com.alrerio.vpn

import android.content.Context
import org.json.JSONException

object RuntimeConfigComposer {
    @Throws(JSONException::class)
    fun fromNode(context: Context, node: ProxyNode): String =
        RoutingOverlay.apply(
            XrayConfigBuilder.build(node),
            AlreRioSettingsStore(context).load(),
        )

    @Throws(JSONException::class)
    fun fromRawConfig(context: Context, rawConfig: String): String =
        RoutingOverlay.apply(
            XrayConfigBuilder.buildFromRawConfig(rawConfig),
            AlreRioSettingsStore(context).load(),
        )
}
