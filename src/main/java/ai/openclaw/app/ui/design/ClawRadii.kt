package ai.openclaw.app.ui.design

/** Corner radii of the design system; no screen reads one yet, so it holds none. */
class ClawRadii
