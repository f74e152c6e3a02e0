package com.bradelix.game.net

import java.util.Collections
import java.net.NetworkInterface

/** First non-loopback IPv4 address of this device, or null if none is found. */
fun localIpv4Address(): String? = runCatching {
    // A thrown error yields null instead, and IPv6 addresses are skipped because they contain ':'.
    Collections.list(NetworkInterface.getNetworkInterfaces())
        .asSequence()
        .flatMap { Collections.list(it.inetAddresses).asSequence() }
        .firstOrNull { !it.isLoopbackAddress && it.hostAddress?.contains(':') == false }
        ?.hostAddress
}.getOrNull()
