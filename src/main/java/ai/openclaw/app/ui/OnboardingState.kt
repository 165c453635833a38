package ai.openclaw.app.ui

import ai.openclaw.app.GatewayNodeCapabilityApproval
import ai.openclaw.app.MainViewModel
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.net.URI
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The page onboarding shows. */
enum class OnboardingStep { Welcome, Gateway, Manual, Pairing, NodeApproval, Permissions }

/** How far the user got in giving the gateway access: pairing, node approval, then permissions. */
enum class OnboardingAccessStage { Pairing, NodeApproval, Permissions }

/** How the gateway was entered, so Back returns there. */
enum class OnboardingGatewayInputSource { Qr, SetupCode, Manual }

/** Setup and scan errors; [message] is the English key of the text shown. */
enum class OnboardingErrorCode(val message: String) {
  InvalidSetupCode("Enter a valid setup code or gateway address."),
  InvalidManualEndpoint("Enter a valid manual endpoint to connect."),
  QrNotSetupCode("QR code did not contain a valid setup code."),
  CameraDenied("Camera access is needed to scan the setup QR."),
}

/** The dialogs of the Permissions step, which Back closes before it leaves the step. */
internal class PermissionState(
  val showBackgroundLocationExplanation: MutableState<Boolean>,
  val showInstalledAppsDisclosure: MutableState<Boolean>,
)

/** Moves one onboarding step back: closes what the current step opened first, then leaves it. */
internal fun goBack(
  permissionState: PermissionState,
  step: MutableState<OnboardingStep>,
  lastGatewayInputSource: MutableState<OnboardingGatewayInputSource>,
  setupCodeEntryOpenedFromScanner: MutableState<Boolean>,
  accessStage: MutableState<OnboardingAccessStage>,
  inlineQrScannerActive: MutableState<Boolean>,
) {
  when (step.value) {
    OnboardingStep.Welcome -> Unit
    OnboardingStep.Gateway ->
      when {
        setupCodeEntryOpenedFromScanner.value -> {
          setupCodeEntryOpenedFromScanner.value = false
          inlineQrScannerActive.value = true
        }
        inlineQrScannerActive.value -> inlineQrScannerActive.value = false
        else -> step.value = OnboardingStep.Welcome
      }
    OnboardingStep.Manual -> step.value = OnboardingStep.Gateway
    OnboardingStep.Pairing -> {
      inlineQrScannerActive.value = lastGatewayInputSource.value == OnboardingGatewayInputSource.Qr
      step.value =
        if (lastGatewayInputSource.value == OnboardingGatewayInputSource.Manual) OnboardingStep.Manual else OnboardingStep.Gateway
    }
    OnboardingStep.NodeApproval -> {
      accessStage.value = OnboardingAccessStage.Pairing
      step.value = OnboardingStep.Pairing
    }
    OnboardingStep.Permissions ->
      when {
        permissionState.showBackgroundLocationExplanation.value -> permissionState.showBackgroundLocationExplanation.value = false
        permissionState.showInstalledAppsDisclosure.value -> permissionState.showInstalledAppsDisclosure.value = false
        else -> {
          accessStage.value = OnboardingAccessStage.Pairing
          step.value = OnboardingStep.Pairing
        }
      }
  }
}

/**
 * Connects to the gateway typed into the manual fields. A blank port takes the saved one when the
 * host is the saved host; the same saved endpoint with no token or password keeps its saved
 * credentials.
 */
internal fun pairFromManualFields(
  token: MutableState<String>,
  setupErrorCode: MutableState<OnboardingErrorCode?>,
  manualHost: MutableState<String>,
  manualTls: MutableState<Boolean>,
  savedManualHost: State<String>,
  savedManualPort: State<Int>,
  savedManualTls: State<Boolean>,
  manualPort: MutableState<String>,
  password: MutableState<String>,
  viewModel: MainViewModel,
  setupScanErrorCode: MutableState<OnboardingErrorCode?>,
  attemptedGatewayName: MutableState<String>,
  lastGatewayInputSource: MutableState<OnboardingGatewayInputSource>,
  step: MutableState<OnboardingStep>,
) {
  val host = manualHost.value.trim()
  val sameHost = host.isNotEmpty() && host.equals(savedManualHost.value, ignoreCase = true)
  val port = manualPort.value.trim().let { if (it.isEmpty() && sameHost) savedManualPort.value else it.toIntOrNull() }
  if (host.isEmpty() || host.any(Char::isWhitespace) || port == null || port !in 1..65535) {
    setupErrorCode.value = OnboardingErrorCode.InvalidManualEndpoint
    return
  }
  setupErrorCode.value = null
  setupScanErrorCode.value = null
  val keepSaved = sameHost && port == savedManualPort.value && manualTls.value == savedManualTls.value &&
    token.value.isBlank() && password.value.isEmpty()
  val config = GatewayConnectConfig(host, port, manualTls.value, bootstrapToken = "", token = token.value.trim(), password = password.value)
  attemptedGatewayName.value = "$host:$port"
  lastGatewayInputSource.value = OnboardingGatewayInputSource.Manual
  step.value = OnboardingStep.Pairing
  viewModel.saveGatewayConfigAndConnect(
    GatewayConnectPlan(config, if (keepSaved) GatewaySavedAuthAction.PRESERVE else GatewaySavedAuthAction.REPLACE_ENDPOINT),
  )
}

