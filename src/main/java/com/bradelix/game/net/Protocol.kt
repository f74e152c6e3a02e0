package com.bradelix.game.net

/** Service type used for network service discovery. */
const val SERVICE_TYPE = "_bradelix._tcp."
