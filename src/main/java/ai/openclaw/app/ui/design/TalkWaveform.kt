/*
 * Draws an animated, mirrored waveform for a talk phase on a Compose Canvas. A frame loop advances
 * a shared time value while system animations are on and the phase is not Idle, updating it about
 * 30 times a second. Each recomposition turns that time into an overall power through
 * TalkWaveformMath. It then draws a muted midline and one filled shape per palette color. wavePath
 * builds each shape by sampling the upper outline and reflecting it below the midline.
 */
package ai.openclaw.app.ui.design

import ai.openclaw.app.ui.rememberSystemAnimationsEnabled
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import kotlin.math.max

@Composable
public fun TalkWaveform(
  phase: TalkWaveformPhase,
  modifier: Modifier = Modifier,
  palette: TalkWaveformPalette = TalkWaveformPalette.standard,
) {
  val systemAnimationsEnabled = rememberSystemAnimationsEnabled()
  // Changing this flag restarts the LaunchedEffect keyed on it, so Idle or disabled system
  // animations stop the frame loop.
  val animationsEnabled = systemAnimationsEnabled && phase != TalkWaveformPhase.Idle
  val time = remember { mutableDoubleStateOf(0.0) }
  val epoch = remember { mutableLongStateOf(Long.MIN_VALUE) }

  LaunchedEffect(animationsEnabled) {
    if (!animationsEnabled) {
      // Resetting time makes the static drawing use time zero.
      time.doubleValue = 0.0
      return@LaunchedEffect
    }

    var lastFrameNanos = Long.MIN_VALUE

    while (true) {
      withInfiniteAnimationFrameNanos { frameNanos ->
        if (epoch.longValue == Long.MIN_VALUE) epoch.longValue = frameNanos

        // Throttle time updates to roughly 30 frames per second.
        if (lastFrameNanos == Long.MIN_VALUE || (frameNanos - lastFrameNanos) >= MIN_FRAME_NANOS) {
          lastFrameNanos = frameNanos
          // Time is the number of seconds since the first recorded frame; a frame 66_000_000 ns
          // after epoch gives 0.066.
          time.doubleValue = (frameNanos - epoch.longValue) / NANOS_PER_SECOND
        }
      }
    }
  }

  val overallPower = TalkWaveformMath.power(phase, time.doubleValue)
  val activePhase = phase != TalkWaveformPhase.Idle
  val colors = if (activePhase) palette.active else palette.inactive
  // A canvas luminance below 0.5 counts as dark and selects Screen blending with alpha 0.9 instead
  // of SrcOver with alpha 0.55.
  val dark = ClawTheme.colors.canvas.luminance() < 0.5f
  val midlineColor = ClawTheme.colors.textMuted.copy(alpha = 0.30f)

  Canvas(
    modifier = modifier.graphicsLayer {
      alpha = if (activePhase) 1f else 0.6f
      // Offscreen compositing flattens the shapes first, so the layer alpha fades them as one
      // image.
      compositingStrategy = CompositingStrategy.Offscreen
    },
  ) {
    // With zero width there is nothing to sample or draw.
    if (size.width <= 0f) return@Canvas
    val centerY = size.height / 2f
    drawLine(
      color = midlineColor,
      start = Offset(0f, centerY),
      end = Offset(size.width, centerY),
      strokeWidth = 1.dp.toPx(),
    )

    val blendMode = if (dark) BlendMode.Screen else BlendMode.SrcOver
    val colorAlpha = if (dark) 0.9f else 0.55f
    colors.forEachIndexed { index, color ->
      val seed = index * 7.31
      drawPath(
        path = wavePath(
          size = size,
          time = time.doubleValue,
          seed = seed,
          power = overallPower,
        ),
        color = color.copy(alpha = color.alpha * colorAlpha),
        blendMode = blendMode,
      )
    }
  }
}

// Builds the upper outline from the lobes and mirrors it below the midline.
private fun wavePath(
  size: Size,
  time: Double,
  seed: Double,
  power: Double,
): Path {
  val centerX = size.width / 2f
  val centerY = size.height / 2f
  val lobes = TalkWaveformMath.lobes(time, seed)
  val points = ArrayList<Offset>()
  var x = -centerX.toDouble()
  // Points are sampled every 2 px from the left edge; for width 101, x runs from -50.5 to 49.5.
  while (x <= centerX) {
    // Half the width maps to 9 graph units, so the edges are -9 and 9 and the center is 0.
    val graphX = x / (centerX / 9.0)
    var graphY = 0.0
    lobes.forEach { lobe ->
      val amplitude = lobe.amplitude * centerY * power
      // Taking the max across lobes, starting from 0, keeps the outline at or above the midline.
      graphY = max(
        graphY,
        TalkWaveformMath.attenuatedSine(
          graphX,
          amplitude,
          lobe.k,
          lobe.t,
        ),
      )
    }
    points += Offset((centerX + x).toFloat(), (centerY - graphY).toFloat())
    x += POINT_STEP_PX
  }

  return Path().apply {
    moveTo(0f, centerY)
    points.forEach { point -> lineTo(point.x, point.y) }
    // Walking back with y reflected about centerY traces the lower half, and close() joins it to
    // the start.
    for (index in points.indices.reversed()) {
      val point = points[index]
      lineTo(point.x, centerY * 2f - point.y)
    }
    close()
  }
}

/**
 * 33 ms between updates gives roughly 30 updates per second.
 */
private const val MIN_FRAME_NANOS = 33_000_000L
private const val NANOS_PER_SECOND = 1_000_000_000.0
private const val POINT_STEP_PX = 2.0
