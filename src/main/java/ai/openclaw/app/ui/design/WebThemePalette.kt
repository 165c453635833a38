/*
 * Names twelve theme colour roles, each held as a Long rather than a Color object.
 */
package ai.openclaw.app.ui.design

internal data class WebThemePalette(
  val canvas: Long,
  val surface: Long,
  val raised: Long,
  val pressed: Long,
  val accent: Long,
  val border: Long,
  val borderStrong: Long,
  val text: Long,
  val muted: Long,
  val primary: Long,
  val primaryText: Long,
  val secondary: Long,
)
