package ai.openclaw.app

import android.os.Bundle
import ai.openclaw.app.i18n.nativeStringResource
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
import androidx.compose.material3.MaterialTheme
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
    setContent {
      MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
          val connection by viewModel.gatewayConnection.collectAsState()
          Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
            Text(nativeStringResource("Use OpenClaw from your phone"), style = MaterialTheme.typography.bodyLarge)
            Text(connection.statusText, style = MaterialTheme.typography.bodyMedium)
          }
        }
      }
    }
  }
}
