package com.bradelix.game.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradelix.game.R

/** The first screen: the game's name and its four ways in. */
@Composable
fun HomeScreen(
    onPlayVsCpu: () -> Unit,
    onJoinLan: () -> Unit,
    onHowToPlay: () -> Unit,
    onSettings: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(32.dp))
        Button(onClick = onPlayVsCpu, modifier = Modifier.fillMaxWidth(0.7f)) { Text("New game") }
        Spacer(Modifier.height(12.dp))
        Button(onClick = onJoinLan, modifier = Modifier.fillMaxWidth(0.7f)) { Text("Join LAN game") }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onHowToPlay, modifier = Modifier.fillMaxWidth(0.7f)) { Text("How to play") }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onSettings, modifier = Modifier.fillMaxWidth(0.7f)) { Text("Settings") }
    }
}
