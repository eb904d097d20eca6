/*
 * Lists the three kinds of data an import can produce.
 */
package com.alrerio.vpn

enum class ImportedDataType {
    SUBSCRIPTION,
    JSON_PROFILE,
    PROXY_PROFILE
}
