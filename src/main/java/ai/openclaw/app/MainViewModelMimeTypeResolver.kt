/*
 * Maps a Uri to its MIME type via the ContentResolver, possibly null.
 */
package ai.openclaw.app

import android.content.ContentResolver
import android.net.Uri

class MainViewModelMimeTypeResolver(private val contentResolver: ContentResolver) : (Uri) -> String? {
  override fun invoke(uri: Uri): String? = contentResolver.getType(uri)
}
