package com.bradelix.game.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradelix.game.net.ConnectionStatus
import com.bradelix.game.net.DiscoveredHost
import com.bradelix.game.net.LobbyState

/** Finds LAN games (or takes an address), joins one and shows its lobby until the host starts. */
@Composable
fun LanJoinScreen(
    discoveredHosts: List<DiscoveredHost>,
    joinStatus: ConnectionStatus,
    joinError: String?,
    lobby: LobbyState?,
    onJoinDiscovered: (DiscoveredHost, String) -> Unit,
    onConnectManual: (String, Int, String) -> Unit,
    onBack: () -> Unit,
) {
    var playerName by remember { mutableStateOf("Player") }
    var address by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Text("Join a LAN Game", style = MaterialTheme.typography.titleLarge)
        }
        OutlinedTextField(playerName, { playerName = it }, label = { Text("Your name") }, singleLine = true)
        Text("Status: ${joinStatus.name.lowercase().replace('_', ' ')}", modifier = Modifier.padding(top = 8.dp))
        joinError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(8.dp))
        if (lobby != null) {
            Text("Seats", style = MaterialTheme.typography.titleMedium)
            LazyColumn(Modifier.weight(1f)) { items(lobby.seats) { seat -> LobbySeatRow(seat) } }
            Text("Waiting for the host to start…")
            return@Column
        }
        Text("Games found on this network", style = MaterialTheme.typography.titleMedium)
        LazyColumn(Modifier.weight(1f)) {
            items(discoveredHosts) { host ->
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { onJoinDiscovered(host, playerName) }) {
                    Text("${host.serviceName}\n${host.host} : ${host.port}", modifier = Modifier.padding(12.dp))
                }
            }
        }
        Text("Or type the host's address", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(address, { address = it }, label = { Text("Address") }, singleLine = true, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(port, { port = it }, label = { Text("Port") }, singleLine = true, modifier = Modifier.width(100.dp))
        }
        val portNumber = port.trim().toIntOrNull()?.takeIf { it in 0..65535 }
        Button(
            onClick = { onConnectManual(address.trim(), portNumber ?: return@Button, playerName) },
            enabled = address.isNotBlank() && portNumber != null,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        ) { Text("Connect") }
    }
}
