package ai.openclaw.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** The app's dialog window: [content] in a dialog window that [onDismiss] closes. */
@Composable
fun AppDialog(
  onDismiss: () -> Unit,
  properties: DialogProperties = DialogProperties(),
  content: @Composable () -> Unit,
) {
  Dialog(onDismissRequest = onDismiss, properties = properties, content = content)
}
