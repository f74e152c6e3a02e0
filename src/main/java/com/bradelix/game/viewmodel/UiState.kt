package com.bradelix.game.viewmodel

import com.bradelix.game.model.GameMode
import com.bradelix.game.model.GameState
import com.bradelix.game.model.PlayerColor
import com.bradelix.game.net.ConnectionStatus
import com.bradelix.game.net.DiscoveredHost
import com.bradelix.game.net.LobbyState

/** Full observable state of the UI: navigation + the current game snapshot. */
data class UiState(
    val screen: AppScreen = AppScreen.HOME,
    val setupSeats: List<SeatSetup> = UiState.defaultSeats(),
    val mode: GameMode = GameMode(),
    val role: GameRole = GameRole.LOCAL_ONLY,
    val myPlayerId: Int? = null,
    val game: GameState? = null,
    val selection: Selection = Selection(),
    val lobby: LobbyState? = null,
    /** Host mode: the address this device hosts on. */
    val hostAddress: String? = null,
    val hostPort: Int? = null,
    /** Client mode: hosts found via discovery. */
    val discoveredHosts: List<DiscoveredHost> = emptyList(),
    val joinStatus: ConnectionStatus = ConnectionStatus.DISCONNECTED,
    val joinError: String? = null,
    /** Problem with the last attempted action, if any. */
    val actionError: String? = null,
    /** Whether vibration is enabled (on by default). */
    val vibrationEnabled: Boolean = true,
    /** In-app updater status. */
    val update: UpdateState = UpdateState(),
) {
    companion object {
        /**
         * Seat 0 is the only local human and the other two start as AI. Names come from
         * defaultSeatName, so isDefaultSeatName recognises them as defaults. Seat index is passed
         * as-is, so seat 0 is named "You" and each AI seat takes its color's display name.
         */
        fun defaultSeats(): List<SeatSetup> = listOf(
            SeatSetup(PlayerColor.CRIMSON, defaultSeatName(0, SeatUiKind.LOCAL, PlayerColor.CRIMSON), SeatUiKind.LOCAL),
            SeatSetup(PlayerColor.COBALT, defaultSeatName(1, SeatUiKind.AI, PlayerColor.COBALT), SeatUiKind.AI),
            SeatSetup(PlayerColor.MOSS, defaultSeatName(2, SeatUiKind.AI, PlayerColor.MOSS), SeatUiKind.AI),
        )
    }
}
