package com.bradelix.game.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradelix.game.viewmodel.UpdateStage
import com.bradelix.game.viewmodel.UpdateState

/** The vibration setting, the installed version and the in-app updater. */
@Composable
fun SettingsScreen(
    vibrationEnabled: Boolean,
    onVibrationChanged: (Boolean) -> Unit,
    updateState: UpdateState,
    onCheckForUpdates: () -> Unit,
    onInstallUpdate: () -> Unit,
    onOpenInstaller: () -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Text("Settings", style = MaterialTheme.typography.titleLarge)
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Vibration", modifier = Modifier.weight(1f))
            Switch(checked = vibrationEnabled, onCheckedChange = onVibrationChanged)
        }
        Text("Installed version: ${updateState.installedVersion}", modifier = Modifier.padding(vertical = 8.dp))
        Button(
            onClick = onCheckForUpdates,
            enabled = updateState.stage != UpdateStage.CHECKING,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Check for updates") }
        when (updateState.stage) {
            UpdateStage.IDLE -> Unit
            UpdateStage.CHECKING -> Text("Checking…")
            UpdateStage.UP_TO_DATE -> Text("Up to date (latest: ${updateState.availableVersion})")
            UpdateStage.AVAILABLE -> {
                Text("Version ${updateState.availableVersion} is available", style = MaterialTheme.typography.titleMedium)
                Text(updateState.notes, style = MaterialTheme.typography.bodyMedium)
                Button(onClick = onInstallUpdate, modifier = Modifier.fillMaxWidth()) { Text("Download and install") }
            }
            UpdateStage.DOWNLOADING -> Text("Downloading…")
            UpdateStage.READY -> OutlinedButton(onClick = onOpenInstaller, modifier = Modifier.fillMaxWidth()) {
                Text("Downloaded — tap to install")
            }
            UpdateStage.FAILED -> Text(updateState.message ?: "Update failed.", color = MaterialTheme.colorScheme.error)
        }
    }
}
