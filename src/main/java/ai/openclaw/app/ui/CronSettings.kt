/*
 * Shows the gateway's cron jobs from NodeRuntime's state flows and sends user actions back through
 * runtime helpers. CronSettings waits for a runtime, and CronJobs refreshes from the gateway on
 * each resume. It draws either the job list or, when the selected id matches a listed job, that
 * job's detail with actions, payload editor and run history. CronPayloadEditor edits a local copy
 * of the payload and sends it only on save.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.GatewayCronAction
import ai.openclaw.app.GatewayCronActionState
import ai.openclaw.app.GatewayCronNoticeKind
import ai.openclaw.app.GatewayCronPayloadEdit
import ai.openclaw.app.GatewayCronRunHistoryState
import ai.openclaw.app.MainViewModel
import ai.openclaw.app.NodeRuntime
import ai.openclaw.app.i18n.nativeStringResource
import ai.openclaw.app.i18n.resolveNativeText
import ai.openclaw.app.refreshCronFromGateway
import ai.openclaw.app.selectCronJob
import ai.openclaw.app.startCronAction
import ai.openclaw.app.ui.design.ClawTheme
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch

/** The "Automations" page: the gateway's cron jobs, the selected one's actions and run history. */
@Composable
internal fun CronSettings(viewModel: MainViewModel) {
  val runtime by viewModel.nodeApp.runtime.collectAsState()
  // Copied into a local so the delegated state can be smart cast.
  val current = runtime
  if (current == null) {
    Text(nativeStringResource("Connect the gateway to load automations."), color = ClawTheme.colors.textMuted)
  } else {
    CronJobs(current)
  }
}

@Composable
private fun CronJobs(runtime: NodeRuntime) {
  val lifecycleOwner = LocalLifecycleOwner.current
  val scope = rememberCoroutineScope()
  // Keyed on owner and runtime, so the observer is registered again when either changes. A newly
  // added observer is brought up to the current state, so a screen that is already resumed also
  // refreshes at once.
  DisposableEffect(lifecycleOwner, runtime) {
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) scope.launch { runtime.refreshCronFromGateway() }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // RefreshOnResumeDisposable, built from the owner and the observer, is the effect's dispose
    // result.
    RefreshOnResumeDisposable(lifecycleOwner, observer)
  }
  val jobs by runtime.cronJobs.collectAsState()
  val error by runtime.cronJobsError.collectAsState()
  val selectedId by runtime.selectedCronJobId.collectAsState()
  val action by runtime.cronActionState.collectAsState()
  val history by runtime.cronRunHistory.collectAsState()

  // The action state shows above both the list and the detail view.
  when (val state = action) {
    // A notice shows on its job's page; a deleted job's on the list it returned to.
    is GatewayCronActionState.Notice ->
      if (state.jobId == selectedId || (state.clearsSelection && selectedId == null)) Text(
        state.message.resolveNativeText(),
        color = if (state.kind == GatewayCronNoticeKind.Error) ClawTheme.colors.warning else ClawTheme.colors.accent,
        style = ClawTheme.type.body,
      )
    is GatewayCronActionState.Running -> Text(nativeStringResource("Running"), color = ClawTheme.colors.textMuted)
    GatewayCronActionState.Idle -> Unit
  }
  error?.let { Text(it.resolveNativeText(), color = ClawTheme.colors.warning) }
  // Shown only when there is no error, so a failed load is not also called empty.
  if (jobs.isEmpty() && error == null) Text(nativeStringResource("No automations yet."), color = ClawTheme.colors.textMuted)

  // A selected id that no longer matches a listed job falls back to the list view.
  val selected = jobs.firstOrNull { it.id == selectedId }
  if (selected == null) {
    jobs.forEach { job ->
      val status = nativeStringResource(if (job.enabled) "Enabled" else "Paused")
      // The subtitle reads "<schedule> · Paused"; a null schedule leaves only the status.
      SettingsRow(job.name, listOfNotNull(job.schedule, status).joinToString(" · ")) { runtime.selectCronJob(job.id) }
    }
    // The list view ends here; the detail below is drawn only for a selected job.
    return
  }
  SettingsSection(selected.name)
  // The same schedule and status as the list row, shown here as separate captions.
  listOfNotNull(selected.schedule, nativeStringResource(if (selected.enabled) "Enabled" else "Paused")).forEach {
    Text(it, color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption)
  }
  Row {
    SettingsButton(nativeStringResource("Run Now")) { runtime.startCronAction(selected.id, GatewayCronAction.Run) }
    // The button offers the opposite of the current state, so an enabled job shows Disable.
    val toggle = if (selected.enabled) GatewayCronAction.Disable else GatewayCronAction.Enable
    SettingsButton(nativeStringResource(if (selected.enabled) "Disable" else "Enable")) { runtime.startCronAction(selected.id, toggle) }
    SettingsButton(nativeStringResource("Delete")) { runtime.startCronAction(selected.id, GatewayCronAction.Delete) }
  }
  // Clearing the selection returns to the list.
  SettingsButton(nativeStringResource("Automations")) { runtime.selectCronJob(null) }
  selected.payload?.let { CronPayloadEditor(runtime, selected.id, it) }
  SettingsSection(nativeStringResource("Runs"))
  when (val runs = history) {
    // Idle and Loading both read as loading.
    GatewayCronRunHistoryState.Idle, is GatewayCronRunHistoryState.Loading -> Text(nativeStringResource("Loading…"), color = ClawTheme.colors.textMuted)
    is GatewayCronRunHistoryState.Error -> Text(runs.message, color = ClawTheme.colors.warning)
    is GatewayCronRunHistoryState.Loaded ->
      runs.runs.forEach { run ->
        val status =
          when (run.status) {
            "ok" -> nativeStringResource("OK")
            "error" -> nativeStringResource("Failed")
            "skipped" -> nativeStringResource("Skipped")
            else -> run.status
          }
        // A run with status ok, no summary or error and 1200 ms reads "OK · 1200 ms"; a summary
        // wins over the error, and unknown statuses show as they are.
        Text(
          listOfNotNull(status, run.summary ?: run.error, run.durationMs?.let { "$it ms" }).joinToString(" · "),
          color = ClawTheme.colors.text,
          style = ClawTheme.type.caption,
        )
      }
  }
}

