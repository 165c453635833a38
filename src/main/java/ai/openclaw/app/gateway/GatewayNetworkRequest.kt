package ai.openclaw.app.gateway

import android.net.NetworkCapabilities
import android.net.NetworkRequest

// Drops NET_CAPABILITY_NOT_VPN so networks that are VPNs also match the gateway request.
internal fun gatewayNetworkRequest(): NetworkRequest =
  NetworkRequest.Builder().removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build()
