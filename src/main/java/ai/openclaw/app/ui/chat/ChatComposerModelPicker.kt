/*
 * Shows the composer's current model on a button and, when tapped, opens a popover listing the
 * controller's models. Each tap opens a fresh session from a remembered session owner and captures
 * a new fold-aware sheet geometry from the current activity, view and display features. The
 * opening is held in state keyed to the composer owner. Actions in the popover run only while the
 * session is still admitted and this owner is still the current composer owner. Choosing a model
 * or dismissing retires the session and clears the opening.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.chat.ChatComposerOwner
import ai.openclaw.app.chatController
import ai.openclaw.app.i18n.nativeStringResource
import ai.openclaw.app.isCurrentChatComposerOwner
import ai.openclaw.app.setChatModel
import ai.openclaw.app.ui.FoldAwareSheetState
import ai.openclaw.app.ui.rememberWindowDisplayFeatureState
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.window.layout.DisplayFeature

/** One opening of the composer's model picker: its session and the sheet it shows in. */
private class ChatComposerModelPickerOpening(val session: ChatModelPickerSession, val geometry: FoldAwareSheetState)

/**
 * The composer's model button: it opens the models page of the composer picker in a popover over
 * [composerAnchor]; choosing a model sets it on the open session.
 */
@Composable
internal fun ChatComposerModelPicker(viewModel: MainViewModel, owner: ChatComposerOwner, composerAnchor: LayoutCoordinates?) {
  /**
   * Without a chat controller, no button is drawn.
   */
  val chat = viewModel.chatController ?: return
  val models by chat.models.collectAsState()
  val sessionModel by chat.sessionModel.collectAsState()
  val activity = LocalActivity.current
  val view = LocalView.current
  var features by remember { mutableStateOf(emptyList<DisplayFeature>()) }
  /**
   * Keeps features current, so each new sheet is laid out for the present display features.
   */
  rememberWindowDisplayFeatureState { features = it }
  val picker = remember { ChatModelPickerSessionOwner() }
  /**
   * Disposes the picker's sessions when the button leaves composition.
   */
  DisposableEffect(picker) { ChatPickerSessionsDisposer(listOf(picker)) }
  // A revoked sheet stays revoked, so each opening takes a new state; another composer owner closes it.
  var opening by remember(owner) { mutableStateOf<ChatComposerModelPickerOpening?>(null) }

  /**
   * The button is disabled while the model list is empty.
   */
  TextButton(
    onClick = { opening = ChatComposerModelPickerOpening(picker.open(owner), FoldAwareSheetState(activity, view, features)) },
    enabled = models.isNotEmpty(),
    modifier = Modifier.testTag("composer-model"),
  ) {
    // The label falls back from the matching model's name, to the raw session model id, to "Model"
    // when there is no session model.
    Text(models.firstOrNull { it.id == sessionModel }?.name ?: sessionModel ?: nativeStringResource("Model"))
  }

  /**
   * When no opening exists, only the button is drawn.
   */
  val current = opening ?: return
  val close = {
    picker.retire(current.session)
    opening = null
  }
  /**
   * An action proceeds only if admit passes, which needs both the session's admission and current
   * ownership of the composer.
   */
  ChatComposerPopover(
    geometry = current.geometry,
    title = nativeStringResource("Model"),
    composerAnchor = composerAnchor,
    admit = { picker.admit(current.session) && viewModel.isCurrentChatComposerOwner(owner) },
    onDismiss = close,
  ) { admitAction ->
    Column(Modifier.padding(vertical = 8.dp)) {
      models.forEach { model ->
        DropdownMenuItem(
          text = { Text(model.name) },
          trailingIcon = if (model.id == sessionModel) ({ Text("✓") }) else null,
          onClick = {
            if (admitAction()) {
              // The model is set before close, so the session is retired only after the change has
              // been requested.
              viewModel.setChatModel(model.id)
              close()
            }
          },
        )
      }
    }
  }
}
