/*
 * Runs the first-run setup as a screen-by-screen flow driven by one OnboardingStep value.
 * OnboardingFlow owns every piece of state in remembered MutableState holders and passes them
 * down, so the step composables and the helper actions read and write the same objects. Gateway
 * input can come from a typed setup code, a QR image, a discovered endpoint or the manual form,
 * and reaches pairFromSetupCode or PairFromManualFieldsAction. LaunchedEffect blocks keyed on the
 * step, readiness and view model flows handle discovery, device refreshes and node approval, so
 * approval can advance from a button or on its own. The permissions step ends the flow through
 * completeOnboarding.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.GatewayConnectionDisplay
import ai.openclaw.app.LocationMode
import ai.openclaw.app.MainViewModel
import ai.openclaw.app.R
import ai.openclaw.app.hasPermission
import ai.openclaw.app.i18n.nativeString
import ai.openclaw.app.ui.design.ClawTheme
import ai.openclaw.app.ui.design.MascotMood
import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.launch

/**
 * Size of the launcher mark that WelcomeLogo draws on the welcome, pairing and node approval
 * pages.
 */
internal val OnboardingHeroMarkSize: Dp = 88.dp

/** The mascot's mood on each onboarding page. */
internal fun onboardingMascotMood(step: OnboardingStep): MascotMood =
  when (step) {
    // The when has no else branch, so a new OnboardingStep value will not compile until it is
    // given a mood here.
    OnboardingStep.Welcome -> MascotMood.Happy
    OnboardingStep.Gateway, OnboardingStep.Manual -> MascotMood.Curious
    OnboardingStep.Pairing -> MascotMood.Thinking
    OnboardingStep.NodeApproval, OnboardingStep.Permissions -> MascotMood.Attentive
  }

/**
 * The first-run flow: welcome, gateway setup (QR, setup code or manual host), pairing, the node
 * approval wait and device permissions. It ends in [MainViewModel.completeOnboarding].
 */
