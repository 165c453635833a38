/*
 * Same bound reference to ShellNavigation.back as ShellNavigationBack, but private, so only code
 * in this file can construct it.
 */
package ai.openclaw.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ShellNavigationBackReference(
  navigation: ShellNavigation,
) : FunctionReferenceImpl(0, navigation, ShellNavigation::class.java, "back", "back()V", 0), Function0<Any?> {
  override fun invoke() {
    (this.receiver as ShellNavigation).back()
  }
}
