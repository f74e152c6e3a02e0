package com.bradelix.game.viewmodel

/** Pure UI state for the in-app updater. */
data class UpdateState(
    val stage: UpdateStage = UpdateStage.IDLE,
    val installedVersion: String = "?",
    val availableVersion: String? = null,
    val notes: String = "",
    val message: String? = null,
)
