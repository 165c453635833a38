/*
 * Wraps a credential string as one of three kinds; a `when` over them must cover all three.
 */
package ai.openclaw.app.gateway

internal sealed interface NativeControlUiCredential {
  val value: String

  data class Token(override val value: String) : NativeControlUiCredential

  data class Password(override val value: String) : NativeControlUiCredential

  data class DeviceToken(override val value: String) : NativeControlUiCredential
}
