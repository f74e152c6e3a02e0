/*
 * Shows a floating card for the game's most recent battle. AttackResultPanel watches the state's
 * lastAttack and, for each new nonzero seq, reveals the card for a fixed time and then hides it
 * again. RollCard lays out the route, both sides' dice, and either a capture line or each side's
 * losses, taking names and colours from the players list and WorldMap. LossChip and DieFace are
 * the small pieces it fills in, with dice dimmed where they lost or had no pair.
 */
package com.bradelix.game.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradelix.game.map.WorldMap
import com.bradelix.game.model.AttackResult
import com.bradelix.game.model.GameState
import com.bradelix.game.ui.theme.colorFor
import kotlinx.coroutines.delay

/**
 * How long the card stays up after each new result, in milliseconds.
 */
private const val VISIBLE_MILLIS = 3_200L

/**
 * Floating result of the last battle.
 */
@Composable
fun AttackResultPanel(state: GameState, modifier: Modifier = Modifier) {
    val result = state.lastAttack
    // Seq of the result that opened the current display window; it is -1 until a result has been
    // shown.
    var shownSeq by remember { mutableStateOf(-1) }
    var visible by remember { mutableStateOf(false) }
    // (Re)start the display window on each new battle result.
    LaunchedEffect(result?.seq) {
        // A null result or a seq of 0 opens no window. Because the effect is keyed on seq, a new
        // seq cancels the pending delay and starts a fresh one.
        val result = result ?: return@LaunchedEffect
        if (result.seq == 0) return@LaunchedEffect
        shownSeq = result.seq
        visible = true
        delay(VISIBLE_MILLIS)
        // Hide only if no newer result has taken over the window in the meantime.
        if (shownSeq == result.seq) visible = false
    }
    // Both flags are checked, so the card never animates in without a result to draw. It fades
    // while sliding by half its own height from above.
    AnimatedVisibility(
        visible = visible && result != null,
        modifier = modifier,
        enter = fadeIn() + slideInVertically { -it / 2 },
        exit = fadeOut() + slideOutVertically { -it / 2 },
    ) {
        result?.let { RollCard(state, it) }
    }
}

@Composable
private fun RollCard(state: GameState, result: AttackResult) {
    // getOrNull tolerates ids outside the player list. Such a side falls back to the
    // surfaceVariant colour and a generic name below.
    val attacker = state.players.getOrNull(result.attackerId)
    val defender = state.players.getOrNull(result.defenderId)
    val atkColor = attacker?.let { colorFor(it.color) } ?: MaterialTheme.colorScheme.surfaceVariant
    val defColor = defender?.let { colorFor(it.color) } ?: MaterialTheme.colorScheme.surfaceVariant
    // Index-paired outcome of each die pair; true where the attacker's die won.
    val comparisons = result.comparisons

    Surface(
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 4.dp,
        shadowElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "${WorldMap.territories[result.fromId].name} → " +
                    WorldMap.territories[result.toId].name,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.size(6.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                result.attackerDice.forEachIndexed { i, v ->
                    val won = i < comparisons.size && comparisons[i]
                    DieFace(v, atkColor, modifier = Modifier.padding(horizontal = 2.dp), muted = !won)
                }
                Text(
                    "vs",
                    modifier = Modifier.padding(horizontal = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                result.defenderDice.forEachIndexed { i, v ->
                    val lost = i >= comparisons.size || comparisons[i]
                    DieFace(v, defColor, modifier = Modifier.padding(horizontal = 2.dp), muted = lost)
                }
            }

            Spacer(Modifier.size(8.dp))
            // A capture replaces the loss chips with a headline in the attacker's colour.
            if (result.captured) {
                Text(
                    "${WorldMap.territories[result.toId].name} captured!",
                    color = atkColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LossChip(attacker?.name ?: "Attacker", result.attackerLosses, atkColor)
                    LossChip(defender?.name ?: "Defender", result.defenderLosses, defColor)
                }
            }
        }
    }
}

@Composable
private fun LossChip(name: String, losses: Int, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A Spacer with a circular background acts as the colour dot.
        Spacer(Modifier.size(9.dp).background(color, CircleShape))
        Spacer(Modifier.size(6.dp))
        // Zero losses reads as "held" in the variant colour. Otherwise the count follows a minus
        // sign, such as "Defender −2", in the stronger onSurface colour.
        Text(
            if (losses == 0) "$name held" else "$name −$losses",
            color = if (losses > 0) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** One die of the last battle, in its player's colour; a muted die is one that lost its pair. */
@Composable
private fun DieFace(value: Int, color: Color, modifier: Modifier = Modifier, muted: Boolean = false) {
    Box(
        modifier.size(30.dp).background(if (muted) color.copy(alpha = 0.35f) else color, RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text("$value", color = Color.White, fontWeight = FontWeight.Bold)
    }
}
