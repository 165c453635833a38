package ai.openclaw.app.ui

import android.animation.ValueAnimator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** False when the system animator duration scale is 0 (animations turned off in the settings). */
@Composable
fun rememberSystemAnimationsEnabled(): Boolean = remember { ValueAnimator.areAnimatorsEnabled() }
