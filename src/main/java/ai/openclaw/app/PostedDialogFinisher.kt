/*
 * Builds a completion callback, shaped (Throwable?) -> Unit, that ignores its throwable and queues
 * a dialog finish on mainHandler.
 */
package ai.openclaw.app

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job

internal fun PermissionRequester.postDialogFinish(
  finished: AtomicBoolean,
  hostLossJob: Ref.ObjectRef<Job?>,
  observer: Ref.ObjectRef<LifecycleEventObserver?>,
  lifecycle: Lifecycle,
  dialog: Ref.ObjectRef<AlertDialog?>,
  cont: CancellableContinuation<PermissionRequester.PermissionDialogResult>,
): (Throwable?) -> Unit =
  {
    mainHandler.post {
      // Posting runs the finish on mainHandler's thread rather than on whichever thread invokes
      // the callback, and null is passed instead of any PermissionDialogResult.
      finishPermissionDialog(finished, hostLossJob, observer, lifecycle, dialog, cont, null)
    }
  }
