/*
 * Shows the end-of-game screen by looking up the winner in the game state. If one is found, it
 * shows a dot in their colour and a "wins!" headline; otherwise it shows a plain "Game over"
 * title. Two buttons then pass control back to the caller through the onNewGame and onHome
 * callbacks.
 */
package com.bradelix.game.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradelix.game.model.GameState
import com.bradelix.game.ui.theme.colorFor

@Composable
fun GameOverScreen(state: GameState, onNewGame: () -> Unit, onHome: () -> Unit) {
    // winnerId is used as a position in players; a null id becomes -1, and getOrNull returns null
    // for that or any out-of-range index, so both fall to the "Game over" branch.
    val winner = state.players.getOrNull(state.winnerId ?: -1)
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (winner != null) {
            // A sized Spacer with a circular background draws the coloured dot without any content
            // of its own.
            Spacer(Modifier.size(28.dp).background(colorFor(winner.color), CircleShape))
            Spacer(Modifier.height(16.dp))
            Text("${winner.name} wins!", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        } else {
            Text("Game over", style = MaterialTheme.typography.headlineMedium)
        }
        Spacer(Modifier.height(32.dp))
        // Both buttons take 70% of the column width so they line up under each other.
        Button(onClick = onNewGame, modifier = Modifier.fillMaxWidth(0.7f)) { Text("Play again") }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onHome, modifier = Modifier.fillMaxWidth(0.7f)) { Text("Home") }
    }
}
