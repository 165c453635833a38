/*
 * Shows a dropdown menu in a Popup whose size and place are confined to an area computed from the
 * window's size and display features. FoldAwareDropdownMenu feeds an AnchoredMenuOwner with its
 * arguments on each composition, with the anchor's window bounds on each positioning, and with a
 * refresh on every pre-draw pass. The owner creates a MenuOpening only when the menu is expanded,
 * anchored and attached, and the area is non-empty. The Popup then composes MenuBody, whose
 * measure policy either admits the opening at a fixed size or cancels it, which clears the opening
 * and calls the dismiss callback. MenuOpening also positions the popup through
 * foldAwareMenuTopLeft.
 */
package ai.openclaw.app.ui

import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.unit.roundToIntRect
import androidx.lifecycle.Lifecycle
import androidx.window.layout.DisplayFeature
import android.app.Activity
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.abs

/**
 * Dropdown menu whose popup is placed within the window's available area, tracking the
 * window's display features.
 */
@Composable
fun FoldAwareDropdownMenu(
  expanded: Boolean,
  onDismissRequest: () -> Unit,
  items: List<FoldAwareMenuItem>,
) {
  val activity = LocalActivity.current
  val rootView = LocalView.current
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  val density = LocalDensity.current
  val layoutDirection = LocalLayoutDirection.current
  // The owner survives recompositions, so its opening, anchor and id counter persist. Because
  // opening is snapshot state, setting it recomposes this function and adds or removes the Popup.
  val owner = remember { AnchoredMenuOwner() }
  // Published features only replace the owner's list; they take effect at the next refresh, since
  // publishFeatures does not refresh by itself.
  rememberWindowDisplayFeatureState(owner::publishFeatures)
  DisposableEffect(activity, rootView, lifecycle) {
    owner.attach(activity, rootView, lifecycle)
    val windowRoot = activity?.window?.decorView
    // distinct keeps the listener from being registered twice when the composition's view is
    // itself the decor view.
    val observed = listOfNotNull(windowRoot, rootView).distinct()
    // Refreshing before every draw lets an opening appear once the root view has a size or the
    // anchor is known, even without a recomposition; returning true lets the draw go ahead.
    val listener = ViewTreeObserver.OnPreDrawListener {
      owner.refresh()
      true
    }
    observed.forEach { it.viewTreeObserver.addOnPreDrawListener(listener) }
    onDispose {
      // Skip observers that are no longer alive; removing a listener from them throws.
      observed.forEach { view ->
        if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnPreDrawListener(listener)
      }
      // Detaching clears the opening, so the Popup leaves the composition on the next
      // recomposition.
      owner.detach()
    }
  }
  // SideEffect runs after each successful composition, so the owner holds the latest expanded
  // flag, items and callback before the refresh this triggers; collapsing clears the opening here.
  SideEffect { owner.update(expanded, items, onDismissRequest, density, layoutDirection) }

  // This empty zero-size layout serves only as an anchor: its parent's coordinates are published
  // whenever it is positioned, so the menu anchors to the enclosing layout's window bounds.
  Layout(
    content = {},
    modifier =
      Modifier.onGloballyPositioned { coordinates ->
        owner.publishAnchor(coordinates.parentLayoutCoordinates)
      },
    measurePolicy = remember {
      MeasurePolicy { _, _ -> layout(0, 0) {} }
    },
  )

  // Without an opening nothing is shown; a new opening supplies a new position provider and
  // dismiss callback.
  val opening = owner.opening ?: return
  Popup(
    popupPositionProvider = opening,
    onDismissRequest = opening.dismiss,
    properties =
      PopupProperties(
        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
        true,
      ),
  ) {
    val popupRoot = LocalView.current
    // Report the popup window's root view to the opening.
    SideEffect { opening.setPopupRoot(popupRoot.rootView) }
    // The popup content is composed in its own window, so the caller's density and layout
    // direction are passed on explicitly to keep its measurements in the same units as the
    // anchor's.
    CompositionLocalProvider(LocalDensity provides density, LocalLayoutDirection provides layoutDirection) {
      MenuBody(owner = owner, opening = opening, items = items)
    }
  }
}