/** The job's payload: its fields edited and saved with cron.update; a script is shown, not edited. */
@Composable
private fun CronPayloadEditor(runtime: NodeRuntime, jobId: String, payload: GatewayCronPayloadEdit) {
  SettingsSection(nativeStringResource("Edit Automation"))
  val kind =
    when (payload) {
      is GatewayCronPayloadEdit.SystemEvent -> "System event"
      is GatewayCronPayloadEdit.AgentTurn -> "Agent turn"
      is GatewayCronPayloadEdit.ReadOnlyScript -> "Script"
      is GatewayCronPayloadEdit.Command -> "Command"
    }
  Text(nativeStringResource("Payload · \${cronPayloadKindLabel(payload)}", nativeStringResource(kind)), color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption)
  // Keyed on job and payload, so a new payload from the gateway, or a switch to another job,
  // discards unsaved edits.
  var edit by remember(jobId, payload) { mutableStateOf(payload) }
  // Each change stores a copy with one field replaced; nothing is sent until Save.
  when (val current = edit) {
    is GatewayCronPayloadEdit.SystemEvent -> PayloadField("System event text", current.text) { edit = current.copy(text = it) }
    is GatewayCronPayloadEdit.AgentTurn -> {
      PayloadField("Message", current.message) { edit = current.copy(message = it) }
      PayloadField("Model", current.model) { edit = current.copy(model = it) }
      PayloadField("Thinking", current.thinking) { edit = current.copy(thinking = it) }
    }
    is GatewayCronPayloadEdit.Command -> {
      PayloadField("Command argv JSON array", current.argvJson) { edit = current.copy(argvJson = it) }
      PayloadField("Command working directory", current.cwd) { edit = current.copy(cwd = it) }
    }
    is GatewayCronPayloadEdit.ReadOnlyScript -> {
      SettingsSection(nativeStringResource("Script · read-only"))
      Text(current.script, color = ClawTheme.colors.text, style = ClawTheme.type.caption)
      Text(nativeStringResource("Script payloads are preserved unchanged. Use the CLI to edit this script."), color = ClawTheme.colors.textMuted)
      // Returns before the save button, so a script payload is never sent back from this editor.
      return
    }
  }
  // Sends whatever edit holds at the time of the click.
  SettingsButton(nativeStringResource("Save Changes")) { runtime.startCronAction(jobId, GatewayCronAction.Update, edit) }
}

/** A payload field, tagged with its English [label] key. */
@Composable
private fun PayloadField(label: String, value: String, onChange: (String) -> Unit) {
  // The visible label is translated, but the test tag stays the untranslated key.
  OutlinedTextField(value, onChange, label = { Text(nativeStringResource(label)) }, modifier = Modifier.fillMaxWidth().testTag(label))
}
