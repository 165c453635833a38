/*
 * Shows a long toast asking the user to stop recording, dictation or Talk before switching
 * gateways.
 */
package ai.openclaw.app

import ai.openclaw.app.i18n.nativeString
import android.widget.Toast

internal class GatewaySwitchBlockedToast(private val model: MainViewModel) {
  fun show() {
    Toast
      .makeText(
        model.nodeApp,
        nativeString("Finish recording or stop dictation or Talk before switching gateways."),
        Toast.LENGTH_LONG,
      ).show()
  }
}
