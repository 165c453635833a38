/*
 * Key function that ignores its argument and always returns null.
 */
package ai.openclaw.app.ui

private object GatewayPickerDefaultKey : (Any?) -> Nothing? {
  override fun invoke(it: Any?): Nothing? = null
}
