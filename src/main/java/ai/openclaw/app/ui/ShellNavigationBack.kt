/*
 * Wraps a ShellNavigation as a bound zero-argument function; invoking it casts the stored receiver
 * back to ShellNavigation and calls back().
 */
package ai.openclaw.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShellNavigationBack(
  navigation: ShellNavigation,
) : FunctionReferenceImpl(0, navigation, ShellNavigation::class.java, "back", "back()V", 0), Function0<Any?> {
  override fun invoke() {
    (this.receiver as ShellNavigation).back()
  }
}