@Composable
fun OnboardingFlow(viewModel: MainViewModel) {
  // Every holder below uses plain remember, so its value lasts only as long as this composition,
  // and the flow starts again at Welcome when the composition is created anew.
  val step = remember { mutableStateOf(OnboardingStep.Welcome) }
  // Drives the "Step x of y" caption as ordinal + 1 over the entry count. With four entries, the
  // second entry reads "2 of 4".
  val accessStage = remember { mutableStateOf(OnboardingAccessStage.Pairing) }
  // Defaults to SetupCode until a pairing helper is handed this holder. GoBackAction also receives
  // it.
  val lastGatewayInputSource = remember { mutableStateOf(OnboardingGatewayInputSource.SetupCode) }
  // Set to true only when the user leaves the inline scanner through "Enter setup code". It is
  // passed to GoBackAction with the scanner flag.
  val setupCodeEntryOpenedFromScanner = remember { mutableStateOf(false) }
  val inlineQrScannerActive = remember { mutableStateOf(false) }
  // Holds the two dialog flags that PermissionsStep reads, showBackgroundLocationExplanation and
  // showInstalledAppsDisclosure. It lives here so GoBackAction can reach them.
  val permissionState = remember { PermissionState(mutableStateOf(false), mutableStateOf(false)) }
  val setupCode = remember { mutableStateOf("") }
  // Error shown under the typed setup code and on the manual form. Camera denial is also written
  // here, because the scanner's own error row is hidden while the scanner is closed.
  val setupErrorCode = remember { mutableStateOf<OnboardingErrorCode?>(null) }
  // Error shown only inside the inline scanner panel. QR results pass this slot to
  // pairFromSetupCode instead of setupErrorCode.
  val setupScanErrorCode = remember { mutableStateOf<OnboardingErrorCode?>(null) }
  val attemptedGatewayName = remember { mutableStateOf("") }
  // The saved* holders start from prefs once. They are handed to PairFromManualFieldsAction, apart
  // from the editable copies below.
  val savedManualHost = remember { mutableStateOf(viewModel.prefs.manualHost) }
  val savedManualPort = remember { mutableStateOf(viewModel.prefs.manualPort) }
  val savedManualTls = remember { mutableStateOf(viewModel.prefs.manualTls) }
  val manualHost = remember { mutableStateOf(savedManualHost.value) }
  // A stored port of zero or below starts the field empty. A positive value such as 8443 becomes
  // the text "8443".
  val manualPort = remember { mutableStateOf(savedManualPort.value.takeIf { it > 0 }?.toString().orEmpty()) }
  val manualTls = remember { mutableStateOf(savedManualTls.value) }
  val token = remember { mutableStateOf("") }
  val password = remember { mutableStateOf("") }
  // Set to true only when the approve button is pressed. The approving and approvalError values
  // given to NodeApprovalStep depend on it.
  val nativeNodeApprovalRequested = remember { mutableStateOf(false) }
  val nodeApprovalCheckRequested = remember { mutableStateOf(false) }
  // Records that a devices refresh was seen after a check was requested. It lets the screen tell
  // "still checking" from "checked, still waiting".
  val nodeApprovalCheckRefreshStarted = remember { mutableStateOf(false) }
  // Gates the auto-continue effect further down. The step can advance without a tap only while
  // this is true.
  val nodeApprovalAutoContinueEnabled = remember { mutableStateOf(false) }

  // Kept as a State object rather than delegated, so the helper can read the live value inside its
  // coroutine.
  val startAtGatewaySetup = viewModel.startAtGatewaySetup.collectAsState()
  val connection by viewModel.gatewayConnection.collectAsState()
  val nodeCapabilityApproval = viewModel.nodeCapabilityApproval.collectAsState()
  val nodeApprovalAction = viewModel.nodeApprovalAction.collectAsState()
  val nodesDevicesRefreshing = viewModel.nodesDevicesRefreshing.collectAsState()
  // Plain Boolean snapshot of the connection, used as an effect key and passed into
  // ContinueFromGatewayPairingAction.
  val ready = connection.isConnected

  // Runs again each time the view model's start-at-gateway flag changes. The helper gets the step
  // holder so it can move the flow.
  LaunchedEffect(startAtGatewaySetup.value) { startAtGatewaySetupEffect(viewModel, startAtGatewaySetup, step) }
  // Restarts on every step change. Because LaunchedEffect cancels the previous run when its key
  // changes, any work the helper starts is tied to the current step.
  LaunchedEffect(step.value) { startGatewayDiscoveryForStep(viewModel, step) }
  // Refreshes nodes and devices once on entering Pairing while already connected, or once when the
  // connection becomes ready during Pairing.
  LaunchedEffect(step.value, ready) {
    if (step.value == OnboardingStep.Pairing && ready) viewModel.refreshNodesDevices()
  }
  // Any change to the step, the approval data or the refreshing flag cancels the current loop and
  // starts a new one with fresh values.
  LaunchedEffect(step.value, nodeCapabilityApproval.value, nodesDevicesRefreshing.value) {
    nodesDevicesRefreshLoop(viewModel, step, nodeCapabilityApproval, nodesDevicesRefreshing)
  }
  // The order matters: a refresh that has begun is marked first, so the clear helper sees the
  // started flag before it decides the check went unobserved.
  LaunchedEffect(nodesDevicesRefreshing.value, nodeApprovalCheckRequested.value) {
    markNodeApprovalRefreshStarted(nodeApprovalCheckRequested, nodesDevicesRefreshing, nodeApprovalCheckRefreshStarted)
    clearUnobservedNodeApprovalRefresh(step, nodeApprovalCheckRequested, nodeApprovalCheckRefreshStarted, nodesDevicesRefreshing)
  }
  // Reacts to the connection and to the result of the native approve call. It receives every
  // approval flag so it can reset them when it moves on.
  LaunchedEffect(ready, nodeApprovalAction.value) {
    advanceNodeApprovalIfVerified(
      ready, step, nativeNodeApprovalRequested, nodeApprovalAction, viewModel, nodeApprovalCheckRequested,
      nodeApprovalCheckRefreshStarted, nodeApprovalAutoContinueEnabled, accessStage,
    )
  }
  // Approved on the gateway computer while the wait is open: go on by itself.
  LaunchedEffect(step.value, nodeCapabilityApproval.value, ready) {
    // All four conditions must hold. For example, the user waits on NodeApproval with
    // auto-continue on, approves on the computer, and the next approval value no longer needs user
    // action, so the effect runs again and advances.
    if (step.value == OnboardingStep.NodeApproval && ready && nodeApprovalAutoContinueEnabled.value &&
      !nodeCapabilityApprovalNeedsUserAction(nodeCapabilityApproval.value)
    ) {
      advanceAfterNodeApproval(
        viewModel, nativeNodeApprovalRequested, nodeApprovalCheckRequested, nodeApprovalCheckRefreshStarted,
        nodeApprovalAutoContinueEnabled, accessStage, step,
      )
    }
  }

  // Remembered once, so BackHandler, the top bar arrow and Pairing's retry share one callback. It
  // holds the state objects themselves, so it always sees current values.
  val goBack =
    remember {
      GoBackAction(permissionState, step, lastGatewayInputSource, setupCodeEntryOpenedFromScanner, accessStage, inlineQrScannerActive)
    }
  // On Welcome the handler is disabled and the system back action applies.
  BackHandler(enabled = step.value != OnboardingStep.Welcome, onBack = goBack)

  Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 12.dp)) {
    // Welcome has no top bar. Every other step shows the back arrow.
    if (step.value != OnboardingStep.Welcome) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = goBack, content = OnboardingFlowContent.backIcon)
        // The step counter appears only on Pairing, NodeApproval and Permissions. Gateway and
        // Manual show just the arrow.
        if (step.value in accessSteps) {
          // The dollar signs are escaped, so Kotlin does not interpolate them. The stage number
          // and total are passed to nativeString as arguments.
          Text(
            nativeString("Step \$step of \$total", accessStage.value.ordinal + 1, OnboardingAccessStage.entries.size),
            color = ClawTheme.colors.textMuted,
            style = ClawTheme.type.caption,
          )
        }
      }
    }
    when (step.value) {
      OnboardingStep.Welcome -> WelcomeStep(onContinue = { step.value = OnboardingStep.Gateway })
      // QR results send errors to the scanner slot and typed codes to setupErrorCode, so each
      // message shows next to the input that caused it.
      OnboardingStep.Gateway ->
        GatewayStep(
          viewModel, step, setupCode, setupErrorCode, setupScanErrorCode, inlineQrScannerActive, setupCodeEntryOpenedFromScanner,
          manualHost, manualPort, manualTls,
          onSetupCode = { code, source ->
            pairFromSetupCode(code, source, if (source == OnboardingGatewayInputSource.Qr) setupScanErrorCode else setupErrorCode,
              viewModel, attemptedGatewayName, lastGatewayInputSource, step)
          },
        )
      OnboardingStep.Manual ->
        ManualStep(
          manualHost, manualPort, manualTls, token, password, setupErrorCode,
          onConnect =
            remember {
              // Remembered once for the life of the flow. It works on the shared holders, so it
              // reads the field values at click time, not at creation.
              PairFromManualFieldsAction(
                token, setupErrorCode, manualHost, manualTls, savedManualHost, savedManualPort, savedManualTls, manualPort,
                password, viewModel, setupScanErrorCode, attemptedGatewayName, lastGatewayInputSource, step,
              )
            },
        )
      // "Try again" reuses the back action instead of a separate retry path.
      OnboardingStep.Pairing ->
        PairingStep(
          attemptedGatewayName.value, connection, refreshing = nodesDevicesRefreshing.value, onRetry = goBack,
          onContinue =
            ContinueFromGatewayPairingAction(
              ready, viewModel, nodeCapabilityApproval, accessStage, step, nativeNodeApprovalRequested,
              nodeApprovalCheckRequested, nodeApprovalCheckRefreshStarted, nodeApprovalAutoContinueEnabled,
            ),
        )
      // Trace of the check flags. After a tap, no refresh has been seen yet, so checking is true.
      // A refresh starts, started becomes true and refreshing is true, so it is still checking.
      // The refresh ends, so stillWaiting becomes true and the button is enabled again.
      OnboardingStep.NodeApproval ->
        NodeApprovalStep(
          requestId = nodeCapabilityApproval.value.requestId,
          approving = nativeNodeApprovalRequested.value && !nodeApprovalAction.value.verified && nodeApprovalAction.value.error == null,
          approvalError = nodeApprovalAction.value.error.takeIf { nativeNodeApprovalRequested.value },
          checking = nodeApprovalCheckRequested.value && (!nodeApprovalCheckRefreshStarted.value || nodesDevicesRefreshing.value),
          stillWaiting = nodeApprovalCheckRequested.value && nodeApprovalCheckRefreshStarted.value && !nodesDevicesRefreshing.value,
          onApprove = {
            nativeNodeApprovalRequested.value = true
            viewModel.approveNodeCapabilities()
          },
          onCheck = CheckNodeApprovalAction(viewModel, nodeApprovalCheckRequested, nodeApprovalCheckRefreshStarted),
        )
      // No extra state is reset here. Finishing goes straight to the view model.
      OnboardingStep.Permissions -> PermissionsStep(viewModel, permissionState, onFinish = viewModel::completeOnboarding)
    }
  }
}

