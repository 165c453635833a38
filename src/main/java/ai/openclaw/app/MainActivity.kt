package ai.openclaw.app

import android.os.Bundle
import ai.openclaw.app.i18n.nativeStringResource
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
      ClawTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = ClawTheme.colors.canvas, contentColor = ClawTheme.colors.text) {
          val connection by viewModel.gatewayConnection.collectAsState()
          Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.app_name), style = ClawTheme.type.display)
            Text(nativeStringResource("Use OpenClaw from your phone"), color = ClawTheme.colors.textMuted, style = ClawTheme.type.body)
            Text(connection.statusText, color = ClawTheme.colors.text, style = ClawTheme.type.body)
            ai.openclaw.app.ui.TalkPanel(viewModel)
          }
        }
      }
    }
  }

  // PermissionRequester launches its requests through ActivityCompat, so their results come here.
  @Suppress("OVERRIDE_DEPRECATION")
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    (application as NodeApp).permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }
}
