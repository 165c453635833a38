package ai.openclaw.app

import ai.openclaw.app.gateway.GatewayRegistryEntry
import ai.openclaw.app.gateway.GatewayRegistryEntryKind
import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's settings and saved gateway credentials, kept in the app's private preferences.
 */
class SecurePrefs(context: Context) {
  internal val prefs: SharedPreferences = context.getSharedPreferences("openclaw.secure", Context.MODE_PRIVATE)

  /** The gateways the user has paired with, in the order they were first saved. */
  val gatewayRegistry = GatewayRegistry(prefs)

  fun setManualEnabled(enabled: Boolean) = prefs.edit().putBoolean("gateway.manual.enabled", enabled).apply()

  fun setManualHost(host: String) = prefs.edit().putString("gateway.manual.host", host).apply()

  fun setManualPort(port: Int) = prefs.edit().putInt("gateway.manual.port", port).apply()

  fun setManualTls(tls: Boolean) = prefs.edit().putBoolean("gateway.manual.tls", tls).apply()

  fun setManualPath(path: String) = prefs.edit().putString("gateway.manual.path", path).apply()

  fun saveGatewayCredentials(gatewayStableId: String, token: String, bootstrapToken: String, password: String) {
    prefs.edit()
      .putString("gateway.$gatewayStableId.token", token)
      .putString("gateway.$gatewayStableId.bootstrapToken", bootstrapToken)
      .putString("gateway.$gatewayStableId.password", password)
      .apply()
  }

  /** The credentials saved for a gateway; blank ones are null. */
  fun loadGatewayCredentials(gatewayStableId: String): NodeRuntime.GatewayConnectAuth =
    NodeRuntime.GatewayConnectAuth(
      token = prefs.getString("gateway.$gatewayStableId.token", null)?.ifEmpty { null },
      bootstrapToken = prefs.getString("gateway.$gatewayStableId.bootstrapToken", null)?.ifEmpty { null },
      password = prefs.getString("gateway.$gatewayStableId.password", null)?.ifEmpty { null },
    )

  /** The SHA-256 fingerprint of the certificate the user trusted for a TLS gateway; its connections are pinned to it. */
  fun loadGatewayTlsFingerprint(gatewayStableId: String): String? = prefs.getString("gateway.$gatewayStableId.tlsFingerprintSha256", null)

  fun saveGatewayTlsFingerprint(gatewayStableId: String, fingerprintSha256: String) =
    prefs.edit().putString("gateway.$gatewayStableId.tlsFingerprintSha256", fingerprintSha256).apply()

  class GatewayRegistry internal constructor(private val prefs: SharedPreferences) {
    private val _entries = MutableStateFlow(load())
    val entries: StateFlow<List<GatewayRegistryEntry>> = _entries.asStateFlow()

    /** Adds the entry, or replaces the one with the same stableId in its place. */
    @Synchronized
    fun upsert(entry: GatewayRegistryEntry) {
      val current = _entries.value
      val updated =
        if (current.any { it.stableId == entry.stableId }) {
          current.map { if (it.stableId == entry.stableId) entry else it }
        } else {
          current + entry
        }
      prefs.edit().putString(KEY, encode(updated)).apply()
      _entries.value = updated
    }

    private fun load(): List<GatewayRegistryEntry> {
      val array = prefs.getString(KEY, null)?.let(::JSONArray) ?: return emptyList()
      return (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        GatewayRegistryEntry(
          stableId = item.getString("stableId"),
          kind = GatewayRegistryEntryKind.valueOf(item.getString("kind")),
          name = item.getString("name"),
          host = item.getString("host"),
          port = item.getInt("port"),
          tls = item.getBoolean("tls"),
          path = item.getString("path"),
        )
      }
    }

    private fun encode(entries: List<GatewayRegistryEntry>): String =
      JSONArray(
        entries.map { entry ->
          JSONObject()
            .put("stableId", entry.stableId)
            .put("kind", entry.kind.name)
            .put("name", entry.name)
            .put("host", entry.host)
            .put("port", entry.port)
            .put("tls", entry.tls)
            .put("path", entry.path)
        },
      ).toString()

    private companion object {
      const val KEY = "gateway.registry"
    }
  }

  // Appearance and device settings
  private val _appearanceThemeMode =
    MutableStateFlow(AppearanceThemeMode.entries.firstOrNull { it.preferenceValue == prefs.getString(APPEARANCE_THEME_MODE_KEY, null) } ?: AppearanceThemeMode.System)
  val appearanceThemeMode: StateFlow<AppearanceThemeMode> = _appearanceThemeMode.asStateFlow()

  private val _appearanceThemeFamily =
    MutableStateFlow(AppearanceThemeFamily.entries.firstOrNull { it.preferenceValue == prefs.getString(APPEARANCE_THEME_FAMILY_KEY, null) } ?: AppearanceThemeFamily.Claw)
  val appearanceThemeFamily: StateFlow<AppearanceThemeFamily> = _appearanceThemeFamily.asStateFlow()

  private val _appearanceAccentArgb = MutableStateFlow(if (prefs.contains(APPEARANCE_ACCENT_KEY)) prefs.getLong(APPEARANCE_ACCENT_KEY, 0) else null)
  val appearanceAccentArgb: StateFlow<Long?> = _appearanceAccentArgb.asStateFlow()

  private val _pendingAppearancePreferences = MutableStateFlow<Map<String, String>>(emptyMap())
  /** Appearance changes not yet sent to the gateway profile, by key; the latest value wins. */
  val pendingAppearancePreferences: StateFlow<Map<String, String>> = _pendingAppearancePreferences.asStateFlow()

