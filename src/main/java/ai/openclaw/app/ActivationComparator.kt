/*
 * Orders activity hosts ascending by their activation value.
 */
package ai.openclaw.app

internal val activationComparator = compareBy<PermissionRequester.ActivityHost> { it.activation }
