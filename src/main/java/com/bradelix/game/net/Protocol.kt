package com.bradelix.game.net

import kotlinx.serialization.json.Json

/** Service type used for network service discovery. */
const val SERVICE_TYPE = "_bradelix._tcp."

/** The JSON both sides of a LAN game write and read, one [NetMessage] per line. */
val wireJson = Json { ignoreUnknownKeys = true }
