/*
 * Watches for the dialog's host to be replaced and then finishes the dialog with HostLost, sharing
 * the same finish state as the other finish paths.
 */
package ai.openclaw.app

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first

internal suspend fun PermissionRequester.awaitHostLoss(
  active: PermissionRequester.ActivityHost,
  finished: AtomicBoolean,
  hostLossJob: Ref.ObjectRef<Job?>,
  observer: Ref.ObjectRef<LifecycleEventObserver?>,
  lifecycle: Lifecycle,
  dialog: Ref.ObjectRef<AlertDialog?>,
  cont: CancellableContinuation<PermissionRequester.PermissionDialogResult>,
) {
  // Suspends until activeActivityHost yields a host other than active; if its first value already
  // differs this returns at once, and cancelling the calling coroutine ends the wait before any
  // finish happens.
  activeActivityHost.first { it != active }
  finishPermissionDialog(finished, hostLossJob, observer, lifecycle, dialog, cont, PermissionRequester.PermissionDialogResult.HostLost)
}
