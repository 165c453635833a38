/*
 * Only on first creation, stores the parsed notification target in the app's launch store and
 * opens the main screen with the returned token; it finishes itself in every case.
 */
package ai.openclaw.app

import android.app.Activity
import android.os.Bundle

class ConversationNotificationLaunchActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (savedInstanceState == null) {
      parseConversationNotificationTrampolineIntent(intent)?.let { target ->
        (application as? NodeApp)?.let { app ->
          val token = app.conversationNotificationLaunchStore.put(target)
          startActivity(conversationNotificationMainIntent(this, token))
        }
      }
    }
    finish()
  }
}
