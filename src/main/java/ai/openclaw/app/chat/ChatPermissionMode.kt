/*
 * Defines four permission modes, each with the wire string it is written as and read from.
 */
package ai.openclaw.app.chat

import java.util.Locale

enum class ChatPermissionMode(val wireValue: String) {
  ReadOnly("read-only"),
  Guarded("guarded"),
  Workspace("workspace"),
  Full("full");

  companion object {
    internal fun fromWireValue(value: String?): ChatPermissionMode? =
      when (value?.trim()?.lowercase(Locale.US)) {
        ReadOnly.wireValue -> ReadOnly
        Guarded.wireValue -> Guarded
        Workspace.wireValue -> Workspace
        Full.wireValue -> Full
        else -> null
      }
  }
}
