package ai.openclaw.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/**
 * Lets Compose catch up with state changes. Compose's global snapshot watcher runs on the main
 * looper of the first test of a JVM only, so later tests send the apply notifications themselves.
 */
fun settleCompose() {
  Snapshot.sendApplyNotifications()
  ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
}

/** The texts that the activity's Compose content shows, in layout order. */
fun visibleTexts(activity: Activity): List<String> {
  settleCompose()
  val texts = mutableListOf<String>()
  fun walk(node: SemanticsNode) {
    node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
    node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
    node.children.forEach(::walk)
  }
  composeRoots(activity).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
  return texts
}

/**
 * The activity's Compose roots, laid out: the window reads as not visible in Robolectric, so no
 * traversal lays it out, and lazy lists compose their rows only when measured.
 */
private fun composeRoots(activity: Activity): List<ViewRootForTest> {
  fun roots(view: View): List<ViewRootForTest> = when {
    view is ViewRootForTest -> listOf(view)
    view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
    else -> emptyList()
  }
  return roots(activity.window.decorView).onEach { it.measureAndLayoutForTest() }
}

/** Clicks the element that shows [text], as a tap on it does. */
fun clickText(activity: Activity, text: String) {
  settleCompose()
  fun find(node: SemanticsNode): SemanticsNode? =
    node.takeIf { node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
      ?: node.children.firstNotNullOfOrNull(::find)
  val node = composeRoots(activity).firstNotNullOfOrNull { find(it.semanticsOwner.unmergedRootSemanticsNode) }
    ?: error("no element shows \"$text\"")
  val clickable = generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }
  clickable.config[SemanticsActions.OnClick].action!!.invoke()
  settleCompose()
}

/** Draws the activity's window into a PNG file. */
fun saveScreenshot(activity: Activity, file: File) {
  settleCompose()
  val view = activity.window.decorView
  val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
  view.draw(Canvas(bitmap))
  file.parentFile?.mkdirs()
  file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** Every semantics node of the activity's Compose content, in layout order. */
fun semanticsNodes(activity: Activity): List<SemanticsNode> {
  settleCompose()
  fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
  return composeRoots(activity).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}
