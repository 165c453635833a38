package ai.openclaw.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callable bound to one ShellNavigation; each invoke calls its back().
 */
private class ShellScreenBackRef7(
  navigation: ShellNavigation,
) : FunctionReferenceImpl(0, navigation, ShellNavigation::class.java, "back", "back()V", 0), Function0<Unit> {
  override fun invoke() {
    (this.receiver as ShellNavigation).back()
  }
}
