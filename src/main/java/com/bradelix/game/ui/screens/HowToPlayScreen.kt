package com.bradelix.game.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradelix.game.map.WorldMap

/** The rules as the engine plays them. */
@Composable
fun HowToPlayScreen(onBack: () -> Unit) {
    val bonuses = WorldMap.continents.joinToString("; ") { "${it.name} +${it.bonusArmies}" }
    val rules = listOf(
        "Setup" to "2 to 6 players. In turn, each claims one free territory (it gets 1 army) until the whole map " +
            "is taken. Then everyone places the rest of their starting armies (40, 35, 30, 25 or 20 for 2 to 6 " +
            "players in all) on their own land, one army at a time.",
        "Reinforce" to "A turn begins with new armies: a third of your territories (at least 3), plus the bonus " +
            "of every continent you hold whole ($bonuses). Tap your territory and choose how many to place.",
        "Cards" to "Capture at least one territory in a turn and you draw a card at its end. In Reinforce, trade " +
            "three cards: three of a kind, one of each, or any two with a wild. Sets pay 4, 6, 8, 10, 12, 15 " +
            "armies, then 5 more each time, plus 2 on each traded card's territory you hold. With five cards " +
            "or more you must trade before placing.",
        "Attack" to "Tap your territory with 2 armies or more, then an adjacent enemy. You roll one die per army " +
            "beyond the first, at most 3; the defender rolls up to 2. Highest dice are compared in pairs and " +
            "ties go to the defender. Attack as often as you like, then end the attack.",
        "Capture" to "When a territory falls, one army per attacking die moves in, and you choose how many more " +
            "to bring along, always leaving one behind.",
        "Fortify" to "Once a turn, move armies between two adjacent territories of yours, leaving one behind. " +
            "Then end your turn.",
        "Winning" to "The last player standing conquers the world. In capitals mode your first claimed territory " +
            "is your capital, and holding every capital wins. With secret missions, finishing your own mission " +
            "wins; if your target is eliminated by someone else, you must conquer 24 territories instead.",
        "Turn timer" to "With a timer set, a turn that runs out is finished for the player: a due trade is made, " +
            "the armies go to their first territory and the turn ends.",
        "LAN games" to "To host, set a seat to LAN in New game: players on the same network find the game under " +
            "Join LAN game, or type the address and port the host shows. Seats still open at the start are " +
            "played by the CPU.",
    )
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Text("How to play", style = MaterialTheme.typography.titleLarge)
        }
        Column(Modifier.verticalScroll(rememberScrollState())) {
            rules.forEach { (title, text) ->
                Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
                Text(text, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