/**
 * Steps that show the "Step x of y" caption in the top bar.
 */
private val accessSteps = setOf(OnboardingStep.Pairing, OnboardingStep.NodeApproval, OnboardingStep.Permissions)

/**
 * Without text, only the title is drawn and the bottom spacing comes from the caller's layout.
 */
@Composable
private fun StepTitle(title: String, text: String? = null) {
  Text(title, color = ClawTheme.colors.text, style = ClawTheme.type.title, modifier = Modifier.padding(top = 8.dp))
  if (text != null) {
    Text(text, color = ClawTheme.colors.textMuted, style = ClawTheme.type.body, modifier = Modifier.padding(top = 6.dp, bottom = 12.dp))
  }
}

/**
 * A static page. Its only way forward is onContinue, which moves to the Gateway step.
 */
@Composable
private fun WelcomeStep(onContinue: () -> Unit) {
  Column(
    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Spacer(Modifier.height(24.dp))
    WelcomeLogo(onboardingMascotMood(OnboardingStep.Welcome))
    Text(nativeString("OpenClaw"), color = ClawTheme.colors.text, style = ClawTheme.type.display, modifier = Modifier.padding(top = 16.dp))
    Spacer(Modifier.height(24.dp))
    // Cards come from OnboardingFlowContent, so this page only sets the spacing and the order.
    Column(modifier = Modifier.fillMaxWidth(), content = OnboardingFlowContent.welcomeCards)
    Spacer(Modifier.height(24.dp))
    Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) { Text(nativeString("Continue")) }
  }
}

