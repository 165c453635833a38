package ai.openclaw.app.ui

import ai.openclaw.app.GatewayCronAction
import ai.openclaw.app.GatewayCronActionState
import ai.openclaw.app.GatewayCronNoticeKind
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch

/** The "Automations" page: the gateway's cron jobs, the selected one's actions and run history. */
@Composable
internal fun CronSettings(viewModel: MainViewModel) {
  val runtime by viewModel.nodeApp.runtime.collectAsState()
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
  DisposableEffect(lifecycleOwner, runtime) {
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) scope.launch { runtime.refreshCronFromGateway() }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    RefreshOnResumeDisposable(lifecycleOwner, observer)
  }
  val jobs by runtime.cronJobs.collectAsState()
  val error by runtime.cronJobsError.collectAsState()
  val selectedId by runtime.selectedCronJobId.collectAsState()
  val action by runtime.cronActionState.collectAsState()
  val history by runtime.cronRunHistory.collectAsState()

  when (val state = action) {
    is GatewayCronActionState.Notice ->
      Text(
        state.message.resolveNativeText(),
        color = if (state.kind == GatewayCronNoticeKind.Error) ClawTheme.colors.warning else ClawTheme.colors.accent,
        style = ClawTheme.type.body,
      )
    is GatewayCronActionState.Running -> Text(nativeStringResource("Running"), color = ClawTheme.colors.textMuted)
    GatewayCronActionState.Idle -> Unit
  }
  error?.let { Text(it.resolveNativeText(), color = ClawTheme.colors.warning) }
  if (jobs.isEmpty() && error == null) Text(nativeStringResource("No automations yet."), color = ClawTheme.colors.textMuted)

  val selected = jobs.firstOrNull { it.id == selectedId }
  if (selected == null) {
    jobs.forEach { job ->
      val status = nativeStringResource(if (job.enabled) "Enabled" else "Paused")
      SettingsRow(job.name, listOfNotNull(job.schedule, status).joinToString(" · ")) { runtime.selectCronJob(job.id) }
    }
    return
  }
  SettingsSection(selected.name)
  listOfNotNull(selected.schedule, nativeStringResource(if (selected.enabled) "Enabled" else "Paused")).forEach {
    Text(it, color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption)
  }
  Row {
    SettingsButton(nativeStringResource("Run Now")) { runtime.startCronAction(selected.id, GatewayCronAction.Run) }
    val toggle = if (selected.enabled) GatewayCronAction.Disable else GatewayCronAction.Enable
    SettingsButton(nativeStringResource(if (selected.enabled) "Disable" else "Enable")) { runtime.startCronAction(selected.id, toggle) }
    SettingsButton(nativeStringResource("Delete")) { runtime.startCronAction(selected.id, GatewayCronAction.Delete) }
  }
  SettingsButton(nativeStringResource("Automations")) { runtime.selectCronJob(null) }
  SettingsSection(nativeStringResource("Runs"))
  when (val runs = history) {
    GatewayCronRunHistoryState.Idle, is GatewayCronRunHistoryState.Loading -> Text(nativeStringResource("Loading…"), color = ClawTheme.colors.textMuted)
    is GatewayCronRunHistoryState.Error -> Text(runs.message, color = ClawTheme.colors.warning)
    is GatewayCronRunHistoryState.Loaded ->
      runs.runs.forEach { run ->
        Text(
          listOfNotNull(run.status, run.summary ?: run.error, run.durationMs?.let { "$it ms" }).joinToString(" · "),
          color = ClawTheme.colors.text,
          style = ClawTheme.type.caption,
        )
      }
  }
}
