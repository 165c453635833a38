/*
 * Closes a possibly null resource, discarding anything thrown while closing.
 */
package ai.openclaw.app.wear

import java.io.Closeable

internal fun Closeable?.closeQuietly() {
  runCatching { this?.close() }
}
