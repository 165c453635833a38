/*
 * Renders the settings screen as either a list of pages or one open page, chosen by the view
 * model's requested route. Picking a row writes that route into the view model's state flow, and
 * Back clears it again, so the route flow is the only navigation state. Each page reads its values
 * from preference or view-model flows. Each page writes changes back through view-model calls or
 * through handler objects remembered per view model. The small row composables here (rows,
 * buttons, section titles, choice and switch rows) are shared with other settings pages.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.AppearancePreferenceScope
import ai.openclaw.app.AppearanceThemeFamily
import ai.openclaw.app.AppearanceThemeMode
import ai.openclaw.app.GatewayUsageState
import ai.openclaw.app.MainViewModel
import ai.openclaw.app.appearanceAccentChoices
import ai.openclaw.app.i18n.nativeStringResource
import ai.openclaw.app.i18n.resolveNativeText
import ai.openclaw.app.ui.design.ClawTheme
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** The settings screen: its list of pages, or the page of [MainViewModel.requestedSettingsRouteState]. */
@Composable
fun SettingsScreen(viewModel: MainViewModel) {
  // A null route means the page list shows; any other value opens that page.
  val route by viewModel.requestedSettingsRouteState.collectAsState()
  // The header's Back button and the system back gesture share this handler. On an open page it
  // clears the route, so you land on the list. Only on the list does it leave settings.
  val back = { if (route != null) viewModel.requestedSettingsRouteState.value = null else viewModel.closeSettings() }
  BackHandler(onBack = back)
  Column(
    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      SettingsButton(nativeStringResource("Back"), back)
      // The title shows the open page's label, or the plain "Settings" heading on the list.
      Text(route?.let { settingsRouteLabel(it) } ?: nativeStringResource("Settings"), style = ClawTheme.type.title)
    }
    when (route) {
      // Rows follow the enum's declaration order, and a tap only sets the route; the `when` below
      // then composes that page on the next recomposition.
      null -> SettingsRoute.entries.forEach { page -> SettingsRow(settingsRouteLabel(page)) { viewModel.requestedSettingsRouteState.value = page } }
      SettingsRoute.Gateway -> GatewaySettings(viewModel)
      SettingsRoute.Appearance -> AppearanceSettings(viewModel)
      SettingsRoute.Voice -> VoiceSettings(viewModel)
      SettingsRoute.PhoneCapabilities -> PhoneCapabilitiesSettings(viewModel)
      SettingsRoute.Usage -> UsageSettings(viewModel)
      SettingsRoute.Automations -> CronSettings(viewModel)
    }
  }
}

/**
 * The Voice page is labelled "Microphone". Each label passes through nativeStringResource, so it
 * is resolved for the current language.
 */
@Composable
private fun settingsRouteLabel(route: SettingsRoute): String =
  nativeStringResource(
    when (route) {
      SettingsRoute.Gateway -> "Gateway"
      SettingsRoute.Appearance -> "Appearance"
      SettingsRoute.Voice -> "Microphone"
      SettingsRoute.PhoneCapabilities -> "Phone Capabilities"
      SettingsRoute.Usage -> "Usage"
      SettingsRoute.Automations -> "Automations"
    },
  )

/**
 * The whole row is one text button. The muted detail line shows only when detail is non-null.
 */
@Composable
internal fun SettingsRow(label: String, detail: String? = null, onClick: () -> Unit) {
  TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
    Column(modifier = Modifier.fillMaxWidth()) {
      Text(label, color = ClawTheme.colors.text, style = ClawTheme.type.body)
      detail?.let { Text(it, color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption) }
    }
  }
}

/** A text button in the accent colour. */
@Composable
internal fun SettingsButton(label: String, onClick: () -> Unit) {
  TextButton(onClick = onClick, colors = ButtonDefaults.textButtonColors(contentColor = ClawTheme.colors.accent)) { Text(label) }
}

@Composable
internal fun SettingsSection(title: String) {
  Text(title, color = ClawTheme.colors.textMuted, style = ClawTheme.type.section)
}

/** A row of a single choice: the whole row selects it. */
@Composable
internal fun ChoiceRow(label: String, selected: Boolean, onSelect: () -> Unit) {
  // The whole row, not just the radio, is selectable with the radio-button role, so tapping the
  // label selects it and accessibility reads it as one radio item.
  Row(
    modifier = Modifier.fillMaxWidth().selectable(selected = selected, role = Role.RadioButton, onClick = onSelect),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // onClick is null so the radio takes no clicks of its own; a second handler would make taps
    // register twice.
    RadioButton(selected = selected, onClick = null, colors = RadioButtonDefaults.colors(selectedColor = ClawTheme.colors.accent))
    Text(label, color = ClawTheme.colors.text, style = ClawTheme.type.body)
  }
}

@Composable
internal fun SwitchRow(label: String, detail: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
  // As with ChoiceRow, the row carries the toggle and switch role, and the Switch's
  // onCheckedChange is null so only the row reacts.
  Row(
    modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // weight(1f) lets the label column take the free width and pushes the switch to the row's end.
    Column(modifier = Modifier.weight(1f)) {
      Text(label, color = ClawTheme.colors.text, style = ClawTheme.type.body)
      detail?.let { Text(it, color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption) }
    }
    Switch(checked = checked, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = ClawTheme.colors.accent))
  }
}

@Composable
private fun GatewaySettings(viewModel: MainViewModel) {
  val connection by viewModel.gatewayConnection.collectAsState()
  // Remembered per view model, so the same handler object is reused across recompositions and
  // rebuilt only for a new view model.
  val refresh = remember(viewModel) { RefreshGatewayConnectionAction(viewModel) }
  Text(connection.statusText, color = ClawTheme.colors.text, style = ClawTheme.type.body)
  SettingsButton(nativeStringResource("Refresh"), refresh)
}

