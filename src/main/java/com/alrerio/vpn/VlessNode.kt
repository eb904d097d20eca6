/*
 * Holds one parsed VLESS link as a ProxyNode, and works out transport, security and flow from its
 * parameter map each time they are read.
 */
package com.alrerio.vpn

data class VlessNode(
    override val sourceLink: String,
    val id: String,
    override val address: String,
    override val port: Int,
    override val remark: String,
    val parameters: Map<String, String>,
) : ProxyNode {
    override val protocol: String = "vless"
    override val transport: String
        get() = SubscriptionParser.normalizeTransport(parameter("type"))
    override val security: String
        get() = parameter("security").ifBlank { "none" }
    val flow: String get() = parameter("flow")

    /**
     * "id" matches in any case and returns the field. Other names are lowercased before lookup, so
     * keys must be stored in lowercase, and a missing key gives an empty string.
     */
    override fun parameter(name: String): String = when {
        name.equals("id", true) -> id
        else -> parameters[name.lowercase()].orEmpty()
    }
}
