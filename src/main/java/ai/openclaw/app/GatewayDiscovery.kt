package ai.openclaw.app

import ai.openclaw.app.gateway.GatewayEndpoint
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Finds gateways that announce themselves on the local network (DNS-SD), once started. */
internal class GatewayDiscovery(context: Context) {
  private val nsd: NsdManager? = context.getSystemService(NsdManager::class.java)
  private val _endpoints = MutableStateFlow<List<GatewayEndpoint>>(emptyList())
  val endpoints: StateFlow<List<GatewayEndpoint>> = _endpoints.asStateFlow()
  private var started = false

  private val listener =
    object : NsdManager.DiscoveryListener {
      override fun onServiceFound(service: NsdServiceInfo) {
        @Suppress("DEPRECATION")
        nsd?.resolveService(service, resolver())
      }

      override fun onServiceLost(service: NsdServiceInfo) {
        _endpoints.update { list -> list.filterNot { it.name == service.serviceName } }
      }

      override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        Log.w(TAG, "gateway discovery did not start: $errorCode")
        started = false
      }

      override fun onDiscoveryStarted(serviceType: String) = Unit

      override fun onDiscoveryStopped(serviceType: String) = Unit

      override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
    }

  private fun resolver() =
    object : NsdManager.ResolveListener {
      override fun onServiceResolved(service: NsdServiceInfo) {
        @Suppress("DEPRECATION")
        val host = service.host?.hostAddress ?: return
        val endpoint = GatewayEndpoint.manual(host, service.port, tls = false, contextPath = "").copy(name = service.serviceName)
        _endpoints.update { list -> list.filterNot { it.stableId == endpoint.stableId } + endpoint }
      }

      override fun onResolveFailed(service: NsdServiceInfo, errorCode: Int) = Unit
    }

  @Synchronized
  fun start() {
    if (started || nsd == null) return
    started = true
    nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
  }

  private companion object {
    const val TAG = "GatewayDiscovery"
    const val SERVICE_TYPE = "_openclaw-gateway._tcp"
  }
}