@Composable
internal fun WelcomeLogo(mood: MascotMood) {
  // The app's mark stands for the mascot; the mood only names it for screen readers.
  Image(
    painter = painterResource(R.mipmap.ic_launcher),
    contentDescription = mood.name,
    modifier = Modifier.size(OnboardingHeroMarkSize),
  )
}

/**
 * Shares CardSurface's border and shape with SecurityNotice. Only the content lambda differs.
 */
@Composable
internal fun WelcomeChecklist() {
  CardSurface(content = OnboardingFlowContent.welcomeChecklistRows)
}

@Composable
internal fun SecurityNotice() {
  CardSurface(content = OnboardingFlowContent.securityNoticeContent)
}

/**
 * Gives every card the same rounded raised surface with a 1dp border and 16dp inner padding.
 */
@Composable
private fun CardSurface(content: @Composable () -> Unit) {
  Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(16.dp),
    color = ClawTheme.colors.surfaceRaised,
    border = BorderStroke(1.dp, ClawTheme.colors.border),
  ) {
    Box(Modifier.padding(16.dp)) { content() }
  }
}

@Composable
internal fun WelcomeChecklistRow(icon: ImageVector, text: String) {
  Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = ClawTheme.colors.text)
    Text(text, color = ClawTheme.colors.text, style = ClawTheme.type.body)
  }
}

/** A labelled shell command with a copy button; the command stays untranslated. */
@Composable
internal fun SetupInstruction(label: String, text: String, command: String) {
  // Read during composition, because the click lambda below cannot read composition locals.
  val context = LocalContext.current
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text(label, color = ClawTheme.colors.textMuted, style = ClawTheme.type.label)
    Text(text, color = ClawTheme.colors.text, style = ClawTheme.type.body)
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The weight lets a long command take the free width while the copy button keeps its natural
      // size.
      Text(command, color = ClawTheme.colors.text, style = ClawTheme.type.mono, modifier = Modifier.weight(1f))
      TextButton(onClick = { copyText(context, command) }, content = OnboardingFlowContent.copyLabel)
    }
  }
}

/**
 * getSystemService can return null. The safe call then skips the copy without any message.
 */
internal fun copyText(context: Context, text: String) {
  context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("OpenClaw", text))
}

/**
 * A null code draws nothing, so callers can place this row unconditionally.
 */
@Composable
private fun ErrorRow(code: OnboardingErrorCode?) {
  if (code == null) return
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
    OnboardingFlowContent.errorIcon()
    // The error's message text goes through nativeString before display.
    Text(nativeString(code.message), color = ClawTheme.colors.warning, style = ClawTheme.type.body)
  }
}

/**
 * Shows one of two layouts. One is the inline scanner panel with image pick and code-entry escape.
 * The other is the default camera, setup code, manual and discovery list. Both end with the setup
 * instructions.
 */
