/*
 * ProxyNode implementation that keeps extra settings in a string map.
 */
package com.alrerio.vpn

data class GenericProxyNode(
    override val sourceLink: String,
    override val protocol: String,
    override val address: String,
    override val port: Int,
    override val remark: String,
    override val transport: String,
    override val security: String,
    val parameters: Map<String, String>,
) : ProxyNode {
    /**
     * The name is lowercased before lookup, so map keys must already be lowercase; a missing key
     * yields an empty string.
     */
    override fun parameter(name: String): String = parameters[name.lowercase()].orEmpty()
}
