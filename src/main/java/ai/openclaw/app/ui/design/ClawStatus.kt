/*
 * Four status levels, Neutral, Success, Warning and Danger, in declared order.
 */
package ai.openclaw.app.ui.design

enum class ClawStatus {
  Neutral,
  Success,
  Warning,
  Danger,
}
