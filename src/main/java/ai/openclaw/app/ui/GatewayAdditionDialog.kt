/*
 * Runs the "Add Gateway" dialog as a small step machine held in stepState. From Scan, the user can
 * pick an image, type a setup code or enter an address by hand; each path can end in Review, where
 * Connect saves the config and finishes the request. The step and each text field live in separate
 * remembered states, so typed text survives step changes and Back. Work that can land later, the
 * image scan and manual staging, checks the shared active flag before writing a step. back, cancel
 * and stageManual take the states as parameters, so they run outside composition.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.i18n.nativeString
import ai.openclaw.app.ui.design.ClawTheme
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean

/**
 * "Add Gateway": a setup code from a QR image or typed in, or a manual address, then a review
 * that connects through [MainViewModel.saveGatewayConfigAndConnect] with the [request].
 */
@Composable
fun GatewayAdditionDialog(viewModel: MainViewModel, request: MainViewModel.GatewayAdditionRequest) {
  val context = LocalContext.current
  // The scanner callbacks and stageManual write a step only while this is true. It is handed to
  // the dispose effect along with the scanner and the states.
  val active = remember { AtomicBoolean(true) }
  // One ML Kit client, limited to QR codes and kept for the dialog's lifetime, so every picked
  // image reuses it.
  val scanner =
    remember { BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()) }
  // Starts at Scan, and the current value decides both the body and the buttons below.
  val stepState = remember { mutableStateOf<GatewayAdditionStep>(GatewayAdditionStep.Scan) }
  // Kept apart from the step, so a Code step rebuilt with an error, or reached again through Back,
  // still shows the text typed before.
  val setupCodeState = remember { mutableStateOf("") }
  val addressState = remember { mutableStateOf("") }
  val tokenState = remember { mutableStateOf("") }
  val passwordState = remember { mutableStateOf("") }
  // Keyed on Unit, so it is set up once when the dialog enters composition and disposed once when
  // it leaves.
  DisposableEffect(Unit) { GatewayAdditionDisposeEffect(active, scanner, setupCodeState, tokenState, passwordState, stepState) }
  val imagePicker =
    rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
      if (uri == null) return@rememberLauncherForActivityResult
      // Reading the file can throw, and runCatching turns that into the same error as an
      // unreadable image.
      val image = runCatching { InputImage.fromFilePath(context, uri) }.getOrNull()
      if (image == null) {
        stepState.value = GatewayAdditionStep.ScanError(nativeString("Could not read the QR code from this image."))
        return@rememberLauncherForActivityResult
      }
      // Shown while ML Kit works asynchronously. This step has no confirm button, so nothing can
      // be submitted in the meantime.
      stepState.value = GatewayAdditionStep.ReadingImage()
      scanner.process(image)
        .addOnSuccessListener { codes ->
          if (!active.get()) return@addOnSuccessListener
          // Takes the first code that has a raw value. If there is none, or it does not parse as a
          // setup code, the result is the no-QR error. A found config goes to review with Scan as
          // its previous step, so Back returns to Scan.
          val config = codes.firstNotNullOfOrNull { it.rawValue }?.let(::parseGatewaySetupCode)
          stepState.value =
            if (config != null) GatewayAdditionStep.Review(config, GatewayAdditionStep.Scan)
            else GatewayAdditionStep.ScanError(nativeString("No QR code found in the selected image."))
        }
        .addOnFailureListener {
          if (active.get()) stepState.value = GatewayAdditionStep.ScanError(nativeString("Could not read the QR code from this image."))
        }
    }
  val onBack = remember { GatewayAdditionBackAction(stepState, viewModel, request) }
  // Read once per composition, so the body, the confirm button and the Back button all act on the
  // same step.
  val step = stepState.value

  // Scan and ReadingImage get no confirm button. Code parses the typed text into a Review whose
  // previous step is this Code step, or into a Code step with an error. ScanError returns to Scan.
  // Review saves with REPLACE_ENDPOINT, so the entered credentials replace any saved ones, and
  // only then finishes the request.
  AlertDialog(
    onDismissRequest = remember { GatewayAdditionDismissAction(viewModel, request) },
    title = { Text(nativeString("Add Gateway")) },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        when (step) {
          GatewayAdditionStep.Scan -> {
            Text(nativeString("Scan or paste a setup code to add another gateway."), color = ClawTheme.colors.textMuted, style = ClawTheme.type.body)
            // The prompt fills its parent, so this fixed 180dp column sets how much room it takes.
            Column(modifier = Modifier.fillMaxWidth().height(180.dp)) { OnboardingFlowContent.qrScannerPrompt() }
            OutlinedButton(onClick = { imagePicker.launch("image/*") }, modifier = Modifier.fillMaxWidth()) { Text(nativeString("Choose image")) }
            OutlinedButton(onClick = { stepState.value = GatewayAdditionStep.Code() }, modifier = Modifier.fillMaxWidth()) {
              Text(nativeString("Use setup code"))
            }
            OutlinedButton(onClick = { stepState.value = GatewayAdditionStep.Manual() }, modifier = Modifier.fillMaxWidth()) {
              Text(nativeString("Manual setup"))
            }
          }
          is GatewayAdditionStep.ReadingImage -> Text(nativeString("Reading image…"))
          is GatewayAdditionStep.Code -> {
            DialogField(setupCodeState, nativeString("Paste setup code"), "addition-setup-code")
            step.error?.let { Text(it, color = ClawTheme.colors.warning, style = ClawTheme.type.body) }
          }
          is GatewayAdditionStep.Manual -> {
            DialogField(addressState, nativeString("Address"), "addition-address")
            DialogField(tokenState, nativeString("Token (optional)"), "addition-token")
            DialogField(passwordState, nativeString("Password (optional)"), "addition-password")
            step.error?.let { Text(it, color = ClawTheme.colors.warning, style = ClawTheme.type.body) }
          }
          is GatewayAdditionStep.ScanError -> Text(step.message, color = ClawTheme.colors.warning, style = ClawTheme.type.body)
          is GatewayAdditionStep.Review -> {
            Text(nativeString("Review"), color = ClawTheme.colors.text, style = ClawTheme.type.section)
            val config = step.config
            Text("${if (config.tls) "wss" else "ws"}://${config.host}:${config.port}${config.contextPath}", style = ClawTheme.type.mono)
          }
        }
      }
    },
    confirmButton = {
      when (step) {
        is GatewayAdditionStep.Code ->
          TextButton(
            onClick = {
              val config = parseGatewaySetupCode(setupCodeState.value)
              stepState.value =
                if (config != null) GatewayAdditionStep.Review(config, step)
                else GatewayAdditionStep.Code(nativeString("Enter a valid setup code or gateway address."))
            },
          ) { Text(nativeString("Review")) }
        is GatewayAdditionStep.Manual ->
          TextButton(
            onClick = remember { GatewayAdditionManualStageAction(active, viewModel, request, tokenState, stepState, addressState, passwordState) },
          ) { Text(nativeString("Continue manually")) }
        is GatewayAdditionStep.ScanError ->
          TextButton(onClick = { stepState.value = GatewayAdditionStep.Scan }) { Text(nativeString("Try again")) }
        is GatewayAdditionStep.Review ->
          TextButton(
            onClick = {
              viewModel.saveGatewayConfigAndConnect(GatewayConnectPlan(step.config, GatewaySavedAuthAction.REPLACE_ENDPOINT), request)
              viewModel.finishGatewayAddition(request)
            },
          ) { Text(nativeString("Connect")) }
        else -> Unit
      }
    },
    dismissButton = {
      Column {
        // Hidden on Scan, where going back would only cancel, which the Cancel button already
        // does.
        if (step != GatewayAdditionStep.Scan) TextButton(onClick = onBack) { Text(nativeString("Back")) }
        TextButton(onClick = remember { GatewayAdditionCancelAction(viewModel, request) }) { Text(nativeString("Cancel")) }
      }
    },
  )
}

