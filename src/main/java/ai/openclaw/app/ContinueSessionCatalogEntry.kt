/*
 * Continues a session catalog entry on the runtime and reports completion.
 */
package ai.openclaw.app

internal class ContinueSessionCatalogEntry(
  private val entry: SessionCatalogEntry,
  private val model: MainViewModel,
  private val onCompleted: (Boolean) -> Unit,
) {
  suspend fun run() {
    val runtime = model.ensureRuntime()
    val completed = runtime.continueSessionCatalogEntry(entry)
    // Skipped when either earlier call throws.
    onCompleted(completed)
  }
}