@Composable
private fun GatewayStep(
  viewModel: MainViewModel,
  step: MutableState<OnboardingStep>,
  setupCode: MutableState<String>,
  setupErrorCode: MutableState<OnboardingErrorCode?>,
  setupScanErrorCode: MutableState<OnboardingErrorCode?>,
  inlineQrScannerActive: MutableState<Boolean>,
  setupCodeEntryOpenedFromScanner: MutableState<Boolean>,
  manualHost: MutableState<String>,
  manualPort: MutableState<String>,
  manualTls: MutableState<Boolean>,
  onSetupCode: (String, OnboardingGatewayInputSource) -> Unit,
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val discovered by viewModel.discoveredGateways.collectAsState()
  // A null uri, when the picker is cancelled, does nothing. An image that cannot be read, or has
  // no QR text, sets QrNotSetupCode in the scanner slot.
  val imagePicker =
    rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
      if (uri != null) {
        readSetupQr(context, uri) { text ->
          if (text == null) setupScanErrorCode.value = OnboardingErrorCode.QrNotSetupCode
          else onSetupCode(text, OnboardingGatewayInputSource.Qr)
        }
      }
    }
  LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    item {
      Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
        OnboardingFlowContent.gatewayHeroBadge()
      }
    }
    item {
      StepTitle(nativeString("Pair Gateway"), nativeString("Scan a QR code or use the setup code from your OpenClaw Gateway."))
    }
    // While the scanner is active, the code field, the manual link and the discovered gateways are
    // hidden.
    if (inlineQrScannerActive.value) {
      item {
        // The panel has a fixed 260dp height, with the close button pinned to the top-right corner
        // over the prompt.
        Surface(
          modifier = Modifier.fillMaxWidth().height(260.dp),
          shape = RoundedCornerShape(16.dp),
          color = ClawTheme.colors.surfaceRaised,
          border = BorderStroke(1.dp, ClawTheme.colors.border),
        ) {
          Box {
            OnboardingFlowContent.qrScannerPrompt()
            IconButton(
              onClick = { inlineQrScannerActive.value = false },
              modifier = Modifier.align(Alignment.TopEnd),
              content = OnboardingFlowContent.closeScannerIcon,
            )
          }
        }
      }
      item {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          // The picker is limited to image MIME types. Its result goes through readSetupQr above.
          OutlinedButton(onClick = { imagePicker.launch("image/*") }) { Text(nativeString("Choose image")) }
          // Closes the scanner and marks that code entry came from the scanner, so the back logic
          // can tell this path apart.
          TextButton(
            onClick = {
              inlineQrScannerActive.value = false
              setupCodeEntryOpenedFromScanner.value = true
            },
          ) { Text(nativeString("Enter setup code")) }
        }
      }
      item { ErrorRow(setupScanErrorCode.value) }
    } else {
      item {
        OutlinedButton(
          onClick = {
            scope.launch {
              // requestIfMissing returns a map. Comparing to true treats a missing key as a
              // denial.
              val granted =
                viewModel.nodeApp.permissionRequester.requestIfMissing(
                  listOf(Manifest.permission.CAMERA),
                  nativeString("Camera access is needed to scan the setup QR."),
                )[Manifest.permission.CAMERA] == true
              // A grant also clears any previous scan error, so the panel opens clean.
              if (granted) {
                setupScanErrorCode.value = null
                inlineQrScannerActive.value = true
              } else {
                setupErrorCode.value = OnboardingErrorCode.CameraDenied
              }
            }
          },
          modifier = Modifier.fillMaxWidth(),
        ) {
          Icon(Icons.Filled.CameraAlt, contentDescription = null, modifier = Modifier.size(18.dp))
          Spacer(Modifier.size(8.dp))
          Text(nativeString("Scan QR code"))
        }
      }
      item {
        OutlinedTextField(
          value = setupCode.value,
          onValueChange = { setupCode.value = it },
          label = { Text(nativeString("Paste setup code")) },
          singleLine = true,
          modifier = Modifier.fillMaxWidth().testTag("setup-code"),
        )
      }
      item { ErrorRow(setupErrorCode.value) }
      item {
        Button(
          onClick = { onSetupCode(setupCode.value, OnboardingGatewayInputSource.SetupCode) },
          enabled = setupCode.value.isNotBlank(),
          modifier = Modifier.fillMaxWidth(),
        ) { Text(nativeString("Connect")) }
      }
      item {
        TextButton(onClick = { step.value = OnboardingStep.Manual }) { Text(nativeString("Manual setup")) }
      }
      // The empty hint and the list below are alternatives. When discovery finds nothing, only the
      // hint shows.
      if (discovered.isEmpty()) {
        item {
          Text(
            nativeString("No gateways found yet. Use manual setup if discovery is blocked."),
            color = ClawTheme.colors.textMuted,
            style = ClawTheme.type.caption,
          )
        }
      }
      // Rows are keyed by stableId, so each row keeps its identity as discovery results change.
      // Picking one fills the manual fields and opens Manual instead of connecting at once.
      discovered.forEach { endpoint ->
        item(key = endpoint.stableId) {
          TextButton(
            onClick = {
              manualHost.value = endpoint.host
              manualPort.value = endpoint.port.toString()
              manualTls.value = endpoint.tls
              step.value = OnboardingStep.Manual
            },
          ) {
            Icon(Icons.Filled.Link, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.size(7.dp))
            Text(endpoint.name)
          }
        }
      }
    }
    // Setup instructions close the list in both layouts.
    item(content = OnboardingFlowContent.setupInstructions)
  }
}

/** Reads the first QR code of a picked image with ML Kit; [onResult] gets its text, or null. */
private fun readSetupQr(context: Context, uri: Uri, onResult: (String?) -> Unit) {
  // Limiting the formats to QR stops other barcode types from producing text.
  val scanner = BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build())
  // runCatching turns any failure to load or decode the image into null.
  val image = runCatching { InputImage.fromFilePath(context, uri) }.getOrNull()
  // No task is started on this path, so the complete listener below would never close the scanner.
  // It is closed here.
  if (image == null) {
    scanner.close()
    onResult(null)
    return
  }
  // firstNotNullOfOrNull picks the first code that has a raw value. Zero codes, or only codes
  // without one, give null. The complete listener closes the scanner after success or failure.
  scanner.process(image)
    .addOnSuccessListener { codes -> onResult(codes.firstNotNullOfOrNull { it.rawValue }) }
    .addOnFailureListener { onResult(null) }
    .addOnCompleteListener { scanner.close() }
}

/**
 * Only edits the shared holders. Reading, checking and saving the values happens in onConnect.
 */
