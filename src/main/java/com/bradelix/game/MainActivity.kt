/*
 * Hosts the Compose game UI around one activity-scoped GameViewModel, and gives that view model a
 * callback that asks for the nearby Wi-Fi devices permission on Android 13 and later when it is
 * not yet granted.
 */
package com.bradelix.game

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.bradelix.game.ui.BradeLixApp
import com.bradelix.game.ui.theme.BradeLixTheme
import com.bradelix.game.viewmodel.GameViewModel

class MainActivity : ComponentActivity() {

    private val viewModel: GameViewModel by viewModels()

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the result API requires; the user's answer is discarded.
     */
    private val nearbyWifiPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> }

    private fun requestLanPermissionIfNeeded() {
        // This permission exists only from API 33, so older devices skip the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val perm = android.Manifest.permission.NEARBY_WIFI_DEVICES
        if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
            nearbyWifiPermission.launch(perm)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before setContent, so the callback is in place before any composed screen can
        // open the LAN feature.
        viewModel.onLanFeatureOpened = ::requestLanPermissionIfNeeded
        setContent {
            BradeLixTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    BradeLixApp(viewModel)
                }
            }
        }
    }
}
