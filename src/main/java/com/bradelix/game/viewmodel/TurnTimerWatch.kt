package com.bradelix.game.viewmodel

import kotlinx.coroutines.delay

/** Waits out the remaining turn timer and skips the turn if it is still unresolved. */
internal suspend fun GameViewModel.turnTimerWatch(
    deadline: Long,
    watchedIndex: Int,
    watchedTurn: Int,
) {
    // A deadline already in the past gives a negative remainder, so the check below runs at once.
    val remaining = deadline - System.currentTimeMillis()
    if (remaining > 0) delay(remaining)
    // With no game state there is no turn to skip.
    val s = trueState ?: return
    // Only fire if the same turn is still unresolved.
    if (s.currentPlayerIndex == watchedIndex &&
        s.turnNumber == watchedTurn &&
        s.winnerId == null
    ) {
        forceSkipTurn(s)
    }
}
