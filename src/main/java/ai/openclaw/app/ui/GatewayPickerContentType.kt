/*
 * Maps a list index to the content type of that item.
 */
package ai.openclaw.app.ui

private class GatewayPickerContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