@Composable
private fun ManualStep(
  manualHost: MutableState<String>,
  manualPort: MutableState<String>,
  manualTls: MutableState<Boolean>,
  token: MutableState<String>,
  password: MutableState<String>,
  setupErrorCode: MutableState<OnboardingErrorCode?>,
  onConnect: () -> Unit,
) {
  Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    StepTitle(nativeString("Manual Gateway"))
    OutlinedTextField(
      value = manualHost.value,
      onValueChange = { manualHost.value = it },
      label = { Text(nativeString("Host")) },
      singleLine = true,
      modifier = Modifier.fillMaxWidth().testTag("manual-host"),
    )
    // The port is kept as free text. It is not parsed here.
    OutlinedTextField(
      value = manualPort.value,
      onValueChange = { manualPort.value = it },
      label = { Text(nativeString("Port")) },
      singleLine = true,
      modifier = Modifier.fillMaxWidth().testTag("manual-port"),
    )
    // The switch writes straight to manualTls, which discovered endpoints also prefill.
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(nativeString("Use TLS"), color = ClawTheme.colors.text, style = ClawTheme.type.body, modifier = Modifier.weight(1f))
      Switch(checked = manualTls.value, onCheckedChange = { manualTls.value = it })
    }
    OutlinedTextField(
      value = token.value,
      onValueChange = { token.value = it },
      label = { Text(nativeString("Token (optional)")) },
      singleLine = true,
      modifier = Modifier.fillMaxWidth().testTag("manual-token"),
    )
    OutlinedTextField(
      value = password.value,
      onValueChange = { password.value = it },
      label = { Text(nativeString("Password (optional)")) },
      singleLine = true,
      modifier = Modifier.fillMaxWidth(),
    )
    // Shares setupErrorCode with the Gateway step, so an error set there still shows here until it
    // is changed.
    ErrorRow(setupErrorCode.value)
    Button(onClick = onConnect, modifier = Modifier.fillMaxWidth()) { Text(nativeString("Connect")) }
  }
}

/**
 * The branches are checked in order, connected first, then a reported problem, then progress. A
 * connected state with a leftover problem still shows as paired.
 */
@Composable
private fun PairingStep(
  gatewayName: String,
  connection: GatewayConnectionDisplay,
  refreshing: Boolean,
  onRetry: () -> Unit,
  onContinue: () -> Unit,
) {
  val context = LocalContext.current
  val showDetails = remember { mutableStateOf(false) }
  val problem = connection.problem
  Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    WelcomeLogo(onboardingMascotMood(OnboardingStep.Pairing))
    StepTitle(nativeString("Pairing Gateway"), gatewayName)
    when {
      connection.isConnected -> {
        Text(nativeString("Gateway paired"), color = ClawTheme.colors.text, style = ClawTheme.type.section)
        // Disabled while nodes and devices refresh, so Continue acts on current approval data.
        Button(onClick = onContinue, enabled = !refreshing, modifier = Modifier.fillMaxWidth()) { Text(nativeString("Continue")) }
      }
      problem != null -> {
        Text(nativeString("Host error"), color = ClawTheme.colors.warning, style = ClawTheme.type.section)
        Text(problem.code, color = ClawTheme.colors.text, style = ClawTheme.type.mono)
        Text(problem.message, color = ClawTheme.colors.textMuted, style = ClawTheme.type.body)
        OutlinedButton(onClick = { showDetails.value = true }, content = OnboardingFlowContent.viewDetailsLabel)
        Button(onClick = onRetry, modifier = Modifier.fillMaxWidth()) { Text(nativeString("Try again")) }
      }
      else -> {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
          CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
          // An empty status text falls back to a generic connecting message.
          Text(connection.statusText.ifEmpty { nativeString("Connecting…") }, color = ClawTheme.colors.text, style = ClawTheme.type.body)
        }
      }
    }
  }
  // The dialog sits outside the column and needs both the flag and a current problem. If the
  // problem clears, the dialog goes away.
  if (showDetails.value && problem != null) {
    // The same "code: message" text is shown and copied.
    val details = "${problem.code}: ${problem.message}"
    AlertDialog(
      onDismissRequest = { showDetails.value = false },
      title = OnboardingFlowContent.connectionDetailsTitle,
      text = { Text(details, style = ClawTheme.type.mono) },
      confirmButton = { TextButton(onClick = { showDetails.value = false }, content = OnboardingFlowContent.okLabel) },
      dismissButton = { TextButton(onClick = { copyText(context, details) }, content = OnboardingFlowContent.copyLabel) },
    )
  }
}

/**
 * A stateless view. Every flag is worked out by OnboardingFlow, and the two callbacks start the
 * native approve and the manual check.
 */
