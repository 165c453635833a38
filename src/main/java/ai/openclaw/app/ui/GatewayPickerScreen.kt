/*
 * Shows the saved gateways as radio rows and wires them to the view model. GatewaySection collects
 * the entries, the active stable id, the connection and the pending addition request. It hands the
 * first three to GatewayPicker and shows the addition dialog whenever a request is present. A tap
 * on a row passes its stableId to switchGatewayFromSidebar.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.GatewayConnectionDisplay
import ai.openclaw.app.MainViewModel
import ai.openclaw.app.gateway.GatewayRegistryEntry
import ai.openclaw.app.i18n.nativeString
import ai.openclaw.app.ui.design.ClawTheme
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** The spoken and shown status of the selected gateway. */
internal fun gatewayStatusLabel(connection: GatewayConnectionDisplay): String =
  connection.statusText.ifBlank { nativeString(if (connection.isConnected) "Connected" else "Gateway offline") }

/** The saved gateways; the selected one shows its connection status, a tap hands its stableId to [onSelect]. */
@Composable
fun GatewayPicker(
  entries: List<GatewayRegistryEntry>,
  selectedStableId: String?,
  connection: GatewayConnectionDisplay,
  onSelect: (String) -> Unit,
  modifier: Modifier = Modifier,
) {
  // An empty list shows a notice in the list's place, using the caller's modifier.
  if (entries.isEmpty()) {
    Text(nativeString("No paired gateways."), color = ClawTheme.colors.textMuted, style = ClawTheme.type.body, modifier = modifier)
    return
  }
  // Capped at 360dp, so a long list scrolls within that height.
  LazyColumn(modifier = modifier.heightIn(max = 360.dp)) {
    items(entries, key = gatewayStableIdReference) { entry ->
      val selected = entry.stableId == selectedStableId
      // The whole row takes the tap, and the row's semantics get the selection and connection
      // status.
      Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier =
          Modifier.fillMaxWidth()
            .semantics(properties = GatewayStatusSemantics(selected, connection))
            .clickable(onClick = GatewayEntrySelectAction(onSelect, entry))
            .padding(vertical = 6.dp),
      ) {
        // A null onClick leaves the radio button display-only, so taps reach the row's clickable
        // instead.
        RadioButton(selected = selected, onClick = null)
        Column(modifier = Modifier.padding(start = 8.dp)) {
          Text(entry.name, color = ClawTheme.colors.text, style = ClawTheme.type.body)
          // The connection describes the active gateway, so only the selected row shows a status.
          if (selected) Text(gatewayStatusLabel(connection), color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption)
        }
      }
    }
  }
}

/** The gateways of the home screen: the picker, "Add Gateway" and its dialog while one is requested. */
@Composable
fun GatewaySection(viewModel: MainViewModel) {
  val entries by viewModel.gatewayEntries.collectAsState()
  val selected by viewModel.activeGatewayStableId.collectAsState()
  val connection by viewModel.gatewayConnection.collectAsState()
  // Non-null while an addition is requested, and the dialog below is shown for exactly that
  // request.
  val addition by viewModel.gatewayAdditionRequest.collectAsState()
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    GatewayPicker(entries, selected, connection, onSelect = viewModel::switchGatewayFromSidebar)
    OutlinedButton(onClick = viewModel::requestGatewayAddition) { Text(nativeString("Add Gateway")) }
  }
  // Drawn outside the column, and gone as soon as the request becomes null.
  addition?.let { GatewayAdditionDialog(viewModel, it) }
}
