/*
 * Declares an empty internal class with no members or behavior.
 */
package ai.openclaw.app.gateway

internal class ExternalSyntheticBackportWithForwarding0