@Composable
private fun MenuBody(
  owner: AnchoredMenuOwner,
  opening: MenuOpening,
  items: List<FoldAwareMenuItem>,
) {
  val density = LocalDensity.current
  val scrollState = rememberScrollState()
  // Once the opening is admitted, its fixed height caps the menu; before that, the height of the
  // available area does.
  val maxHeight = opening.bounds?.height ?: opening.geometry.available.height
  Surface(
    shape = MenuDefaults.shape,
    color = MenuDefaults.containerColor,
    tonalElevation = MenuDefaults.TonalElevation,
    shadowElevation = MenuDefaults.ShadowElevation,
  ) {
    Layout(
      content = {
        items.forEach { item ->
          DropdownMenuItem(
            text = {
              Text(
                text = item.label,
                onTextLayout = { opening.textLayouts[item.id] = it },
              )
            },
            onClick = { owner.accept(opening, item.id) },
            leadingIcon = item.iconContent ?: item.icon?.let { icon -> { Icon(icon, contentDescription = null) } },
            enabled = item.enabled,
            interactionSource = item.interactionSource,
          )
        }
      },
      modifier =
        Modifier
          .heightIn(max = with(density) { maxHeight.toDp() })
          .padding(vertical = 8.dp)
          .verticalScroll(scrollState),
      measurePolicy =
        remember(opening, owner, maxHeight, items) {
          // Measurement both sizes the rows and decides whether the opening may show; any failed
          // check cancels it, which dismisses the menu.
          MeasurePolicy { measurables, constraints ->
            val verticalPadding = 8.dp.roundToPx() * 2
            val maxMenuWidth = constraints.maxWidth
            val availableWidth = opening.geometry.available.width
            val affordanceWidth = 280.dp.roundToPx()
            // The viewport is the smallest of the incoming max width, the area's width and 280dp;
            // for example, 1000px, 600px and 840px at density 3 give 600px.
            val viewportWidth = minOf(maxMenuWidth, availableWidth, affordanceWidth)
            // A cancelled opening, an empty item list or less than 112dp of room cancels at once
            // and lays out nothing.
            if (opening.terminal || measurables.isEmpty() || viewportWidth < 112.dp.roundToPx()) {
              owner.cancel(opening)
              return@MeasurePolicy layout(0, 0) {}
            }
            // One width is shared by every row and the outer Layout.
            val width =
              opening.bounds?.width
                ?: measurables
                  .maxOf { measurable -> measurable.maxIntrinsicWidth(Int.MAX_VALUE) }
                  .coerceIn(112.dp.roundToPx(), viewportWidth)
            // Width is the admitted width once fixed, otherwise the widest row's intrinsic width
            // clamped to between 112dp and the viewport; for example, rows of 200px and 500px with
            // a 600px viewport and a 336px minimum give 500px.
            val rowConstraints = Constraints.fixedWidth(width)
            val placeables = measurables.map { measurable -> measurable.measure(rowConstraints) }
            val contentHeight = placeables.sumOf { placeable -> placeable.height }
            // Height adds 16dp of padding to the rows' total and is capped by maxHeight; for
            // example, three 144px rows plus 48px with a 400px cap give 400px, and the rest
            // scrolls.
            val height = opening.bounds?.height ?: minOf(contentHeight + verticalPadding, maxHeight)
            // Layouts arrive through onTextLayout while the rows measure, keyed by item id; a
            // missing one makes the count check below fail.
            val text = items.mapNotNull { item -> opening.textLayouts[item.id] }
            // The menu may show only if its width fits the viewport, its height holds at least the
            // tallest row plus padding, and every label has a layout that does not overflow
            // visibly.
            val admissible =
              width <= viewportWidth &&
                height >= placeables.maxOf { placeable -> placeable.height } + verticalPadding &&
                text.size == items.size &&
                text.none { layout -> layout.hasVisualOverflow }
            val measurement =
              MenuRows(
                heights = placeables.map { placeable -> placeable.height },
                text = text.map { layout -> menuTextLayout(layout) },
              )
            // admit stores the size on the first success; on later measures, a size that differs
            // by more than 1px cancels the opening.
            if (admissible && owner.admit(opening, IntSize(width, height), measurement)) {
              // The reported height is the rows' full total; the heightIn and verticalScroll
              // modifiers around this layout bound how much of it shows.
              layout(width, contentHeight) {
                var y = 0
                placeables.forEach { placeable ->
                  placeable.place(0, y)
                  y += placeable.height
                }
              }
            } else {
              owner.cancel(opening)
              layout(0, 0) {}
            }
          }
        },
    )
  }
}

