package ai.openclaw.app

import android.app.Application

/** The application object: holds the app-wide state that outlives each screen. */
class NodeApp : Application()
