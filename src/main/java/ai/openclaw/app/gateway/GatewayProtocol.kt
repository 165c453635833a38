/*
 * Declares the lowest and the current gateway protocol version numbers.
 */
package ai.openclaw.app.gateway

internal const val GATEWAY_MIN_PROTOCOL_VERSION = 3
internal const val GATEWAY_PROTOCOL_VERSION = 4
