/*
 * Declares storage for auth tokens keyed by gateway, device and role; implementers supply loading,
 * saving and clearing, while plain token lookup is derived from loadEntry.
 */
package ai.openclaw.app.gateway

interface DeviceAuthTokenStore {
  /**
   * Yields null whenever loadEntry finds no entry for the key.
   */
  fun loadToken(gatewayId: String, deviceId: String, role: String): String? =
    loadEntry(gatewayId = gatewayId, deviceId = deviceId, role = role)?.token

  fun loadEntry(gatewayId: String, deviceId: String, role: String): DeviceAuthEntry?

  fun saveToken(
    gatewayId: String,
    deviceId: String,
    role: String,
    token: String,
    scopes: List<String> = emptyList(),
    replacesStoredToken: String? = null,
  ): Boolean

  fun clearToken(
    gatewayId: String,
    deviceId: String,
    role: String,
    onlyIfToken: String? = null,
  )
}
