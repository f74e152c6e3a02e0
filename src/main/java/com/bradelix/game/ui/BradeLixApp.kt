/*
 * Picks which screen to draw from one observed UI state and sends every user action back to the
 * view model as a method reference. The view model's state flow is collected into a single
 * snapshot on each recomposition, and the `screen` value chooses the branch. A callback changes
 * that state, the flow emits again, and the next recomposition may switch screens. Most branches
 * also add a system Back handler that returns home, so Back and the on-screen back buttons end up
 * in the same place.
 */
package com.bradelix.game.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.bradelix.game.ui.screens.GameOverScreen
import com.bradelix.game.ui.screens.GameScreen
import com.bradelix.game.ui.screens.HomeScreen
import com.bradelix.game.ui.screens.HowToPlayScreen
import com.bradelix.game.ui.screens.LanHostLobbyScreen
import com.bradelix.game.ui.screens.LanJoinScreen
import com.bradelix.game.ui.screens.SettingsScreen
import com.bradelix.game.ui.screens.SetupScreen
import com.bradelix.game.viewmodel.AppScreen
import com.bradelix.game.viewmodel.GameViewModel
import com.bradelix.game.viewmodel.isTurnInteractive

/**
 * Root composable: switches between screens based on [UiState.screen]
 * and wires every screen callback to the [GameViewModel]. The screens
 * themselves live under `ui/screens/`; GAME hosts the board plus the dialog
 * interactions.
 */
@Composable
fun BradeLixApp(vm: GameViewModel) {
    // collectAsState subscribes to the flow and triggers recomposition on each new emission;
    // through `by`, every branch below reads this same snapshot.
    val uiState by vm.uiState.collectAsState()

    // HOME registers no BackHandler, so system Back on the home screen is not intercepted here and
    // keeps its default behaviour.
    when (uiState.screen) {
        AppScreen.HOME -> HomeScreen(
            onPlayVsCpu = vm::goToSetup,
            onJoinLan = vm::goToJoinLan,
            onHowToPlay = vm::goToHowToPlay,
            onSettings = vm::goToSettings
        )
        AppScreen.SETUP -> {
            // A BackHandler stays active only while its branch is composed, so leaving SETUP
            // removes this handler along with the screen.
            BackHandler(onBack = { vm.goHome() })
            SetupScreen(
                seats = uiState.setupSeats,
                mode = uiState.mode,
                onAddSeat = vm::addSeat,
                onRemoveSeat = vm::removeSeat,
                onUpdateSeat = vm::updateSeat,
                onUpdateMode = vm::updateMode,
                onBack = vm::goHome,
                onStart = vm::startFromSetup
            )
        }
        AppScreen.LAN_HOST_LOBBY -> {
            BackHandler(onBack = { vm.goHome() })
            LanHostLobbyScreen(
                state = uiState.lobby,
                hostAddress = uiState.hostAddress,
                hostPort = uiState.hostPort,
                onStart = vm::startHostedGameNow,
                onBack = vm::goHome
            )
        }
        AppScreen.LAN_JOIN -> {
            BackHandler(onBack = { vm.goHome() })
            LanJoinScreen(
                discoveredHosts = uiState.discoveredHosts,
                joinStatus = uiState.joinStatus,
                joinError = uiState.joinError,
                lobby = uiState.lobby,
                onJoinDiscovered = vm::joinDiscoveredHost,
                onConnectManual = vm::joinManualAddress,
                onBack = vm::goHome
            )
        }
        // System Back is swallowed on the live match so a stray gesture
        // doesn't end a game in progress; leaving goes through onLeaveGame.
        AppScreen.PLAYING -> {
            // An empty lambda still consumes the Back event, which is what keeps the match from
            // being left by accident.
            BackHandler(onBack = {})
            // If `game` is null while the screen is PLAYING, this branch draws nothing rather than
            // failing.
            uiState.game?.let { game ->
                GameScreen(
                    game = game,
                    myPlayerId = uiState.myPlayerId,
                    selection = uiState.selection,
                    turnInteractive = isTurnInteractive(uiState.role, uiState.myPlayerId, game),
                    actionError = uiState.actionError,
                    onTerritoryTapped = vm::onTerritoryTapped,
                    onConfirmArmies = vm::confirmArmiesDialog,
                    onCancelSelection = vm::cancelSelection,
                    onConfirmMoveIn = vm::confirmMoveIn,
                    onEndAttackPhase = vm::endAttackPhase,
                    onEndTurn = vm::endTurn,
                    onTradeCards = vm::tradeCards,
                    onDismissActionError = vm::dismissActionError,
                    onLeaveGame = vm::goHome
                )
            }
        }
        AppScreen.GAME_OVER -> {
            BackHandler(onBack = { vm.goHome() })
            // The same null guard applies here; New Game goes back to setup so the player can
            // reuse or edit the seats instead of starting from home.
            uiState.game?.let { game ->
                GameOverScreen(game, onNewGame = vm::goToSetup, onHome = vm::goHome)
            }
        }
        AppScreen.HOW_TO_PLAY -> {
            BackHandler(onBack = { vm.goHome() })
            HowToPlayScreen(onBack = vm::goHome)
        }
        AppScreen.SETTINGS -> {
            BackHandler(onBack = { vm.goHome() })
            // Update handling is split into three steps, check, download and open installer, all
            // of which report through `uiState.update`.
            SettingsScreen(
                vibrationEnabled = uiState.vibrationEnabled,
                onVibrationChanged = vm::setVibrationEnabled,
                updateState = uiState.update,
                onCheckForUpdates = vm::checkForUpdate,
                onInstallUpdate = vm::downloadAndInstallUpdate,
                onOpenInstaller = vm::installDownloadedUpdate,
                onBack = vm::goHome
            )
        }
    }
}