  /**
   * Applies a theme mode: stored on this device when [persistIfAllowed], and queued for the gateway
   * profile unless it came from a load ([initialLoad]) or applies to this device only ([scope]).
   */
  fun setAppearanceThemeMode(mode: AppearanceThemeMode, persistIfAllowed: Boolean, scope: AppearancePreferenceScope?, initialLoad: Boolean) {
    _appearanceThemeMode.value = mode
    if (persistIfAllowed) prefs.edit().putString(APPEARANCE_THEME_MODE_KEY, mode.preferenceValue).apply()
    queueAppearancePreference(APPEARANCE_THEME_MODE_KEY, mode.preferenceValue, scope, initialLoad)
  }

  fun setAppearanceThemeFamily(family: AppearanceThemeFamily, persistIfAllowed: Boolean, scope: AppearancePreferenceScope?, initialLoad: Boolean) {
    _appearanceThemeFamily.value = family
    if (persistIfAllowed) prefs.edit().putString(APPEARANCE_THEME_FAMILY_KEY, family.preferenceValue).apply()
    queueAppearancePreference(APPEARANCE_THEME_FAMILY_KEY, family.preferenceValue, scope, initialLoad)
  }

  /** [themeArgb] null is the family's own accent. */
  fun setAppearanceAccentArgb(themeArgb: Long?, persistIfAllowed: Boolean, scope: AppearancePreferenceScope?, initialLoad: Boolean) {
    _appearanceAccentArgb.value = themeArgb
    if (persistIfAllowed) {
      prefs.edit().apply { if (themeArgb == null) remove(APPEARANCE_ACCENT_KEY) else putLong(APPEARANCE_ACCENT_KEY, themeArgb) }.apply()
    }
    queueAppearancePreference(APPEARANCE_ACCENT_KEY, AppearanceAccentPreferenceValueReference(themeArgb), scope, initialLoad)
  }

  private fun queueAppearancePreference(key: String, value: String, scope: AppearancePreferenceScope?, initialLoad: Boolean) {
    if (initialLoad || scope == AppearancePreferenceScope.Device) return
    _pendingAppearancePreferences.update { it + (key to value) }
  }

  /** The gateway profile has [value] for [key]: it leaves the queue unless a newer value replaced it. */
  fun acknowledgeAppearancePreference(key: String, value: String) {
    _pendingAppearancePreferences.update { if (it[key] == value) it - key else it }
  }

  private val _preventSleep = MutableStateFlow(prefs.getBoolean("device.preventSleep", false))
  /** Keeps the screen on while the app is in front. */
  val preventSleep: StateFlow<Boolean> = _preventSleep.asStateFlow()

  fun setPreventSleep(enabled: Boolean) {
    prefs.edit().putBoolean("device.preventSleep", enabled).apply()
    _preventSleep.value = enabled
  }

  private val _preferredAudioInputDeviceId = MutableStateFlow(prefs.getString("voice.preferredAudioInput", null))
  /** The microphone to record from (an AudioDeviceInfo id); null routes automatically. */
  val preferredAudioInputDeviceId: StateFlow<String?> = _preferredAudioInputDeviceId.asStateFlow()

  fun setPreferredAudioInputDeviceId(deviceId: String?) {
    prefs.edit().putString("voice.preferredAudioInput", deviceId).apply()
    _preferredAudioInputDeviceId.value = deviceId
  }

  private val _locationMode = MutableStateFlow(LocationMode.fromRaw(prefs.getString("device.locationMode", null)) ?: LocationMode.Off)
  val locationMode: StateFlow<LocationMode> = _locationMode.asStateFlow()

  fun setLocationMode(mode: LocationMode) {
    prefs.edit().putString("device.locationMode", mode.rawValue).apply()
    _locationMode.value = mode
  }

  private val _installedAppsSharingEnabled = MutableStateFlow(prefs.getBoolean("device.installedAppsSharing", false))
  /** Whether the gateway may list this phone's installed apps. */
  val installedAppsSharingEnabled: StateFlow<Boolean> = _installedAppsSharingEnabled.asStateFlow()

  fun setInstalledAppsSharingEnabled(enabled: Boolean) {
    prefs.edit().putBoolean("device.installedAppsSharing", enabled).apply()
    _installedAppsSharingEnabled.value = enabled
  }

  // Onboarding (first-run flow, manual gateway fields, device capabilities)
  var onboardingCompleted: Boolean
    get() = prefs.getBoolean("onboarding.completed", false)
    set(value) = prefs.edit().putBoolean("onboarding.completed", value).apply()

  /** The gateway the app was last pointed at: the next start connects to it. */
  var selectedGatewayStableId: String?
    get() = prefs.getString("gateway.selected", null)
    set(value) = prefs.edit().putString("gateway.selected", value).apply()

  val manualHost: String get() = prefs.getString("gateway.manual.host", null).orEmpty()

  /** 0 when no port was saved. */
  val manualPort: Int get() = prefs.getInt("gateway.manual.port", 0)

  val manualTls: Boolean get() = prefs.getBoolean("gateway.manual.tls", false)

  var preciseLocationEnabled: Boolean
    get() = prefs.getBoolean("capability.location.precise", false)
    set(value) = prefs.edit().putBoolean("capability.location.precise", value).apply()

  var cameraEnabled: Boolean
    get() = prefs.getBoolean("capability.camera", false)
    set(value) = prefs.edit().putBoolean("capability.camera", value).apply()

  var voiceWakeEnabled: Boolean
    get() = prefs.getBoolean("voice.wake.enabled", false)
    set(value) = prefs.edit().putBoolean("voice.wake.enabled", value).apply()

  // Voice
  val voiceMicEnabled: Boolean get() = prefs.getBoolean("voice.mic.enabled", false)

  fun setVoiceMicEnabled(enabled: Boolean) = prefs.edit().putBoolean("voice.mic.enabled", enabled).apply()
}