/** Connects with a scanned or pasted setup code; a code that does not parse sets [errorCode]. */
internal fun pairFromSetupCode(
  code: String,
  source: OnboardingGatewayInputSource,
  errorCode: MutableState<OnboardingErrorCode?>,
  viewModel: MainViewModel,
  attemptedGatewayName: MutableState<String>,
  lastGatewayInputSource: MutableState<OnboardingGatewayInputSource>,
  step: MutableState<OnboardingStep>,
) {
  val config = parseGatewaySetupCode(code)
  if (config == null) {
    errorCode.value =
      if (source == OnboardingGatewayInputSource.Qr) OnboardingErrorCode.QrNotSetupCode else OnboardingErrorCode.InvalidSetupCode
    return
  }
  errorCode.value = null
  attemptedGatewayName.value = "${config.host}:${config.port}${config.contextPath}"
  lastGatewayInputSource.value = source
  step.value = OnboardingStep.Pairing
  viewModel.saveGatewayConfigAndConnect(GatewayConnectPlan(config, GatewaySavedAuthAction.REPLACE_ENDPOINT))
}

/**
 * Reads a setup code: base64url (unpadded) JSON `{"url":"ws[s]://host[:port][/path]",
 * "bootstrapToken"?, "token"?, "password"?}`, or a bare `ws://`/`wss://` gateway address. Null when
 * it is neither.
 */
fun parseGatewaySetupCode(text: String): GatewayConnectConfig? {
  val trimmed = text.trim()
  if (trimmed.startsWith("ws://", ignoreCase = true) || trimmed.startsWith("wss://", ignoreCase = true)) {
    return gatewayAddressConfig(trimmed, bootstrapToken = "", token = "", password = "")
  }
  val json =
    runCatching { String(Base64.getUrlDecoder().decode(trimmed.trimEnd('=')), Charsets.UTF_8) }.getOrNull() ?: return null
  val fields = runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull() ?: return null
  fun field(name: String) = (fields[name] as? JsonPrimitive)?.contentOrNull.orEmpty()
  return gatewayAddressConfig(field("url"), field("bootstrapToken"), field("token"), field("password"))
}

private fun gatewayAddressConfig(url: String, bootstrapToken: String, token: String, password: String): GatewayConnectConfig? {
  val uri = runCatching { URI(url) }.getOrNull() ?: return null
  val tls =
    when (uri.scheme?.lowercase()) {
      "wss" -> true
      "ws" -> false
      else -> return null
    }
  val host = uri.host?.removeSurrounding("[", "]")?.takeIf { it.isNotEmpty() } ?: return null
  val port = if (uri.port == -1) (if (tls) 443 else 80) else uri.port
  val path = uri.rawPath.orEmpty().trimEnd('/')
  return GatewayConnectConfig(host, port, tls, bootstrapToken, token, password, path)
}

/** Whether the node still waits for the user (or the gateway's operator) to approve it. */
fun nodeCapabilityApprovalNeedsUserAction(approval: GatewayNodeCapabilityApproval): Boolean =
  approval.status != GatewayNodeCapabilityApproval.Status.Approved

/** After pairing: enters the node approval wait when the node is not approved yet, else goes on to permissions. */
internal fun continueFromGatewayPairing(
  ready: Boolean,
  viewModel: MainViewModel,
  nodeCapabilityApproval: State<GatewayNodeCapabilityApproval>,
  accessStage: MutableState<OnboardingAccessStage>,
  step: MutableState<OnboardingStep>,
  nativeNodeApprovalRequested: MutableState<Boolean>,
  nodeApprovalCheckRequested: MutableState<Boolean>,
  nodeApprovalCheckRefreshStarted: MutableState<Boolean>,
  nodeApprovalAutoContinueEnabled: MutableState<Boolean>,
) {
  if (!ready) return
  nativeNodeApprovalRequested.value = false
  nodeApprovalCheckRequested.value = false
  nodeApprovalCheckRefreshStarted.value = false
  if (nodeCapabilityApprovalNeedsUserAction(nodeCapabilityApproval.value)) {
    nodeApprovalAutoContinueEnabled.value = true
    accessStage.value = OnboardingAccessStage.NodeApproval
    step.value = OnboardingStep.NodeApproval
    viewModel.refreshNodesDevices()
  } else {
    accessStage.value = OnboardingAccessStage.Permissions
    step.value = OnboardingStep.Permissions
  }
}

/** Leaves the node approval wait for the Permissions step, with its check flags reset. */
internal fun advanceAfterNodeApproval(
  viewModel: MainViewModel,
  nativeNodeApprovalRequested: MutableState<Boolean>,
  nodeApprovalCheckRequested: MutableState<Boolean>,
  nodeApprovalCheckRefreshStarted: MutableState<Boolean>,
  nodeApprovalAutoContinueEnabled: MutableState<Boolean>,
  accessStage: MutableState<OnboardingAccessStage>,
  step: MutableState<OnboardingStep>,
) {
  nativeNodeApprovalRequested.value = false
  nodeApprovalCheckRequested.value = false
  nodeApprovalCheckRefreshStarted.value = false
  nodeApprovalAutoContinueEnabled.value = false
  accessStage.value = OnboardingAccessStage.Permissions
  step.value = OnboardingStep.Permissions
}

/** "I have approved": asks the gateway again and marks the check as waiting for its refresh. */
internal fun checkNodeApproval(
  viewModel: MainViewModel,
  nodeApprovalCheckRequested: MutableState<Boolean>,
  nodeApprovalCheckRefreshStarted: MutableState<Boolean>,
) {
  nodeApprovalCheckRequested.value = true
  nodeApprovalCheckRefreshStarted.value = false
  viewModel.refreshNodesDevices()
}

/** True when a requested check on the approval step never saw its refresh start. */
internal fun nodeApprovalCheckShouldClearUnobservedRefresh(
  step: OnboardingStep,
  requested: Boolean,
  refreshStarted: Boolean,
  refreshing: Boolean,
): Boolean = step == OnboardingStep.NodeApproval && requested && !refreshStarted && !refreshing
