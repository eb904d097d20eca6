/*
 * Stand-in for the TUN device, wherever Robolectric hosts the app (tests and the start command).
 * Android's VpnService.Builder.establish() asks the system for a TUN interface, which the host
 * cannot give; this shadow hands back a real descriptor of a scratch file instead. Addresses,
 * routes and DNS servers, which Android parses with its own libcore, are only recorded, with the
 * MTU that the service asked for.
 */
package com.alrerio.vpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class TunDeviceShadow {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val configured = mutableListOf<String>()

    @Implementation
    fun setMtu(value: Int): VpnService.Builder {
        lastMtu = value
        return builder
    }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = record("address $address/$prefixLength")

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = record("route $address/$prefixLength")

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = record("dns $address")

    private fun record(line: String): VpnService.Builder {
        configured += line
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        established += 1
        lastConfiguration = configured.toList()
        val device = File.createTempFile("alrerio-tun", ".dev").apply { deleteOnExit() }
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        @JvmStatic
        var lastMtu = 0

        @JvmStatic
        var established = 0

        @JvmStatic
        var lastConfiguration = emptyList<String>()
    }
}
