package ai.openclaw.app

import android.content.Intent
import android.os.Bundle
import ai.openclaw.app.ui.AppSettingsTheme
import ai.openclaw.app.ui.SettingsScreen
import ai.openclaw.app.ui.ShellScreen
import ai.openclaw.app.i18n.nativeStringResource
import ai.openclaw.app.ui.GatewaySection
import ai.openclaw.app.ui.GatewayTlsTrustDialog
import ai.openclaw.app.ui.OnboardingFlow
import ai.openclaw.app.ui.design.ClawTheme
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** The launcher activity: shows the app's first screen. */
class MainActivity : ComponentActivity() {
  private val viewModel: MainViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    (application as NodeApp).permissionRequester.attach(this)
    setContent {
      AppSettingsTheme(viewModel) {
        Surface(modifier = Modifier.fillMaxSize(), color = ClawTheme.colors.canvas, contentColor = ClawTheme.colors.text) {
          GatewayTlsTrustDialog(viewModel)
          val connection by viewModel.gatewayConnection.collectAsState()
          val runtime by viewModel.nodeApp.runtime.collectAsState()
          val onboarded by viewModel.onboardingCompleted.collectAsState()
          val destination by viewModel.requestedHomeDestination.collectAsState()
          val gateways by viewModel.gatewayEntries.collectAsState()
          // Once a gateway is saved, the shell is the home screen, connected or not (offline, its chat shows as cached).
          val shellRuntime = runtime?.takeIf { gateways.isNotEmpty() }
          if (!onboarded) OnboardingFlow(viewModel) else if (destination == HomeDestination.Settings) SettingsScreen(viewModel)
          else if (shellRuntime != null) ShellScreen(viewModel, shellRuntime, Modifier.fillMaxSize()) else
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
              Text(stringResource(R.string.app_name), style = ClawTheme.type.display)
              Text(nativeStringResource("Use OpenClaw from your phone"), color = ClawTheme.colors.textMuted, style = ClawTheme.type.body)
              Text(connection.statusText, color = ClawTheme.colors.text, style = ClawTheme.type.body)
              TextButton(onClick = { viewModel.openSettings(null) }) { Text(nativeStringResource("Settings")) }
              GatewaySection(viewModel)
            }
        }
      }
    }
    viewModel.openConversationNotificationIntent(intent)
    acceptShare(intent)
  }

  override fun onStart() {
    super.onStart()
    viewModel.startRuntimeOnForeground(foreground = true)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    viewModel.openConversationNotificationIntent(intent)
    acceptShare(intent)
  }

  /** A share from another app goes to the chat composer. */
  private fun acceptShare(intent: Intent?) {
    if (intent?.action == Intent.ACTION_SEND || intent?.action == Intent.ACTION_SEND_MULTIPLE) viewModel.acceptChatShare(intent)
  }

  // PermissionRequester launches its requests through ActivityCompat, so their results come here.
  @Suppress("OVERRIDE_DEPRECATION")
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    (application as NodeApp).permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }
}
