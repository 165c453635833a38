package ai.openclaw.app

import ai.openclaw.app.gateway.GatewayRegistryEntry
import ai.openclaw.app.gateway.GatewayRegistryEntryKind
import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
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

  // Voice
  val voiceMicEnabled: Boolean get() = prefs.getBoolean("voice.mic.enabled", false)

  fun setVoiceMicEnabled(enabled: Boolean) = prefs.edit().putBoolean("voice.mic.enabled", enabled).apply()
}
