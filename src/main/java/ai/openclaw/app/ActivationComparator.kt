package ai.openclaw.app

/**
 * Orders hosts by ascending activation value.
 */
private val activationComparator = compareBy<PermissionRequester.ActivityHost> { it.activation }
