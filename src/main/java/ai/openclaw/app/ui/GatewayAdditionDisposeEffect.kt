/*
 * Compose disposal result that closes the barcode scanner, empties the entered setup code, token
 * and password, and resets the step to Scan.
 */
package ai.openclaw.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.atomic.AtomicBoolean

internal class GatewayAdditionDisposeEffect(
    private val active: AtomicBoolean,
    private val scanner: BarcodeScanner,
    private val setupCodeState: MutableState<String>,
    private val tokenState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val stepState: MutableState<GatewayAdditionStep>,
) : DisposableEffectResult {
  // Stops scanning and clears entered secrets when the dialog leaves composition.
  override fun dispose() {
    // Clearing the flag before closing the scanner marks the flow inactive for any holder of the
    // same AtomicBoolean.
    active.set(false)
    scanner.close()
    setupCodeState.value = ""
    tokenState.value = ""
    passwordState.value = ""
    // Leaves the step at its first value, Scan.
    stepState.value = GatewayAdditionStep.Scan
  }
}
