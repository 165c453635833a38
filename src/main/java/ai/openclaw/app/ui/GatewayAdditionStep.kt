/*
 * Steps of the gateway-addition flow: Code and Manual hold an optional error, ScanError a message,
 * and Review a config and its prior step.
 */
package ai.openclaw.app.ui

internal sealed interface GatewayAdditionStep {
  data object Scan : GatewayAdditionStep

  class ReadingImage : GatewayAdditionStep

  data class Code(val error: String? = null) : GatewayAdditionStep

  data class Manual(val error: String? = null) : GatewayAdditionStep

  data class ScanError(val message: String) : GatewayAdditionStep

  class Review(
      val config: GatewayConnectConfig,
      val previous: GatewayAdditionStep,
  ) : GatewayAdditionStep
}
