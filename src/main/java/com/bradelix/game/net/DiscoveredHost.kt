package com.bradelix.game.net

/**
 * A discovered game host: its service name, address and port.
 */
data class DiscoveredHost(
    val serviceName: String,
    val host: String,
    val port: Int,
)
