/*
 * Shows the view model's pending TLS trust prompt, if there is one, as a dialog with the endpoint
 * name and its SHA-256 fingerprint. Trust calls trust on the prompt, while Cancel and dismissing
 * outside the dialog both call refuse.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.i18n.nativeString
import ai.openclaw.app.ui.design.ClawTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.dp

/** The trust prompt: a TLS gateway's certificate fingerprint, which the user trusts or refuses. */
@Composable
fun GatewayTlsTrustDialog(viewModel: MainViewModel) {
  // With no prompt nothing is drawn, and the dialog appears again when the flow emits a new
  // prompt.
  val prompt = viewModel.gatewayTlsTrustPrompt.collectAsState().value ?: return
  AlertDialog(
    onDismissRequest = { prompt.refuse() },
    title = { Text(nativeString("Certificate review needed")) },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(prompt.endpoint.name, color = ClawTheme.colors.text, style = ClawTheme.type.body)
        Text(nativeString("SHA-256 fingerprint"), color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption)
        // Shown whole in the mono style so it can be compared character by character.
        Text(prompt.fingerprintSha256, style = ClawTheme.type.mono)
      }
    },
    confirmButton = { TextButton(onClick = { prompt.trust() }) { Text(nativeString("Trust")) } },
    dismissButton = { TextButton(onClick = { prompt.refuse() }) { Text(nativeString("Cancel")) } },
  )
}
