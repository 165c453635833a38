/*
 * Exception for a canceled Wear message task, with a fixed IllegalStateException message.
 */
package ai.openclaw.app.wear

class WearTaskCanceledException : IllegalStateException("Wear message task was canceled")
