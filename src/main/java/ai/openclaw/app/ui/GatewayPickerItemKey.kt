/*
 * Turns a list index into the key of that item.
 */
package ai.openclaw.app.ui

private class GatewayPickerItemKey(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
