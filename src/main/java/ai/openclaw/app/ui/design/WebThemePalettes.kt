/*
 * Groups one dark and one light theme palette together.
 */
package ai.openclaw.app.ui.design

internal data class WebThemePalettes(
  val dark: WebThemePalette,
  val light: WebThemePalette,
)
