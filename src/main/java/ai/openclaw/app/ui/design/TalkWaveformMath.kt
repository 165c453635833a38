/*
 * Turns a phase and a clock into waveform values: an overall power level, three drifting lobes,
 * and each lobe's non-negative height at x.
 */
package ai.openclaw.app.ui.design

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin

object TalkWaveformMath {
  /**
   * Levels clamp to 0..1, so Listening at 0.5 without speech gives 0.30 + 0.65 * 0.5 = 0.625,
   * while Speaking without a level pulses between 0.385 and 0.7.
   */
  fun power(phase: TalkWaveformPhase, time: Double): Double =
    when (phase) {
      TalkWaveformPhase.Idle -> 0.05
      TalkWaveformPhase.Thinking -> 0.16 + (0.1 * (0.5 + (0.5 * sin(1.6 * time))))
      is TalkWaveformPhase.Listening -> {
        val level = phase.level.toDouble().coerceIn(0.0, 1.0)
        if (phase.speechActive) 0.55 + (0.45 * level) else 0.30 + (0.65 * level)
      }
      is TalkWaveformPhase.Speaking -> {
        val level = phase.level
        if (level == null) {
          0.7 * (0.55 + (0.45 * abs(sin(5.0 * time))))
        } else {
          0.25 + (0.75 * level.toDouble().coerceIn(0.0, 1.0))
        }
      }
    }

  /**
   * Amplitudes stay within 0.3..1.0, k is 0.62, 0.73 or 0.84, and t swings within ±2.8.
   */
  fun lobes(time: Double, seed: Double): List<Lobe> =
    List(3) { index ->
      val offset = index.toDouble()
      Lobe(
        amplitude = 0.3 + (0.7 * (0.5 + (0.5 * sin(time * (0.9 + (0.23 * offset)) + ((2.4 * seed) + (2.1 * offset)))))),
        k = 0.62 + (0.11 * offset),
        t = 2.8 * sin((time * (0.45 + (0.17 * offset))) + (seed + (1.9 * offset))),
      )
    }

  fun attenuatedSine(x: Double, amplitude: Double, k: Double, t: Double): Double {
    val sine = amplitude * sin((k * x) - t)
    val phase = t - (PI / 2.0)
    // The envelope is 1 where k*x equals t - PI/2 and falls to 0.0625 two units away.
    val envelope = (4.0 / ((k * x - phase).pow(2.0) + 4.0)).pow(4.0)
    return abs(sine * envelope)
  }

  data class Lobe(val amplitude: Double, val k: Double, val t: Double)
}
