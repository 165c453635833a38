/*
 * Keeps the fixed pieces of onboarding UI as composable lambda values in one object, so screens
 * can pass an existing value into a content slot, such as `content = cameraIcon`, instead of
 * writing a new lambda inline. Each lambda takes no arguments and keeps no state. It draws
 * localized text from nativeString and colors and type styles from ClawTheme. The receiver type of
 * each value decides where it can be invoked: ColumnScope values inside a Column, RowScope values
 * inside a Row-scoped slot, LazyItemScope values as lazy list items, and plain values anywhere.
 * qrScannerPrompt is the one lambda that embeds another, cameraIcon.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.i18n.nativeString
import ai.openclaw.app.ui.design.ClawIconBadge
import ai.openclaw.app.ui.design.ClawTheme
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the onboarding flow screens.
object OnboardingFlowContent {
  /**
   * Needs a ColumnScope receiver, so it can only run inside a Column. The 16 dp spacer separates
   * the checklist from the security notice, and this order fixes which of the two appears on top.
   */
  internal val welcomeCards: @Composable ColumnScope.() -> Unit = {
    WelcomeChecklist()
    Spacer(Modifier.height(16.dp))
    SecurityNotice()
  }
  /**
   * Rows are spaced 13 dp apart, and each one pairs an icon with a localized label.
   */
  internal val welcomeChecklistRows: @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
      WelcomeChecklistRow(Icons.Filled.Link, nativeString("Connect to your Gateway"))
      WelcomeChecklistRow(Icons.Filled.Security, nativeString("Choose device permissions"))
      WelcomeChecklistRow(Icons.Filled.CheckCircle, nativeString("Use OpenClaw from your phone"))
    }
  }
  /**
   * The warning icon has a null contentDescription, so screen readers skip it and announce only
   * the two texts. Top alignment keeps the icon level with the heading when the long body text
   * wraps onto several lines.
   */
  internal val securityNoticeContent: @Composable () -> Unit = {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
      Icon(
        imageVector = Icons.Filled.ErrorOutline,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = ClawTheme.colors.warning,
      )
      Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(text = nativeString("Security notice"), color = ClawTheme.colors.text, style = ClawTheme.type.section)
        Text(
          text =
            nativeString(
              "The connected OpenClaw agent can use device capabilities you enable. Continue only if you trust the Gateway and agent you connect to.",
            ),
          color = ClawTheme.colors.textMuted,
          style = ClawTheme.type.body,
        )
      }
    }
  }
  /**
   * ClawIconBadge gets its arguments by position, not by name, so any change to the order of its
   * parameters would quietly shift which value lands in which parameter.
   */
  internal val gatewayHeroBadge: @Composable () -> Unit = {
    ClawIconBadge(
      Icons.Filled.QrCode2,
      Modifier,
      OnboardingHeroMarkSize,
      40.dp,
      ClawTheme.colors.surfaceRaised,
    )
  }
  /**
   * Lays out a 16 dp icon, a 7 dp gap and the label in a row. The icon is decorative, so only the
   * label text is announced.
   */
  internal val setupGuideLabel: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Filled.Link,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(7.dp))
    Text(text = nativeString("Android setup guide"), style = ClawTheme.type.label)
  }
  /**
   * Runs as a lazy list item. The step titles go through nativeString, but the command strings are
   * literal, so the text the user must type stays the same in every locale.
   */
  internal val setupInstructions: @Composable LazyItemScope.() -> Unit = {
    Column(
      modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
      verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
      SetupInstruction(
        nativeString("Step 1"),
        nativeString("Start your Gateway."),
        "openclaw gateway",
      )
      SetupInstruction(
        nativeString("Step 2"),
        nativeString("Generate a QR code."),
        "openclaw qr",
      )
    }
  }
  /**
   * A decorative 22 dp icon, centered in a Box that wraps it, with no spoken label.
   */
  internal val errorIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
      Icon(
        imageVector = Icons.Filled.ErrorOutline,
        contentDescription = null,
        modifier = Modifier.size(22.dp),
      )
    }
  }
  internal val cameraIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
      Icon(
        imageVector = Icons.Filled.CameraAlt,
        contentDescription = null,
        modifier = Modifier.size(28.dp),
      )
    }
  }
  /**
   * Fills the space it is given, minus 24 dp of padding, and centers a column made of the camera
   * circle, a title and a hint.
   */
  internal val qrScannerPrompt: @Composable () -> Unit = {
    Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
      Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // This reads another property of the same object when the lambda runs, after the object
        // is initialized, so the declaration order of the two lambdas does not matter.
        Surface(
          modifier = Modifier.size(56.dp),
          shape = CircleShape,
          color = ClawTheme.colors.surfacePressed,
          contentColor = ClawTheme.colors.text,
          tonalElevation = 0.dp,
          shadowElevation = 0.dp,
          border = BorderStroke(1.dp, ClawTheme.colors.border),
          content = cameraIcon,
        )
        // copy keeps every other field of the title style and changes only the line height, to 25
        // sp.
        Text(
          text = nativeString("Scan QR code"),
          color = ClawTheme.colors.text,
          textAlign = TextAlign.Center,
          style = ClawTheme.type.title.copy(lineHeight = 25.sp),
        )
        // The hint names the same command as setup step 2 ("openclaw qr"), so both strings need to
        // change together.
        Text(
          text = nativeString("Open the camera and frame the code from openclaw qr."),
          color = ClawTheme.colors.textMuted,
          textAlign = TextAlign.Center,
          style = ClawTheme.type.caption,
        )
      }
    }
  }
  /**
   * Unlike the decorative icons in this object, this one has a localized contentDescription, so it
   * can be announced when it is the only content of a control.
   */
  internal val closeScannerIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
      Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = nativeString("Close scanner"),
        modifier = Modifier.size(20.dp),
      )
    }
  }
  /**
   * A single text using the body style and the main text color, for a Row-scoped slot.
   */
  internal val viewDetailsLabel: @Composable RowScope.() -> Unit = {
    Text(text = nativeString("View details"), color = ClawTheme.colors.text, style = ClawTheme.type.body)
  }
  internal val setUpTailscaleLabel: @Composable RowScope.() -> Unit = {
    Text(text = nativeString("Set up Tailscale"), color = ClawTheme.colors.text, style = ClawTheme.type.body)
  }
  /**
   * Sets no color or style, so the text takes the content color and text style from the slot that
   * hosts it.
   */
  internal val copyLabel: @Composable RowScope.() -> Unit = {
    Text(nativeString("Copy"))
  }
  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(nativeString("Close"))
  }
  internal val connectionDetailsTitle: @Composable () -> Unit = {
    Text(text = nativeString("Connection details"), color = ClawTheme.colors.text, style = ClawTheme.type.section)
  }
  /**
   * Like copyLabel and closeLabel, it inherits its color and style from the enclosing slot.
   */
  internal val okLabel: @Composable RowScope.() -> Unit = {
    Text(nativeString("OK"))
  }
  internal val stillWaitingText: @Composable () -> Unit = {
    Text(nativeString("Still waiting for approval"))
  }
  /**
   * Muted body text that tells the user to approve on the Gateway computer before checking again.
   */
  internal val approveCommandHint: @Composable () -> Unit = {
    Text(
      text =
        nativeString(
          "Run the approve command on the Gateway computer, then check again.",
        ),
      color = ClawTheme.colors.textMuted,
      style = ClawTheme.type.body,
    )
  }
  /**
   * emptyContent and emptySlot both draw nothing; they fill slots that require a lambda when
   * nothing should appear there.
   */
  internal val emptyContent: @Composable () -> Unit = {
  }
  internal val emptySlot: @Composable () -> Unit = {
  }
  /**
   * Has a localized contentDescription, so an icon-only copy control still has a spoken name.
   */
  internal val copyApproveCommandIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
      Icon(
        imageVector = Icons.Filled.ContentCopy,
        contentDescription = nativeString("Copy approval command"),
        modifier = Modifier.size(18.dp),
      )
    }
  }
  /**
   * Shows the mascot in the mood that onboardingMascotMood gives for the Permissions step,
   * centered across the full width with 6 dp of vertical padding.
   */
  internal val permissionsMascot: @Composable LazyItemScope.() -> Unit = {
    Box(
      modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
      contentAlignment = Alignment.Center,
    ) { WelcomeLogo(onboardingMascotMood(OnboardingStep.Permissions)) }
  }
  /**
   * Centered muted text with 4 dp of padding above and 12 dp below, which sets it apart from the
   * items that follow.
   */
  internal val permissionsOptionalNote: @Composable LazyItemScope.() -> Unit = {
    Text(
      text =
        nativeString(
          "All permissions are optional. Choose what this phone can share, or continue without allowing access.",
        ),
      modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 12.dp),
      color = ClawTheme.colors.textMuted,
      textAlign = TextAlign.Center,
      style = ClawTheme.type.body,
    )
  }
  /**
   * The auto-mirrored arrow flips in right-to-left layouts, and CenterStart keeps it on the
   * leading edge in both directions.
   */
  internal val backIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.CenterStart) {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = nativeString("Back"),
        modifier = Modifier.size(23.dp),
      )
    }
  }
}
