/*
 * Wraps the shared permission-dialog state in a one-argument callback, so any result source can
 * finish the dialog by passing only a PermissionDialogResult.
 */
package ai.openclaw.app

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job

/**
 * The Ref holders are captured rather than their contents, so the callback sees a job, observer or
 * dialog stored after it was built.
 */
internal fun dialogResultFinisher(
  finished: AtomicBoolean,
  hostLossJob: Ref.ObjectRef<Job?>,
  observer: Ref.ObjectRef<LifecycleEventObserver?>,
  lifecycle: Lifecycle,
  dialog: Ref.ObjectRef<AlertDialog?>,
  cont: CancellableContinuation<PermissionRequester.PermissionDialogResult>,
): (PermissionRequester.PermissionDialogResult) -> Unit =
  { result ->
    finishPermissionDialog(finished, hostLossJob, observer, lifecycle, dialog, cont, result)
  }