@Composable
private fun NodeApprovalStep(
  requestId: String?,
  approving: Boolean,
  approvalError: String?,
  checking: Boolean,
  stillWaiting: Boolean,
  onApprove: () -> Unit,
  onCheck: () -> Unit,
) {
  val context = LocalContext.current
  // Built from the request id. With no id, the command text contains the literal REQUEST_ID.
  val command = "openclaw nodes approve ${requestId ?: "REQUEST_ID"}"
  Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    WelcomeLogo(onboardingMascotMood(OnboardingStep.NodeApproval))
    StepTitle(
      nativeString("Approve node access"),
      nativeString("Gateway pairing is complete. Approve this phone as a node so OpenClaw can use the device capabilities you enable."),
    )
    // Disabled while approving, so a second tap cannot start another native approve call.
    Button(onClick = onApprove, enabled = !approving, modifier = Modifier.fillMaxWidth()) {
      Text(if (approving) nativeString("Approving access…") else nativeString("Approve access and continue"))
    }
    if (approvalError != null) Text(approvalError, color = ClawTheme.colors.warning, style = ClawTheme.type.body)
    OnboardingFlowContent.approveCommandHint()
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(command, color = ClawTheme.colors.text, style = ClawTheme.type.mono, modifier = Modifier.weight(1f))
      IconButton(onClick = { copyText(context, command) }, content = OnboardingFlowContent.copyApproveCommandIcon)
    }
    // Disabled while a check is running. It is enabled again once the refresh has finished, when
    // stillWaiting appears.
    OutlinedButton(onClick = onCheck, enabled = !checking, modifier = Modifier.fillMaxWidth()) {
      Text(if (checking) nativeString("Checking approval…") else nativeString("I have approved"))
    }
    if (stillWaiting) OnboardingFlowContent.stillWaitingText()
  }
}