/**
 * Copies a text layout's style, its size and each line's character range, horizontal extent and
 * bottom into plain data.
 */
private fun menuTextLayout(result: TextLayoutResult): MenuTextLayout =
  MenuTextLayout(
    style = result.layoutInput.style,
    size = result.size,
    lines =
      (0 until result.lineCount).map { line ->
        MenuTextLine(
          start = result.getLineStart(line),
          end = result.getLineEnd(line),
          left = result.getLineLeft(line),
          right = result.getLineRight(line),
          bottom = result.getLineBottom(line),
        )
      },
  )

/**
 * Sizes match within 1px in each dimension, which absorbs rounding; for example, an admitted
 * 300x400 accepts 301x399 but not 302x400.
 */
internal fun foldAwarePopupSizeCompatible(admitted: IntSize, content: IntSize): Boolean =
  abs(admitted.width - content.width) <= 1 && abs(admitted.height - content.height) <= 1

/**
 * Takes the first candidate that lies wholly inside available: the anchor's start edge, then its
 * end edge, horizontally; below the anchor, then above it, vertically. Otherwise the start-aligned
 * x or the below-anchor y is clamped into the area, pinned to its left or top when the menu is
 * larger than the area. For example, in LTR with area 0..1000, anchor 800..900 and width 300,
 * startFit 800 overflows and endFit 600 fits, so x is 600.
 */
internal fun foldAwareMenuTopLeft(
  available: IntRect,
  anchor: IntRect,
  size: IntSize,
  direction: LayoutDirection,
): IntOffset {
  val startFit = if (direction == LayoutDirection.Ltr) anchor.left else anchor.right - size.width
  val endFit = if (direction == LayoutDirection.Ltr) anchor.right - size.width else anchor.left
  val x =
    listOf(startFit, endFit).firstOrNull { x ->
      x >= available.left && x + size.width <= available.right
    } ?: startFit.coerceIn(available.left, (available.right - size.width).coerceAtLeast(available.left))
  val above = anchor.top - size.height
  val y =
    listOf(anchor.bottom, above).firstOrNull { y ->
      y >= available.top && y + size.height <= available.bottom
    } ?: anchor.bottom.coerceIn(available.top, (available.bottom - size.height).coerceAtLeast(available.top))
  return IntOffset(x, y)
}

/**
 * Requires the other rectangle to be non-empty and to lie entirely inside this one, with shared
 * edges allowed.
 */
private fun IntRect.contains(other: IntRect): Boolean =
  other.width > 0 && other.height > 0 &&
    other.left >= left && other.top >= top && other.right <= right && other.bottom <= bottom

/**
 * Screen-pixel bounds built from the view's on-screen top-left corner plus its current width and
 * height.
 */
private fun View.screenBounds(): IntRect {
  val location = IntArray(2)
  getLocationOnScreen(location)
  return IntRect(location[0], location[1], location[0] + width, location[1] + height)
}

internal data class MenuTextLine(val start: Int, val end: Int, val left: Float, val right: Float, val bottom: Float)

internal data class MenuTextLayout(val style: TextStyle, val size: IntSize, val lines: List<MenuTextLine>)

/** What an admitted menu measured: each row's height and each label's text layout. */
internal data class MenuRows(val heights: List<Int>, val text: List<MenuTextLayout>)

/**
 * One showing of the menu: the fold-safe area it must stay in (window coordinates) and, once
 * admitted, its fixed size. It places the popup next to its anchor, inside that area.
 */
internal class MenuOpening(
  val id: Long,
  val geometry: Geometry,
  val dismiss: () -> Unit,
) : PopupPositionProvider {
  class Geometry(val available: IntRect)

  /**
   * Filled by each label's onTextLayout, keyed by item id; a later layout overwrites an earlier
   * one.
   */
  val textLayouts = mutableMapOf<String, TextLayoutResult>()
  /** The admitted size; later measures keep it. */
  var bounds: IntSize? = null
  /** Set once the opening was cancelled: it shows nothing any more. */
  var terminal = false
  /**
   * Root view of the popup window, set from the popup content after each of its compositions.
   */
  var popupRoot: View? = null
    private set

  fun setPopupRoot(view: View) {
    popupRoot = view
  }

  /**
   * windowSize is ignored; the popup is kept inside the area fixed when this opening was created.
   */
  override fun calculatePosition(
    anchorBounds: IntRect,
    windowSize: IntSize,
    layoutDirection: LayoutDirection,
    popupContentSize: IntSize,
  ): IntOffset = foldAwareMenuTopLeft(geometry.available, anchorBounds, popupContentSize, layoutDirection)
}

