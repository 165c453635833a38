package ai.openclaw.app.ui

import ai.openclaw.app.gateway.GatewayRegistryEntry

// Key selector for gateway entries in the picker list.
internal val gatewayStableIdReference = GatewayRegistryEntry::stableId
