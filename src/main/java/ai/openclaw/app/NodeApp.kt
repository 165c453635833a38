package ai.openclaw.app

import ai.openclaw.app.i18n.nativeTextContext
import android.app.Application

/** The application object: holds the app-wide state that outlives each screen. */
class NodeApp : Application() {
  override fun onCreate() {
    super.onCreate()
    nativeTextContext = this
  }
}
