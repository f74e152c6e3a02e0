package com.bradelix.game.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bradelix.game.map.WorldMap
import com.bradelix.game.model.GameState
import com.bradelix.game.model.NO_OWNER
import com.bradelix.game.model.PlayerType
import com.bradelix.game.model.TurnPhase
import com.bradelix.game.ui.components.AttackResultPanel
import com.bradelix.game.ui.map.WorldMapView
import com.bradelix.game.ui.theme.colorFor
import com.bradelix.game.viewmodel.Selection

/** The board of a game in progress, with whatever the current phase lets the viewer do. */
@Composable
fun GameScreen(
    game: GameState,
    myPlayerId: Int?,
    selection: Selection,
    turnInteractive: Boolean,
    actionError: String?,
    onTerritoryTapped: (Int) -> Unit,
    onConfirmArmies: (Int) -> Unit,
    onCancelSelection: () -> Unit,
    onConfirmMoveIn: (Int) -> Unit,
    onEndAttackPhase: () -> Unit,
    onEndTurn: () -> Unit,
    onTradeCards: (List<Int>) -> Unit,
    onDismissActionError: () -> Unit,
    onLeaveGame: () -> Unit,
) {
    val current = game.currentPlayer
    // In a local game the player on turn looks at the screen, unless that player is a CPU.
    val viewer = game.players.getOrNull(myPlayerId ?: game.currentPlayerIndex)
        ?.takeIf { myPlayerId != null || it.type != PlayerType.AI }
    val fromId = selection.fromId
    // Legal targets of the selected source: enemies to attack, or own land to fortify.
    val highlights = when {
        fromId == null -> emptySet()
        game.phase == TurnPhase.ATTACK -> WorldMap.territories[fromId].neighborIds
            .filter { game.ownerOf(it) != NO_OWNER && game.ownerOf(it) != current.id }.toSet()
        game.phase == TurnPhase.FORTIFY -> WorldMap.territories[fromId].neighborIds
            .filter { game.ownerOf(it) == current.id }.toSet()
        else -> emptySet()
    }
    val toPlace = when (game.phase) {
        TurnPhase.PLACE_INITIAL -> game.initialArmiesRemaining.getOrElse(current.id) { 0 }
        TurnPhase.REINFORCE -> game.pendingReinforcements
        else -> null
    }

    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.size(14.dp).background(colorFor(current.color), CircleShape))
            Spacer(Modifier.size(8.dp))
            Text("${current.name}'s turn", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = onLeaveGame) { Text("Leave") }
        }
        Text(
            "Turn ${game.turnNumber} · ${game.phase.name.lowercase().replace('_', ' ')}" +
                (toPlace?.let { " · $it armies to place" } ?: "") +
                if (turnInteractive) "" else " · waiting for ${current.name}",
            style = MaterialTheme.typography.bodyMedium,
        )
        Box(Modifier.weight(1f).fillMaxWidth()) {
            WorldMapView(
                ownerOf = game::ownerOf,
                armiesOf = game::armiesAt,
                colorForPlayer = { id -> game.players.getOrNull(id)?.let { colorFor(it.color) } ?: Color.Gray },
                selectedId = fromId,
                highlightIds = highlights,
                onTerritoryTap = onTerritoryTapped,
                modifier = Modifier.fillMaxSize().testTag("board"),
            )
            AttackResultPanel(game, Modifier.align(Alignment.TopCenter).padding(top = 8.dp))
        }
        if (turnInteractive) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (game.phase == TurnPhase.ATTACK) Button(onClick = onEndAttackPhase) { Text("End attack") }
                if (game.phase == TurnPhase.FORTIFY) Button(onClick = onEndTurn) { Text("End turn") }
            }
        }
        if (game.config.mode.cardsEnabled && viewer != null) {
            CardHand(game, viewer.id, turnInteractive, onTradeCards)
        }
        if (game.config.mode.missionsEnabled) {
            viewer?.mission?.let { Text("Your mission: ${it.description}", style = MaterialTheme.typography.bodySmall) }
        }
        game.log.takeLast(3).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
    }

    val dialogFor = selection.armiesDialogFor
    if (dialogFor != null && turnInteractive) {
        val max = if (game.phase == TurnPhase.FORTIFY) game.armiesAt(fromId ?: dialogFor) - 1 else game.pendingReinforcements
        CountDialog(
            title = (if (game.phase == TurnPhase.FORTIFY) "Move armies to " else "Place armies on ") +
                WorldMap.territories[dialogFor].name,
            min = 1, max = max, onConfirm = onConfirmArmies, onCancel = onCancelSelection,
        )
    }
    val capture = game.pendingCapture
    if (capture != null && turnInteractive) {
        CountDialog(
            title = "Move more armies into ${WorldMap.territories[capture.toId].name}",
            min = capture.minArmies, max = capture.maxArmies, onConfirm = onConfirmMoveIn, onCancel = null,
        )
    }
    if (actionError != null) {
        AlertDialog(
            onDismissRequest = onDismissActionError,
            confirmButton = { TextButton(onClick = onDismissActionError) { Text("OK") } },
            text = { Text(actionError) },
        )
    }
}

@Composable
private fun CardHand(game: GameState, viewerId: Int, turnInteractive: Boolean, onTradeCards: (List<Int>) -> Unit) {
    val hand = game.players[viewerId].cards
    var chosen by remember(hand) { mutableStateOf(setOf<Int>()) }
    Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Cards:")
        hand.forEach { card ->
            FilterChip(
                selected = card.id in chosen,
                onClick = { chosen = if (card.id in chosen) chosen - card.id else chosen + card.id },
                label = {
                    Text(card.symbol.name.lowercase() + (card.territoryId?.let { " · ${WorldMap.territories[it].name}" } ?: ""))
                },
            )
        }
        if (turnInteractive && game.phase == TurnPhase.REINFORCE && game.currentPlayerIndex == viewerId) {
            OutlinedButton(onClick = { onTradeCards(chosen.toList()) }, enabled = chosen.size == 3) { Text("Trade") }
        }
    }
    if (game.currentPlayerIndex == viewerId && game.mustTradeCards) {
        Text("Five cards or more: trade a set before placing.", color = MaterialTheme.colorScheme.error)
    }
}

/** Picks a count from [min] to [max]; without [onCancel] the choice can't be put off. */
@Composable
private fun CountDialog(title: String, min: Int, max: Int, onConfirm: (Int) -> Unit, onCancel: (() -> Unit)?) {
    var count by remember(title, max) { mutableIntStateOf(max) }
    AlertDialog(
        onDismissRequest = { onCancel?.invoke() },
        title = { Text(title) },
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { count-- }, enabled = count > min) { Text("−") }
                Text("$count", style = MaterialTheme.typography.titleLarge)
                TextButton(onClick = { count++ }, enabled = count < max) { Text("+") }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(count) }) { Text("Confirm") } },
        dismissButton = onCancel?.let { { TextButton(onClick = it) { Text("Cancel") } } },
    )
}
