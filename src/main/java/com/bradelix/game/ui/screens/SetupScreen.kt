/*
 * Renders the pre-game setup form (a seat list, the rule switches and a start button) without
 * holding any state of its own. Every edit leaves through callbacks, so the caller owns the seats
 * and the mode and must pass back the updated values before the screen shows a change. Each seat
 * row sends a full copied SeatSetup together with its list index. The rules section sends a
 * (GameMode) -> GameMode transform rather than a finished mode. SwitchRow is the shared
 * label-plus-switch layout used by the rules section.
 */
package com.bradelix.game.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradelix.game.model.AiDifficulty
import com.bradelix.game.model.GameMode
import com.bradelix.game.ui.theme.colorFor
import com.bradelix.game.viewmodel.SeatSetup
import com.bradelix.game.viewmodel.SeatUiKind

/** Player setup before a game/host: seats, AI difficulty, and mode toggles. */
@Composable
fun SetupScreen(
    seats: List<SeatSetup>,
    mode: GameMode,
    onAddSeat: () -> Unit,
    onRemoveSeat: (Int) -> Unit,
    onUpdateSeat: (Int, SeatSetup) -> Unit,
    onUpdateMode: ((GameMode) -> GameMode) -> Unit,
    onBack: () -> Unit,
    onStart: () -> Unit,
) {
    // This is recomputed on every recomposition and only changes the start button's text; onStart
    // is called the same way in both cases.
    val hasOpenSeat = seats.any { it.kind == SeatUiKind.OPEN_LAN }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("←") }
            Text("New Game", style = MaterialTheme.typography.titleLarge)
        }

        // The weight lets the list fill the leftover height, which keeps the start button pinned
        // below it while the list scrolls.
        LazyColumn(Modifier.weight(1f)) {
            item { Text("Players", style = MaterialTheme.typography.titleMedium) }

            // The index is the seat's position in the current list, so updates and removals target
            // seats by position rather than by identity. Removal is offered only while there are
            // more than two seats: with three seats every row shows ✕, and with two seats none
            // does.
            itemsIndexed(seats) { index, seat ->
                SeatRow(
                    seat = seat,
                    canRemove = seats.size > 2,
                    onUpdate = { onUpdateSeat(index, it) },
                    onRemove = { onRemoveSeat(index) },
                )
            }

            item {
                // The add button disappears at six seats, so the UI cannot grow the list past six.
                if (seats.size < 6) {
                    TextButton(onClick = onAddSeat) { Text("+ Add player") }
                }
            }

            item {
                Spacer(Modifier.height(16.dp))
                // The rules section sits inside the lazy list, so it scrolls together with the
                // seats.
                ModeSection(mode, onUpdateMode)
                Spacer(Modifier.height(8.dp))
            }
        }

        Button(onClick = onStart, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
            // For example, one LAN seat among three seats gives "Host LAN Game".
            Text(if (hasOpenSeat) "Host LAN Game" else "Start Game")
        }
    }
}

/**
 * Each control builds a copy of the seat with one field changed and hands it to onUpdate. Nothing
 * is kept locally, so the row only reflects the change once the caller supplies the new seat.
 */
@Composable
private fun SeatRow(
    seat: SeatSetup,
    canRemove: Boolean,
    onUpdate: (SeatSetup) -> Unit,
    onRemove: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is used only to draw a filled circle in the seat's colour.
        Spacer(Modifier.size(16.dp).background(colorFor(seat.color), CircleShape))
        Spacer(Modifier.size(10.dp))

        // Each keystroke sends a whole copied seat. The name cannot be edited while the seat is an
        // open LAN slot.
        OutlinedTextField(
            value = seat.name,
            onValueChange = { onUpdate(seat.copy(name = it)) },
            modifier = Modifier.width(170.dp),
            enabled = seat.kind != SeatUiKind.OPEN_LAN,
            textStyle = MaterialTheme.typography.bodyMedium,
            singleLine = true,
        )
        Spacer(Modifier.size(12.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // These three chips act as a single-choice selector for the seat kind. Tapping the
            // kind that is already selected sends an unchanged copy.
            FilterChip(
                selected = seat.kind == SeatUiKind.LOCAL,
                onClick = { onUpdate(seat.copy(kind = SeatUiKind.LOCAL)) },
                label = { Text("Local") },
            )
            FilterChip(
                selected = seat.kind == SeatUiKind.AI,
                onClick = { onUpdate(seat.copy(kind = SeatUiKind.AI)) },
                label = { Text("AI") },
            )
            FilterChip(
                selected = seat.kind == SeatUiKind.OPEN_LAN,
                onClick = { onUpdate(seat.copy(kind = SeatUiKind.OPEN_LAN)) },
                label = { Text("LAN") },
            )
        }

        // The difficulty chips appear only for AI seats. Switching the kind away keeps
        // aiDifficulty, because the kind copy changes only kind.
        if (seat.kind == SeatUiKind.AI) {
            Spacer(Modifier.size(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // There is one chip per enum entry, in declaration order. The label turns a name
                // like EASY into Easy.
                AiDifficulty.entries.forEach { diff ->
                    FilterChip(
                        selected = seat.aiDifficulty == diff,
                        onClick = { onUpdate(seat.copy(aiDifficulty = diff)) },
                        label = { Text(diff.name.lowercase().replaceFirstChar { it.uppercase() }) },
                    )
                }
            }
        }

        // This weighted spacer pushes the remove button to the end of the row.
        Spacer(Modifier.weight(1f))
        if (canRemove) {
            IconButton(onClick = onRemove) { Text("✕") }
        }
    }
}

/**
 * Each lambda copies one field from its argument rather than from the captured mode, so the caller
 * chooses which mode the change is applied to.
 */
@Composable
private fun ModeSection(mode: GameMode, onUpdateMode: ((GameMode) -> GameMode) -> Unit) {
    Column {
        Text("Rules", style = MaterialTheme.typography.titleMedium)
        SwitchRow("Risk cards for reinforcements", mode.cardsEnabled) { on ->
            onUpdateMode { it.copy(cardsEnabled = on) }
        }
        SwitchRow("Secret missions", mode.missionsEnabled) { on ->
            onUpdateMode { it.copy(missionsEnabled = on) }
        }
        SwitchRow("Capitals mode (also win by holding every capital)", mode.capitalsEnabled) { on ->
            onUpdateMode { it.copy(capitalsEnabled = on) }
        }

        Text("Turn timer", modifier = Modifier.padding(top = 8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Null means the timer is off. Because selection uses ==, exactly one chip is
            // highlighted when the value is null, 30, 60 or 120, and none is highlighted for any
            // other value, such as 45.
            listOf(null, 30, 60, 120).forEach { secs ->
                FilterChip(
                    selected = mode.turnTimerSeconds == secs,
                    onClick = { onUpdateMode { it.copy(turnTimerSeconds = secs) } },
                    label = { Text(if (secs == null) "Off" else "${secs}s") },
                )
            }
        }
    }
}

/**
 * The label takes the remaining width, so every switch lines up at the right edge.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