@Composable
private fun DialogField(state: MutableState<String>, label: String, tag: String) {
  // Each keystroke writes straight into the shared state, and the tag gives tests a handle on each
  // field.
  OutlinedTextField(
    value = state.value,
    onValueChange = { state.value = it },
    label = { Text(label) },
    singleLine = true,
    modifier = Modifier.fillMaxWidth().testTag(tag),
  )
}

/** Back in the dialog: from review to the step before it, from the others to Scan; from Scan it cancels. */
internal fun back(
  stepState: MutableState<GatewayAdditionStep>,
  viewModel: MainViewModel,
  request: MainViewModel.GatewayAdditionRequest,
) {
  // Review returns to the exact step it was built from: Scan after an image, the Code step with
  // any error it showed, or a fresh Manual step. Code, Manual, ScanError and ReadingImage all go
  // back to Scan.
  when (val step = stepState.value) {
    GatewayAdditionStep.Scan -> cancel(viewModel, request)
    is GatewayAdditionStep.Review -> stepState.value = step.previous
    else -> stepState.value = GatewayAdditionStep.Scan
  }
}

/** Closes the dialog of [request] without adding a gateway. */
internal fun cancel(viewModel: MainViewModel, request: MainViewModel.GatewayAdditionRequest) {
  // Connect makes this same call, but only after saveGatewayConfigAndConnect; here it runs alone.
  viewModel.finishGatewayAddition(request)
}

/**
 * Reads the manual address (`host:port`, or a `ws://`/`wss://` URL) with the token and password
 * into a review, while the dialog of [request] is still open.
 */
internal fun stageManual(
  active: AtomicBoolean,
  viewModel: MainViewModel,
  request: MainViewModel.GatewayAdditionRequest,
  tokenState: MutableState<String>,
  stepState: MutableState<GatewayAdditionStep>,
  addressState: MutableState<String>,
  passwordState: MutableState<String>,
) {
  // Does nothing once the dialog is no longer active or the view model holds a different request,
  // so a late click cannot stage a review for a request that has ended.
  if (!active.get() || viewModel.gatewayAdditionRequest.value != request) return
  val address = addressState.value.trim()
  val url = if (address.contains("://")) address else "ws://$address"
  val parsed = parseGatewaySetupCode(url)?.takeIf { address.contains("://") || address.substringAfterLast(':', "").toIntOrNull() != null }
  stepState.value =
    if (parsed == null) {
      GatewayAdditionStep.Manual(nativeString("Enter a valid manual endpoint to connect."))
    } else {
      // The token is trimmed, but the password is kept exactly as typed. The previous step is a
      // fresh Manual step, so Back clears the error while the fields keep their text.
      GatewayAdditionStep.Review(
        parsed.copy(token = tokenState.value.trim(), password = passwordState.value),
        GatewayAdditionStep.Manual(),
      )
    }
}