@Composable
private fun AppearanceSettings(viewModel: MainViewModel) {
  val mode by viewModel.prefs.appearanceThemeMode.collectAsState()
  val family by viewModel.prefs.appearanceThemeFamily.collectAsState()
  val accent by viewModel.prefs.appearanceAccentArgb.collectAsState()
  // Every appearance change below passes this null scope together with the same fixed flags.
  val scope: AppearancePreferenceScope? = null
  SettingsSection(nativeStringResource("Theme"))
  AppearanceThemeMode.entries.forEach { choice ->
    ChoiceRow(nativeStringResource(choice.name), mode == choice) { viewModel.setAppearanceThemeMode(choice, true, scope, false) }
  }
  SettingsSection(nativeStringResource("Theme family"))
  AppearanceThemeFamily.entries.forEach { choice ->
    ChoiceRow(nativeStringResource(choice.name), family == choice) { viewModel.setAppearanceThemeFamily(choice, true, scope, false) }
  }
  SettingsSection(nativeStringResource("Accent color"))
  // Each accent choice is a label and ARGB pair. A row is selected when its ARGB equals the stored
  // accent.
  appearanceAccentChoices.forEach { (label, argb) ->
    ChoiceRow(nativeStringResource(label), accent == argb) { viewModel.setAppearanceAccentArgb(argb, true, scope, false) }
  }
}

@Composable
private fun VoiceSettings(viewModel: MainViewModel) {
  val context = LocalContext.current
  val preferred by viewModel.prefs.preferredAudioInputDeviceId.collectAsState()
  // Starts empty and is filled only by the monitor's callback, so the list reflects what the
  // monitor last reported.
  val inputs = remember { mutableStateOf(emptyList<AudioInput>()) }
  // The effect's result is returned here, so its dispose runs when this page leaves composition or
  // the context changes; a new monitor is then built for the new context.
  DisposableEffect(context) {
    VoiceSettingsDisposable(AudioInputMonitor(context) { inputs.value = it })
  }
  val select = remember(viewModel) { PreferredAudioInputHandler(viewModel) }
  SettingsSection(nativeStringResource("Preferred microphone"))
  // "Automatic" stands for no stored device id, and choosing it stores null.
  ChoiceRow(nativeStringResource("Automatic"), preferred == null) { select(null) }
  inputs.value.forEach { input -> ChoiceRow(input.label, preferred == input.id) { select(input.id) } }
  // Shown when a stored id is absent from the current inputs. For example, a stored "usb-1" with
  // only the built-in mic listed shows the warning. Until the monitor first reports, the list is
  // empty, so any stored preference shows it.
  if (preferred != null && inputs.value.none { it.id == preferred }) {
    Text(nativeStringResource("Preferred microphone unavailable; using automatic routing."), color = ClawTheme.colors.warning, style = ClawTheme.type.caption)
  }
  val voiceWake by viewModel.voiceWakeEnabled.collectAsState()
  // The permission result itself becomes the setting: granted enables voice wake, denied disables
  // it.
  val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> viewModel.setVoiceWakeEnabled(granted) }
  // Keyed on the launcher so the handler always holds the launcher registered in this composition.
  val setVoiceWake = remember(micLauncher) { VoiceWakeHandler(viewModel, context, micLauncher) }
  SwitchRow(nativeStringResource("Voice wake"), nativeStringResource("Listen for wake words"), voiceWake, setVoiceWake)
}

@Composable
private fun PhoneCapabilitiesSettings(viewModel: MainViewModel) {
  val preventSleep by viewModel.prefs.preventSleep.collectAsState()
  val setPreventSleep = remember(viewModel) { PreventSleepHandler(viewModel) }
  SwitchRow(nativeStringResource("Keep Awake"), nativeStringResource("Keep the node available during active work."), preventSleep, setPreventSleep)
  PhoneCapabilityAccessSettings(viewModel)
}

@Composable
private fun UsageSettings(viewModel: MainViewModel) {
  val usage by viewModel.usage.collectAsState()
  val refresh = remember(viewModel) { RefreshUsageHandler(viewModel) }
  // Asks for fresh usage once each time the page enters composition, and again only if the view
  // model changes.
  LaunchedEffect(viewModel) { refresh() }
  when (val state = usage) {
    // Idle and Loading share the loading text, so the page never shows an empty state before the
    // first result.
    GatewayUsageState.Idle, GatewayUsageState.Loading -> Text(nativeStringResource("Loading…"), color = ClawTheme.colors.textMuted)
    is GatewayUsageState.Error -> Text(state.message.resolveNativeText(), color = ClawTheme.colors.warning)
    is GatewayUsageState.Loaded ->
      if (state.totalTokens == null && state.totalCost == null) {
        // Shown only when both totals are null. When only one is null, just the other line shows.
        Text(nativeStringResource("No usage data yet."), color = ClawTheme.colors.textMuted)
      } else {
        state.totalTokens?.let { Text("${nativeStringResource("Tokens")}: $it", color = ClawTheme.colors.text) }
        // "$%" keeps a literal dollar sign before the format, so a cost of 1.5 shows as "Cost:
        // $1.50".
        state.totalCost?.let { Text("${nativeStringResource("Cost")}: $%.2f".format(it), color = ClawTheme.colors.text) }
      }
  }
  // The same handler as the launch effect, so a manual refresh and the automatic one go through
  // one path.
  SettingsButton(nativeStringResource("Refresh"), refresh)
}
