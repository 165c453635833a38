package ai.openclaw.app.ui

import ai.openclaw.app.HomeDestination
import ai.openclaw.app.MainViewModel
import ai.openclaw.app.ui.design.ClawTheme
import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * The app's theme as the appearance settings choose it. It also applies the settings that act on
 * the window: Keep Awake holds the screen on, and the gateway learns whether the session view
 * (the home screen's chat, once onboarding is done) is on screen.
 */
@Composable
fun AppSettingsTheme(viewModel: MainViewModel, content: @Composable () -> Unit) {
  val mode by viewModel.prefs.appearanceThemeMode.collectAsState()
  val family by viewModel.prefs.appearanceThemeFamily.collectAsState()
  val accent by viewModel.prefs.appearanceAccentArgb.collectAsState()
  val preventSleep by viewModel.prefs.preventSleep.collectAsState()
  val window = (LocalContext.current as? Activity)?.window
  DisposableEffect(window, preventSleep) {
    if (preventSleep) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
  }
  val runtime by viewModel.nodeApp.runtime.collectAsState()
  val destination by viewModel.requestedHomeDestination.collectAsState()
  val onboarded by viewModel.onboardingCompleted.collectAsState()
  val lifecycle by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
  val sessionViewVisible = onboarded && destination == HomeDestination.Chat && lifecycle.isAtLeast(Lifecycle.State.RESUMED)
  LaunchedEffect(runtime, sessionViewVisible) { runtime?.setSessionViewVisible(sessionViewVisible) }
  ClawTheme(mode, family, accent, content)
}
