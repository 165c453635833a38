/*
 * Shows a titled card in a full-screen, undimmed dialog window and places it beside a composer
 * anchor whose bounds are mapped from the activity window into the overlay window. Geometry
 * callbacks update anchorBounds, the custom layout places the card from them and records
 * verifiedAnchorBounds, and drawing and every dismissal path compare the live anchor against that
 * recorded rect. Back presses, outside taps, accessibility dismiss and actions passed to content
 * all go through admitAction. If the anchor moves or can no longer be mapped, the geometry is
 * revoked and the popover is dismissed.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.ui.AppDialog
import ai.openclaw.app.ui.FoldAwareSheetState
import ai.openclaw.app.ui.OverlayWindowGeometry
import ai.openclaw.app.ui.foldAwareSheet
import ai.openclaw.app.ui.rememberOverlayWindowGeometry
import ai.openclaw.app.ui.sampleOverlayWindowGeometry
import ai.openclaw.app.ui.design.ClawTheme
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import kotlin.math.min

@Composable
internal fun ChatComposerPopover(
    geometry: FoldAwareSheetState,
    title: String,
    composerAnchor: LayoutCoordinates?,
    admit: () -> Boolean,
    onDismiss: () -> Unit,
    maximumWidth: Dp = 440.dp,
    horizontalAlignment: Alignment.Horizontal = Alignment.End,
    shape: Shape = RoundedCornerShape(14.dp),
    content: @Composable (admitAction: () -> Boolean) -> Unit,
) {
  // A different geometry value restarts this group, so all remembered bounds below start over.
  key(geometry) {
    // Platform back and outside-click dismissal are turned off so that both paths go through the
    // BackHandler and pointer handler below, which check the anchor first.
    AppDialog(
        onDismiss = onDismiss,
        properties =
            DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
    ) {
      val currentAnchor by rememberUpdatedState(composerAnchor)
      val currentAdmit by rememberUpdatedState(admit)
      val currentDismiss by rememberUpdatedState(onDismiss)
      // Latest anchor rect in overlay-window coordinates, written by onOverlayGeometry; while it
      // is null the layout places nothing.
      var anchorBounds by remember { mutableStateOf<IntRect?>(null) }
      // Anchor rect the card was last placed against, written during placement; admitAction and
      // drawing compare fresh bounds to it.
      var verifiedAnchorBounds by remember { mutableStateOf<IntRect?>(null) }
      // Card bounds in root coordinates; Rect.Zero until the card is first positioned.
      var panelBounds by remember { mutableStateOf(Rect.Zero) }
      val activity = geometry.activity
      val activityView = geometry.activityView
      val overlayView = LocalView.current

      // Revokes before dismissing, so later admitAction, onOverlayGeometry and draw calls see the
      // revoked state and stop.
      fun retireUnsafeAnchor() {
        geometry.revoke()
        currentDismiss()
      }

      // Samples the mapping at call time instead of reusing anchorBounds, so a stale callback
      // value cannot pass the check.
      fun liveAnchorBounds(): IntRect? = composerPopoverAnchorBounds(
          anchor = currentAnchor,
          mapping = sampleOverlayWindowGeometry(geometry.activity, geometry.activityView, overlayView),
      )

      // Example: the card was placed against top 800 and the anchor now sits at top 790, so the
      // rects differ, the popover is retired and the caller's admit is never asked.
      fun admitAction(): Boolean {
        if (geometry.revoked) return false
        val current = liveAnchorBounds()
        if (current == null || current != verifiedAnchorBounds) {
          // The anchor moved since the card was placed or can no longer be mapped.
          retireUnsafeAnchor()
          return false
        }
        return currentAdmit()
      }

      // A null mapping keeps the previous bounds, but a valid mapping with an unmappable anchor
      // retires the popover.
      fun onOverlayGeometry(mapping: OverlayWindowGeometry?) {
        if (geometry.revoked || mapping == null) return
        val next = composerPopoverAnchorBounds(currentAnchor, mapping)
        if (next == null) {
          retireUnsafeAnchor()
        } else {
          anchorBounds = next
        }
      }
      rememberOverlayWindowGeometry(activity, activityView, overlayView, ::onOverlayGeometry)

      // Keeps the dialog window from dimming what lies behind it.
      SideEffect { (overlayView.parent as? DialogWindowProvider)?.window?.setDimAmount(0f) }
      // Back is consumed either way and only dismisses when admitAction passes.
      BackHandler { if (admitAction()) currentDismiss() }

      Box(
          modifier = Modifier.fillMaxSize().pointerInput(geometry) {
            // Taps outside the card are consumed; only a still, single-pointer release can admit.
            awaitEachGesture {
              // The Initial pass sees the press before the card does; presses inside the card are
              // left for it to handle.
              val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
              val initialBounds = panelBounds
              if (initialBounds.contains(down.position)) return@awaitEachGesture
              down.consume()

              // Empty bounds mean the card has not been positioned yet, so this gesture can never
              // admit.
              val anchorRemainedStable = !initialBounds.isEmpty
              var touchRemainedStable = true
              var event = awaitPointerEvent(pass = PointerEventPass.Initial)
              while (true) {
                // A second pointer, or the card moving during the gesture, disqualifies the tap.
                if (event.changes.size != 1 || panelBounds != initialBounds) {
                  touchRemainedStable = false
                }
                // Every change is consumed so nothing behind the overlay receives it; a change
                // that is already consumed, enters the card or moves past touchSlop disqualifies
                // the tap.
                event.changes.forEach { change ->
                  if (
                      change.isConsumed ||
                          initialBounds.contains(change.position) ||
                          (change.position - down.position)
                              .getDistance() > viewConfiguration.touchSlop
                  )
                      touchRemainedStable = false
                  change.consume()
                }
                // The loop ends once no pointer is pressed, leaving the final release in event.
                if (event.changes.none { it.pressed }) break
                event = awaitPointerEvent(pass = PointerEventPass.Initial)
              }

              // single() cannot throw here, because touchRemainedStable is false whenever the last
              // event had other than one change; admitAction runs last, so it can only retire the
              // popover after a clean tap.
              if (
                  anchorRemainedStable &&
                      touchRemainedStable &&
                      event.changes.single().changedToUpIgnoreConsumed() &&
                      admitAction()
              )
                  currentDismiss()
            }
          },
      ) {
        Layout(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).foldAwareSheet(geometry),
            content = {
              Surface(
                  modifier =
                      Modifier.onGloballyPositioned { panelBounds = it.boundsInRoot() }
                          .drawWithContent {
                            // Hides the card whenever the geometry is revoked or the live anchor
                            // differs from the placed one, until the next placement catches up.
                            if (!geometry.revoked && liveAnchorBounds() == verifiedAnchorBounds) drawContent()
                          }
                          .semantics {
                            paneTitle = title
                            // Reports success to accessibility services only when the dismissal
                            // was admitted.
                            dismiss { if (admitAction()) { currentDismiss(); true } else false }
                          },
                  shape = shape,
                  color = ClawTheme.colors.surfaceRaised,
                  contentColor = ClawTheme.colors.text,
                  shadowElevation = 12.dp,
                  border = BorderStroke(1.dp, ClawTheme.colors.border),
              ) { content(::admitAction) }
            },
        ) { measurables, constraints ->
          val screenWidth = constraints.maxWidth
          val screenHeight = constraints.maxHeight
          layout(screenWidth, screenHeight) {
            // Nothing is placed until an anchor has been mapped.
            val measuredAnchor = anchorBounds ?: return@layout
            val coordinates = coordinates ?: return@layout
            val root = coordinates.positionInWindow().round()
            // Shifts the anchor from overlay-window coordinates into this layout's coordinates.
            val anchor = measuredAnchor.translate(-root)
            val gap = 6.dp.roundToPx()
            // Capping at half the width keeps screenWidth minus two margins non-negative.
            val margin = 12.dp.roundToPx().coerceAtMost(screenWidth / 2)
            val aboveRoom = (anchor.top - gap).coerceIn(0, screenHeight)
            val belowRoom = (screenHeight - anchor.bottom - gap).coerceIn(0, screenHeight)
            // Example at density 2.5: height 2000, anchor 1700–1800, gap 15 give aboveRoom 1685
            // and belowRoom 185; usableHeight is 400, so the card goes above with up to 1685px.
            val usableHeight = 160.dp.roundToPx().coerceAtMost(screenHeight)
            // Prefer the room above the anchor, then below it, then the whole height.
            val maxHeight = when {
              aboveRoom >= usableHeight -> aboveRoom
              belowRoom >= usableHeight -> belowRoom
              else -> screenHeight
            }
            // Both width bounds are fixed, so the card is exactly this wide.
            val width = min(maximumWidth.roundToPx(), screenWidth - margin * 2)
            val placeable =
                measurables.single().measure(
                    Constraints(
                        minWidth = width,
                        maxWidth = width,
                        maxHeight = 440.dp.roundToPx().coerceAtMost(maxHeight),
                    )
                )
            // Aligns the card within the anchor's width and then clamps it; the upper bound is
            // never below margin because width is at most screenWidth minus two margins.
            val preferredX = anchor.left + horizontalAlignment.align(placeable.width, anchor.width, layoutDirection)
            val x = preferredX.coerceIn(margin, screenWidth - placeable.width - margin)
            val preferredY = when {
              aboveRoom >= usableHeight -> anchor.top - gap - placeable.height
              belowRoom >= usableHeight -> anchor.bottom + gap
              else -> screenHeight - placeable.height
            }
            val y = preferredY.coerceIn(0, screenHeight - placeable.height)
            // Recorded at placement so the check compares against exactly the anchor this position
            // came from.
            verifiedAnchorBounds = measuredAnchor
            placeable.place(x, y)
          }
        }
      }
    }
  }
}

/**
 * Returns null for a detached anchor, a missing mapping or empty window bounds; otherwise it gives
 * the anchor's window position shifted by the mapping's offset, with the anchor's size.
 */
private fun composerPopoverAnchorBounds(
    anchor: LayoutCoordinates?,
    mapping: OverlayWindowGeometry?,
): IntRect? {
  if (anchor?.isAttached != true || mapping == null || anchor.boundsInWindow().isEmpty) return null
  // Maps the anchor from the activity window into the overlay window.
  return IntRect(anchor.positionInWindow().round() + mapping.activityToOverlay, anchor.size)
}
