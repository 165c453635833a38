package ai.openclaw.app

import ai.openclaw.app.i18n.nativeTextContext
import android.app.Application

/** The application object: holds the app-wide state that outlives each screen. */
class NodeApp : Application() {
  /** Asks for runtime permissions through the activities that register with it. */
  val permissionRequester = PermissionRequester(this)

  override fun onCreate() {
    super.onCreate()
    nativeTextContext = this
  }
}
