// Stands in for the rich-block engine (an off-screen web view running the Mermaid and KaTeX scripts,
// which the tree lacks): it draws the block's source as plain monospace lines into a bitmap of the
// requested width, in the requested text colour.
package ai.openclaw.app.ui.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import org.json.JSONObject

internal object ChatRichBlockEngine {
  fun render(kind: ChatRichBlockKind, payload: JSONObject): Bitmap? {
    val source = payload.optString("source").takeIf { it.isNotBlank() } ?: return null
    if (payload.optDouble("widthCssPx", 0.0) <= 0.0) return null
    val color = (payload.optString("textColor").ifEmpty { payload.optJSONObject("theme")?.optString("textColor").orEmpty() })
      .let { runCatching { android.graphics.Color.parseColor(it) }.getOrDefault(android.graphics.Color.BLACK) }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      this.color = color
      typeface = Typeface.MONOSPACE
      textSize = (payload.optDouble("fontSizeCssPx", 14.0).toFloat() * 2f)
    }
    val lines = source.lines()
    val lineHeight = (paint.textSize * 1.3f).toInt().coerceAtLeast(1)
    val width = lines.maxOf { paint.measureText(it) }.toInt().coerceAtLeast(1) + 8
    val bitmap = Bitmap.createBitmap(width, lineHeight * lines.size + 8, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    lines.forEachIndexed { index, line -> canvas.drawText(line, 4f, 4f + lineHeight * (index + 1) - paint.descent(), paint) }
    return bitmap
  }
}
