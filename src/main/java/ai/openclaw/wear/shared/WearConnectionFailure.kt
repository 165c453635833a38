/*
 * Pairs each connection failure with the string value it is sent as.
 */
package ai.openclaw.wear.shared

enum class WearConnectionFailure(val wireValue: String) {
  GatewayOffline("gateway_offline"),
  Incompatible("incompatible"),
  ;

  companion object {
    /**
     * A null or unmatched value returns null instead of throwing.
     */
    fun fromWireValue(value: String?): WearConnectionFailure? = entries.firstOrNull { it.wireValue == value }
  }
}
