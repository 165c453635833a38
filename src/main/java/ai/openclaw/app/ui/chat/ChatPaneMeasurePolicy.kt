/*
 * Measures and places the four chat slots inside the pane rectangles it is given. It measures them
 * in the order header, composer, status, transcript, so each earlier height can be taken out of
 * what the transcript gets. When the split is off, both rectangles are the same region, so the
 * composer's height is charged against the upper pane too.
 */
package ai.openclaw.app.ui.chat

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntRect

internal class ChatPaneMeasurePolicy(
  private val upperBounds: IntRect,
  private val inset: Int,
  private val lowerBounds: IntRect,
  private val splitAvailable: Boolean,
  private val minimumHeaderHeightPx: Int,
  private val minimumInputHeightPx: Int,
  private val internalSpacing: Int,
  private val minimumReaderHeightPx: Int,
  private val width: Int,
  private val height: Int,
) : MeasurePolicy {
  override fun MeasureScope.measure(
    measurables: List<Measurable>,
    constraints: Constraints,
  ): MeasureResult {
    // Insets apply on both edges, and coercion keeps a very small pane from producing a negative
    // maximum height.
    val upperContentHeight = (upperBounds.height - inset * 2).coerceAtLeast(0)
    val lowerContentHeight = (lowerBounds.height - inset * 2).coerceAtLeast(0)
    // With a split the header is capped at its minimum; otherwise it may take everything except
    // the composer's minimum.
    val headerAllowance =
      if (splitAvailable) {
        minimumHeaderHeightPx
      } else {
        (upperContentHeight - minimumInputHeightPx).coerceAtLeast(0)
      }
    val header =
      measurables[0].measure(
        Constraints(
          minWidth = upperBounds.width,
          maxWidth = upperBounds.width,
          minHeight = 0,
          maxHeight = headerAllowance,
        ),
      )
    // An empty header adds no gap.
    val headerGap = if (header.height > 0) internalSpacing else 0

    // In a shared region the composer leaves room for the header, its gap and one more gap: 400
    // content, a 60 header and spacing 8 leave 324.
    val composerAllowance =
      when {
        splitAvailable -> lowerContentHeight
        else ->
          (lowerContentHeight - header.height - headerGap - internalSpacing)
            .coerceAtLeast(0)
      }
    val composer =
      measurables[3].measure(
        Constraints(
          minWidth = lowerBounds.width,
          maxWidth = lowerBounds.width,
          minHeight = 0,
          maxHeight = composerAllowance,
        ),
      )

    // Status may use whatever remains after the header, its gap, the reader's minimum and one more
    // gap.
    val statusAllowance =
      if (splitAvailable) {
        (upperContentHeight -
          header.height -
          headerGap -
          minimumReaderHeightPx -
          internalSpacing).coerceAtLeast(0)
      } else {
        // Without a tabletop split the status slot gets no height.
        0
      }
    val status =
      measurables[2].measure(
        Constraints(
          minWidth = upperBounds.width,
          maxWidth = upperBounds.width,
          minHeight = 0,
          maxHeight = statusAllowance,
        ),
      )
    val statusGap = if (status.height > 0) internalSpacing else 0

    // The transcript is measured last and gets the remaining upper-pane height.
    val reserved =
      header.height +
        headerGap +
        status.height +
        statusGap +
        (if (splitAvailable) 0 else composer.height + internalSpacing)
    // Without a split, 500 content, a 60 header, an 8 gap, no status and a 100 composer plus 8
    // reserve 176, so the transcript gets 324 and ends one gap above the composer.
    val transcript =
      measurables[1].measure(
        Constraints.fixed(
          width = upperBounds.width,
          height = (upperContentHeight - reserved).coerceAtLeast(0),
        ),
      )

    return layout(width, height) {
      header.place(upperBounds.left, upperBounds.top + inset)
      transcript.place(
        upperBounds.left,
        upperBounds.top + inset + header.height + headerGap,
      )
      // Status is bottom-aligned in the upper pane, below the transcript.
      status.place(
        upperBounds.left,
        upperBounds.bottom - inset - status.height,
      )
      // The composer is bottom-aligned in the lower pane, which is the shared region when there is
      // no split.
      composer.place(lowerBounds.left, lowerBounds.bottom - inset - composer.height)
    }
  }
}