/**
 * Keeps the menu's arguments, anchor and the window's display features, and opens a
 * [MenuOpening] while the menu is expanded, anchored and attached to a window.
 */
internal class AnchoredMenuOwner {
  /**
   * The last published features; they are read only when refresh builds a new opening.
   */
  private var features: List<DisplayFeature> = emptyList()
  private var rootView: View? = null
  private var expanded = false
  private var items: List<FoldAwareMenuItem> = emptyList()
  private var onDismiss: () -> Unit = {}
  private var direction = LayoutDirection.Ltr
  private var anchor: IntRect? = null
  /**
   * Each opening takes the next id, starting at 1.
   */
  private var nextId = 0L

  var opening: MenuOpening? by mutableStateOf(null)
    private set

  fun publishFeatures(features: List<DisplayFeature>) {
    this.features = features
  }

  fun attach(activity: Activity?, view: View, lifecycle: Lifecycle) {
    // The activity's decor view is preferred for measuring the window; without an activity, the
    // composition's view is used.
    rootView = activity?.window?.decorView ?: view
    refresh()
  }

  fun detach() {
    rootView = null
    opening = null
  }

  /** Opens when expanded (and anchored), closes when not. */
  fun refresh() {
    if (!expanded) {
      if (opening != null) opening = null
      return
    }
    // An existing opening is kept unchanged, so its area is not recomputed while the menu stays
    // open.
    if (opening != null) return
    val view = rootView ?: return
    anchor ?: return
    // The area starts as the root view's full size at the origin and is passed through
    // foldSafeRegion with the features and direction; if the result is empty, no opening is made
    // and a later refresh tries again.
    val available = foldSafeRegion(IntRect(0, 0, view.width, view.height), features, direction)
    if (available.width <= 0 || available.height <= 0) return
    // The lambda calls whichever dismiss callback is current at dismissal time, not the one
    // present at creation.
    opening = MenuOpening(++nextId, MenuOpening.Geometry(available)) { onDismiss() }
  }

  fun update(expanded: Boolean, items: List<FoldAwareMenuItem>, onDismiss: () -> Unit, density: Density, direction: LayoutDirection) {
    this.expanded = expanded
    this.items = items
    this.onDismiss = onDismiss
    this.direction = direction
    refresh()
  }

  fun publishAnchor(coordinates: LayoutCoordinates?) {
    // Only attached coordinates count; null or detached coordinates clear the anchor, which blocks
    // new openings but leaves a current one showing.
    anchor = coordinates?.takeIf { it.isAttached }?.boundsInWindow()?.roundToIntRect()
    refresh()
  }

  /** A click on item [id] of the current opening runs it; the item closes the menu itself. */
  fun accept(opening: MenuOpening, id: String) {
    // Clicks from a replaced or cancelled opening are ignored, and an unknown or disabled id runs
    // nothing.
    if (opening !== this.opening || opening.terminal) return
    items.firstOrNull { it.id == id && it.enabled }?.onClick?.invoke()
  }

  /** Drops an opening that cannot show, and closes the menu. */
  fun cancel(opening: MenuOpening) {
    // Repeat calls do nothing; only the current opening clears state and notifies the caller,
    // while a stale one is just marked terminal.
    if (opening.terminal) return
    opening.terminal = true
    if (opening === this.opening) {
      this.opening = null
      onDismiss()
    }
  }

  /** Fixes the opening's size on its first measure; later measures must match it. */
  fun admit(opening: MenuOpening, size: IntSize, rows: MenuRows): Boolean {
    // Stale or cancelled openings and empty measurements are refused; the first accepted size is
    // stored, and later sizes are compared against it.
    if (opening !== this.opening || opening.terminal || rows.heights.isEmpty()) return false
    val admitted = opening.bounds ?: size.also { opening.bounds = it }
    return foldAwarePopupSizeCompatible(admitted, size)
  }
}
