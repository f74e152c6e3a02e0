/*
 * Draws the host's side of a LAN lobby: a header with a back button, the address and port other
 * devices can type in, a scrolling seat list and a start button. It keeps no state of its own and
 * redraws whatever LobbyState it is given. Each seat goes to LobbySeatRow, which turns the seat's
 * kind string into a status label. Taps go straight to the onStart and onBack callbacks.
 */
package com.bradelix.game.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradelix.game.net.LobbySeatView
import com.bradelix.game.net.LobbyState
import com.bradelix.game.ui.theme.colorFor

/**
 * Shown to the host of a LAN game while players join; lists the seats and
 * lets the host start the match.
 */
@Composable
fun LanHostLobbyScreen(
    state: LobbyState?,
    hostAddress: String?,
    hostPort: Int?,
    onStart: () -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Cancel") }
            Text("Hosting a LAN Game", style = MaterialTheme.typography.titleLarge)
        }
        Text(
            "Other players on this Wi-Fi network can join automatically from \"Join LAN Game\". If a device doesn't see it, " +
                "they can enter this address directly:",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        )
        Card {
            // A null address or port each show as "?" on their own, so a known address with a null
            // port reads as that address followed by " : ?".
            Text(
                "${hostAddress ?: "?"} : ${hostPort ?: "?"}",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(12.dp),
            )
        }
        Spacer(Modifier.height(16.dp))
        Text("Seats", style = MaterialTheme.typography.titleMedium)
        // weight(1f) gives the list only the height left over after the header and the button, so
        // the Start button stays at the bottom however many seats there are.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // A null state gives an empty list instead of an error, and seats appear in the order
            // the state holds them.
            items(state?.seats.orEmpty()) { seat -> LobbySeatRow(seat) }
        }
        // No enabled flag is passed, so the button can be tapped whatever the seats hold.
        Button(
            onClick = onStart,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        ) { Text("Start Game") }
    }
}

/**
 * Draws one seat as a colored dot, the name filling the free width, and a status label at the
 * right end.
 */
@Composable
fun LobbySeatRow(seat: LobbySeatView) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A Spacer with a circular background acts as a 16dp swatch of the seat's color.
        Spacer(Modifier.size(16.dp).background(colorFor(seat.color), CircleShape))
        Spacer(Modifier.size(10.dp))
        Text(seat.name, modifier = Modifier.weight(1f))
        // Kind is matched as an exact string, so any other value, including a differently cased
        // one, gets the open-seat label. For a bot, the difficulty's name is lowercased and
        // appended, so a difficulty named HARD gives "Bot · hard", and a null difficulty gives
        // just "Bot".
        val status = when (seat.kind) {
            "ai" -> "Bot" + (seat.aiDifficulty?.let { " · ${it.name.lowercase()}" } ?: "")
            "remote" -> "Connected"
            "host" -> "You (host)"
            else -> "Open — waiting for a player"
        }
        Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}