/**
 * Each toggle either writes a view model setting directly or first asks for an Android permission.
 * The launchers feed the results back into settings and into the grants counter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PermissionsStep(viewModel: MainViewModel, permissionState: PermissionState, onFinish: () -> Unit) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val locationMode = viewModel.prefs.locationMode.collectAsState()
  val preciseLocation by viewModel.preciseLocationEnabled.collectAsState()
  val camera by viewModel.cameraEnabled.collectAsState()
  val installedApps by viewModel.prefs.installedAppsSharingEnabled.collectAsState()
  val voiceWake by viewModel.voiceWakeEnabled.collectAsState()
  // Grants change outside the view model; each launcher result bumps this to read them again.
  val grants = remember { mutableStateOf(0) }
  // These pending holders carry a request across the permission launcher round trip. Each is
  // cleared once its result is handled.
  val pendingLocationModeRaw = remember { mutableStateOf("") }
  val pendingAlwaysPreviousModeRaw = remember { mutableStateOf("") }
  val pendingPreciseLocation = remember { mutableStateOf(false) }
  // From Android 10 (API 29), background location is a separate permission, so "Always" needs a
  // second request.
  val backgroundLocationAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
  // Android 13 (API 33) and later use the media images permission. Older versions use external
  // storage read.
  val photoPermissions =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.READ_MEDIA_IMAGES)
    else listOf(Manifest.permission.READ_EXTERNAL_STORAGE)

  // A grant of any requested permission counts, so coarse location alone is enough. Denial keeps
  // the current mode. Always on API 29+ saves the current mode and opens the explanation dialog.
  // Other modes are applied directly.
  val locationLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
      grants.value++
      val granted = result.values.any { it }
      LocationMode.fromRaw(pendingLocationModeRaw.value)?.let { pending ->
        pendingLocationModeRaw.value = ""
        when {
          !granted -> Unit
          pending == LocationMode.Always && backgroundLocationAvailable -> {
            pendingAlwaysPreviousModeRaw.value = locationMode.value.rawValue
            permissionState.showBackgroundLocationExplanation.value = true
          }
          else -> viewModel.setLocationMode(pending)
        }
      }
      // Precise location follows only the fine location result. A coarse-only grant turns it off.
      if (pendingPreciseLocation.value) {
        pendingPreciseLocation.value = false
        viewModel.setPreciseLocationEnabled(result[Manifest.permission.ACCESS_FINE_LOCATION] == true)
      }
    }
  // A grant sets Always. A denial restores the saved previous mode, or WhileUsing if that cannot
  // be parsed.
  val backgroundLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      pendingLocationModeRaw.value = ""
      viewModel.setLocationMode(
        if (granted) LocationMode.Always else LocationMode.fromRaw(pendingAlwaysPreviousModeRaw.value) ?: LocationMode.WhileUsing,
      )
    }
  // Photo access has no setting of its own. The result only bumps the counter, so photosAllowed is
  // read again.
  val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants.value++ }
  // The microphone result sets voice wake directly, so a denial leaves the switch off.
  val micLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      viewModel.setVoiceWakeEnabled(granted)
    }
  grants.value // read, so a result recomposes the rows below
  // Read again from the OS on each recomposition, not from any stored setting.
  val photosAllowed = photoPermissions.all { hasPermission(context, it) }

  LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxSize()) {
    item(content = OnboardingFlowContent.permissionsMascot)
    item { StepTitle(nativeString("Permissions")) }
    item(content = OnboardingFlowContent.permissionsOptionalNote)
    // Checked only when both the setting and the OS camera grant are true. Turning it on asks for
    // the permission and stores the result.
    permissionRow(nativeString("Camera"), nativeString("Allow camera tools when requested."), camera && hasPermission(context, Manifest.permission.CAMERA)) { enabled ->
      if (!enabled) {
        viewModel.setCameraEnabled(false)
      } else {
        scope.launch {
          val granted =
            viewModel.nodeApp.permissionRequester.requestIfMissing(
              listOf(Manifest.permission.CAMERA),
              nativeString("OpenClaw uses \${labels.joinToString(\", \")} permissions for features that need this access.", nativeString("Camera")),
            )[Manifest.permission.CAMERA] == true
          viewModel.setCameraEnabled(granted)
        }
      }
    }
    item {
      Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(nativeString("Location"), color = ClawTheme.colors.text, style = ClawTheme.type.section)
        // Built anew on each recomposition with the shared holders. A chip tap passes the chosen
        // mode to it.
        val onMode =
          LocationAccessHandler(
            viewModel, context, backgroundLocationAvailable, pendingLocationModeRaw, locationLauncher, locationMode,
            pendingAlwaysPreviousModeRaw, permissionState.showBackgroundLocationExplanation,
          )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          // Exactly one chip is selected, the one equal to the current mode.
          listOf(LocationMode.Off to "Off", LocationMode.WhileUsing to "While Using", LocationMode.Always to "Always").forEach { (mode, label) ->
            FilterChip(selected = locationMode.value == mode, onClick = { onMode(mode) }, label = { Text(nativeString(label)) })
          }
        }
      }
    }
    // Precise location shares the location launcher, so its result is handled by the
    // pendingPreciseLocation branch above.
    permissionRow(
      nativeString("Precise Location"),
      null,
      preciseLocation,
      PhoneCapabilitiesPreciseLocationHandler(viewModel, context, locationMode, pendingPreciseLocation, locationLauncher),
    )
    // The switch shows the live OS grant, not a setting, so it matches what Android reports.
    permissionRow(nativeString("Photos"), nativeString("Allow photo library access."), photosAllowed, PhotoAccessHandler(context, photoLauncher, photoPermissions))
    permissionRow(
      nativeString("Installed Apps"),
      null,
      installedApps,
      InstalledAppsSharingHandler(viewModel, permissionState.showInstalledAppsDisclosure),
    )
    permissionRow(nativeString("Voice wake"), null, voiceWake, VoiceWakeHandler(viewModel, context, micLauncher))
    // PlayVoiceSetupToneHandler is passed as the click callback itself.
    item { TextButton(onClick = PlayVoiceSetupToneHandler) { Text(nativeString("Test sound")) } }
    item {
      Button(onClick = onFinish, modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)) { Text(nativeString("Finish setup")) }
    }
  }

  // Dismissing the dialog or tapping Close clears the pending mode and requests nothing. Continue
  // launches the background request, and its callback sets the final mode.
  if (permissionState.showBackgroundLocationExplanation.value) {
    AlertDialog(
      onDismissRequest = {
        permissionState.showBackgroundLocationExplanation.value = false
        pendingLocationModeRaw.value = ""
      },
      title = { Text(nativeString("Allow background location?")) },
      text = {
        Text(
          nativeString(
            "OpenClaw only checks location when your paired Gateway requests it. On the next Android screen, choose \$backgroundPermissionLabel to allow checks while the app is in the background.",
            nativeString("Allow all the time"),
          ),
        )
      },
      confirmButton = {
        TextButton(
          onClick = {
            permissionState.showBackgroundLocationExplanation.value = false
            backgroundLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
          },
        ) { Text(nativeString("Continue")) }
      },
      dismissButton = {
        TextButton(
          onClick = {
            permissionState.showBackgroundLocationExplanation.value = false
            pendingLocationModeRaw.value = ""
          },
          content = OnboardingFlowContent.closeLabel,
        )
      },
    )
  }
  // Sharing is enabled only from Allow. Closing or dismissing leaves the setting as it was.
  if (permissionState.showInstalledAppsDisclosure.value) {
    AlertDialog(
      onDismissRequest = { permissionState.showInstalledAppsDisclosure.value = false },
      title = { Text(nativeString("Installed Apps")) },
      text = {
        Text(
          nativeString(
            "OpenClaw collects and sends the names, package IDs, and status of apps visible on this phone when your paired OpenClaw Gateway asks for them. This lets your assistant answer questions and take actions using installed apps.",
          ),
        )
      },
      confirmButton = {
        TextButton(
          onClick = {
            permissionState.showInstalledAppsDisclosure.value = false
            viewModel.setInstalledAppsSharingEnabled(true)
          },
        ) { Text(nativeString("Allow")) }
      },
      dismissButton = {
        TextButton(onClick = { permissionState.showInstalledAppsDisclosure.value = false }, content = OnboardingFlowContent.closeLabel)
      },
    )
  }
}

/**
 * Each row is keyed by its title, so titles must be unique in the list. The test tag is also built
 * from the title as passed.
 */
private fun LazyListScope.permissionRow(title: String, text: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
  item(key = title) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
      Column(modifier = Modifier.weight(1f)) {
        Text(title, color = ClawTheme.colors.text, style = ClawTheme.type.section)
        if (text != null) Text(text, color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption)
      }
      Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag("permission:$title"))
    }
  }
}
