/*
 * Stores one device-auth token per gateway, device and role, with its scopes and save time beside
 * it. Saves and clears can depend on which token is stored now. Both are synchronized on this
 * instance, so the check and the write happen together.
 */
package ai.openclaw.app.gateway

import android.content.SharedPreferences

/**
 * Keeps device tokens in [prefs]: the token under "<key>.token" and its scopes and time under
 * "<key>.meta" (PersistedDeviceAuthMetadata as JSON), where key names gateway, device and role.
 */
class SharedPreferencesDeviceAuthTokenStore(
  private val prefs: SharedPreferences,
  private val nowMs: () -> Long = System::currentTimeMillis,
) : DeviceAuthTokenStore {
  /**
   * A missing token means no entry; missing or unreadable metadata still returns the token with
   * default metadata.
   */
  override fun loadEntry(gatewayId: String, deviceId: String, role: String): DeviceAuthEntry? {
    val key = key(gatewayId, deviceId, role)
    val token = prefs.getString("$key.token", null) ?: return null
    val meta =
      prefs.getString("$key.meta", null)
        ?.let { runCatching { gatewayJson.decodeFromString(PersistedDeviceAuthMetadata.serializer(), it) }.getOrNull() }
        ?: PersistedDeviceAuthMetadata()
    return DeviceAuthEntry(token = token, scopes = meta.scopes, updatedAtMs = meta.updatedAtMs)
  }

  @Synchronized
  override fun saveToken(
    gatewayId: String,
    deviceId: String,
    role: String,
    token: String,
    scopes: List<String>,
    replacesStoredToken: String?,
  ): Boolean {
    val key = key(gatewayId, deviceId, role)
    // With replacesStoredToken, save only while that token is still the stored one.
    if (replacesStoredToken != null && prefs.getString("$key.token", null) != replacesStoredToken) return false
    val meta = PersistedDeviceAuthMetadata(scopes = scopes, updatedAtMs = nowMs())
    // commit writes synchronously, and its Boolean becomes the method's result.
    return prefs.edit()
      .putString("$key.token", token)
      .putString("$key.meta", gatewayJson.encodeToString(PersistedDeviceAuthMetadata.serializer(), meta))
      .commit()
  }

  @Synchronized
  override fun clearToken(gatewayId: String, deviceId: String, role: String, onlyIfToken: String?) {
    val key = key(gatewayId, deviceId, role)
    if (onlyIfToken != null && prefs.getString("$key.token", null) != onlyIfToken) return
    prefs.edit().remove("$key.token").remove("$key.meta").commit()
  }

  /**
   * For example "deviceAuth|g1|d1|node", which puts the token at "deviceAuth|g1|d1|node.token".
   */
  private fun key(gatewayId: String, deviceId: String, role: String) = "deviceAuth|$gatewayId|$deviceId|$role"
}
