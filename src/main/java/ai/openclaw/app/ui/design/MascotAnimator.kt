/*
 * Easing helpers over 0–1 values: clamp the input, wrap time into a cycle phase, then shape it
 * with smoothstep, bell or plateau curves.
 */
package ai.openclaw.app.ui.design

import kotlin.ranges.coerceIn

internal fun clamp(value: Double, min: Double = 0.0, max: Double = 1.0): Double =
  value.coerceIn(min, max)

internal fun cyclePhase(time: Double, period: Double): Double {
  val normalized = time / period % 1.0
  // Kotlin % keeps the dividend's sign, so time -1 with period 4 gives -0.25, wrapped to 0.75.
  return if (normalized < 0.0) 1.0 + normalized else normalized
}

internal fun easeInOut(value: Double): Double {
  val v = clamp(value)
  return v * v * (3.0 - 2.0 * v)
}

/** Smooth 0→1→0 bell. */
fun mascotBell(value: Double): Double {
  val v = clamp(value)
  // Mirrors around 0.5, so v=0.25 and v=0.75 both ease from 0.5.
  return easeInOut(if (v < 0.5) 2.0 * v else 2.0 * (1.0 - v))
}

internal fun plateau(value: Double, attack: Double, release: Double): Double {
  val v = clamp(value)
  if (v < attack) return easeInOut(v / attack)
  // With release 0.8, v=0.9 gives easeInOut(0.5), which is 0.5.
  if (v > release) return easeInOut((1.0 - v) / (1.0 - release))
  return 1.0
}

// xorshift64 PRNG constants
private const val NONZERO_SEED = -7046029254386353131L
private const val XORSHIFT_MULTIPLIER = 2685821657736338717L
private const val BLINK_DURATION = 0.16
private const val TAU = 6.283185307179586
