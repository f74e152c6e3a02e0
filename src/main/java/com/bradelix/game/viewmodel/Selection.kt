package com.bradelix.game.viewmodel

/** UI selection state. */
data class Selection(
    val fromId: Int? = null,
    val armiesDialogFor: Int? = null, // id the armies dialog is shown for
)
