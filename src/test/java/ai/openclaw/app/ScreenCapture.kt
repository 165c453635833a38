package ai.openclaw.app

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Lets Compose catch up with state changes. Compose's global snapshot watcher runs on the main
 * looper of the first test of a JVM only, so later tests send the apply notifications themselves.
 */
fun settleCompose() {
  Snapshot.sendApplyNotifications()
  ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
}

/** The texts that the activity's Compose content shows, in layout order (its open dialogs last). */
fun visibleTexts(activity: Activity): List<String> {
  settleCompose()
  val texts = mutableListOf<String>()
  fun walk(node: SemanticsNode) {
    node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
    node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
    node.children.forEach(::walk)
  }
  semanticsRoots(activity).forEach(::walk)
  return texts
}

/** The Compose semantics roots of the activity's window and of the dialogs and menus it shows, laid out. */
fun semanticsRoots(activity: Activity): List<SemanticsNode> {
  fun roots(view: View): List<ViewRootForTest> = when {
    view is ViewRootForTest -> listOf(view)
    view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
    else -> emptyList()
  }
  // Popups (menus) are windows of their own, like dialogs.
  val popups = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map(wm::getRootView) }
    .filter { it.javaClass.simpleName == "PopupLayout" }
  val windows = listOf(activity.window.decorView) +
    ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView } + popups
  // Compose lays out on draw, which Robolectric does not do by itself: lazy lists compose their items then.
  return windows.flatMap(::roots).onEach { it.measureAndLayoutForTest() }.map { it.semanticsOwner.unmergedRootSemanticsNode }
}

private fun SemanticsNode.find(match: (SemanticsNode) -> Boolean): SemanticsNode? =
  if (match(this)) this else children.firstNotNullOfOrNull { it.find(match) }

private fun SemanticsNode.showsText(text: String): Boolean =
  config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
    config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true ||
    config.getOrNull(SemanticsProperties.TestTag) == text ||
    children.any { it.showsText(text) }

/** Clicks the innermost clickable element that shows [text] (or has it as description or tag), as a tap does. */
fun clickText(activity: Activity, text: String) {
  settleCompose()
  fun SemanticsNode.innermostClickable(): SemanticsNode? =
    children.firstNotNullOfOrNull { it.innermostClickable() }
      ?: takeIf { SemanticsActions.OnClick in config && showsText(text) }
  val node = semanticsRoots(activity).firstNotNullOfOrNull { it.innermostClickable() }
    ?: error("nothing clickable shows \"$text\" in ${visibleTexts(activity)}")
  node.config[SemanticsActions.OnClick].action?.invoke()
  settleCompose()
}

/** Types [text] into the field tagged [tag]. */
fun enterText(activity: Activity, tag: String, text: String) {
  settleCompose()
  val node = semanticsRoots(activity).firstNotNullOfOrNull { root ->
    root.find { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
  } ?: error("no field tagged $tag")
  val field = node.find { SemanticsActions.SetText in it.config } ?: error("$tag takes no text")
  field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
  settleCompose()
}

/** Clicks button [which] (AlertDialog.BUTTON_POSITIVE, …) of the Android dialog shown last, once it shows. */
fun clickDialogButton(which: Int) {
  awaitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
  (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
  ShadowLooper.idleMainLooper()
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
  return semanticsRoots(activity).flatMap(::walk)
}
