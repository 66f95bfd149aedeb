package com.valtavo.esgard.start

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the host's tun device (not the app's code): Robolectric's VpnService.Builder cannot
 * parse addresses or establish a device, so this shadow gives a pipe as the tun descriptor. Used by
 * the start and the tests.
 */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = real

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}
