/*
 * Parses the intent into a ShareLaunchRequest, or null, with resolveShareMimeType.
 */
package ai.openclaw.app

import android.content.Intent

internal class ShareLaunchRequestLoader(private val intent: Intent, private val model: MainViewModel) {
  fun load(): ShareLaunchRequest? = parseShareLaunchIntent(intent, model.resolveShareMimeType)
}
