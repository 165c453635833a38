package ai.openclaw.app.ui.design

/** Where the pupils aim. */
data class MascotGaze(val x: Double = 0.0, val y: Double = 0.0)
