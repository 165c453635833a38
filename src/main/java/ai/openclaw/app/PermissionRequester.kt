package ai.openclaw.app

import ai.openclaw.app.i18n.nativeString
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Asks for Android runtime permissions through the activity that was resumed last: a rationale
 * dialog when Android says one is due, then the system request, whose result the host activity
 * hands back through [onRequestPermissionsResult].
 */
class PermissionRequester(private val context: Context) {
  /** An activity that can show the dialog and launch the request; the highest activation wins. */
  class ActivityHost internal constructor(
    val activity: ComponentActivity,
    val permissionRequestLauncher: (Array<String>, Int) -> Unit,
  ) {
    var activation: Long = 0L
      internal set
  }

  class PendingPermissionRequest(val permissions: List<String>) {
    val deferred = CompletableDeferred<Map<String, Boolean>>()
  }

  enum class PermissionDialogResult { Continue, Declined, HostLost }

  internal val mainHandler = Handler(Looper.getMainLooper())
  private val hosts = mutableListOf<ActivityHost>()
  private var lastActivation = 0L
  private val activeHost = MutableStateFlow<ActivityHost?>(null)
  internal val activeActivityHost: StateFlow<ActivityHost?> = activeHost.asStateFlow()
  private val pendingRequests = LinkedHashMap<Int, PendingPermissionRequest>()
  private val isRequestCodePending = requestCodeChecker(pendingRequests)
  private var nextRequestCode = FIRST_REQUEST_CODE

  internal fun isCurrentActiveHost(active: ActivityHost): Boolean = activeHost.value == active

  /** Makes [activity] a host until it is destroyed; it becomes the active one each time it resumes. */
  fun attach(activity: ComponentActivity) {
    val host = ActivityHost(activity) { permissions, code -> ActivityCompat.requestPermissions(activity, permissions, code) }
    host.activation = ++lastActivation
    hosts += host
    activity.lifecycle.addObserver(
      LifecycleEventObserver { _, event ->
        when (event) {
          Lifecycle.Event.ON_RESUME -> {
            host.activation = ++lastActivation
            updateActiveHost(rejected = null)
          }
          Lifecycle.Event.ON_DESTROY -> {
            hosts -= host
            updateActiveHost(rejected = host)
          }
          else -> Unit
        }
      },
    )
    updateActiveHost(rejected = null)
  }

  private fun updateActiveHost(rejected: ActivityHost?) {
    activeHost.value = hosts.filter { isUsableActivityHost(it, rejected) }.maxWithOrNull(activationComparator)
  }

  /**
   * Requests the [permissions] that are not granted yet and returns whether each one is granted. A
   * permission stays denied when the user declines the [rationale] or no host activity is usable.
   */
  suspend fun requestIfMissing(permissions: List<String>, rationale: String): Map<String, Boolean> {
    val missing = permissions.filter {
      ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isEmpty()) return permissions.associateWith { true }
    val results = withContext(Dispatchers.Main.immediate) { requestOnActiveHost(missing, rationale) }
    return permissions.associateWith { it !in missing || results[it] == true }
  }

  private suspend fun requestOnActiveHost(missing: List<String>, rationale: String): Map<String, Boolean> {
    val active = activeHost.value ?: return emptyMap()
    when (needsRationale(active, missing)) {
      null -> return emptyMap()
      true -> if (showRationale(active, rationale) != PermissionDialogResult.Continue) return emptyMap()
      false -> Unit
    }
    // launchPermissionRequest drops a request for a host that is no longer current; nothing would answer it.
    if (!isCurrentActiveHost(active)) return emptyMap()
    val requestCode = takeRequestCode()
    val request = PendingPermissionRequest(missing)
    pendingRequests[requestCode] = request
    try {
      launchPermissionRequest(active, missing, requestCode)
      return awaitPermissionResult(request)
    } finally {
      pendingRequests.remove(requestCode)
    }
  }

  /** The host activity forwards its onRequestPermissionsResult here. */
  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    val request = pendingRequests.remove(requestCode) ?: return
    val granted = permissions.filterIndexed { index, _ ->
      grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED
    }.toSet()
    request.deferred.complete(request.permissions.associateWith { it in granted })
  }

  private fun takeRequestCode(): Int {
    var code: Int
    do {
      code = nextRequestCode
      nextRequestCode = if (code == LAST_REQUEST_CODE) FIRST_REQUEST_CODE else code + 1
    } while (isRequestCodePending(code))
    return code
  }

  private suspend fun showRationale(active: ActivityHost, message: String): PermissionDialogResult =
    coroutineScope {
      suspendCancellableCoroutine { cont ->
        val finished = AtomicBoolean(false)
        val hostLossJob = Ref.ObjectRef<Job?>()
        val observer = Ref.ObjectRef<LifecycleEventObserver?>()
        val dialog = Ref.ObjectRef<AlertDialog?>()
        val lifecycle = active.activity.lifecycle
        val finish = dialogResultFinisher(finished, hostLossJob, observer, lifecycle, dialog, cont)
        cont.invokeOnCancellation(postDialogFinish(finished, hostLossJob, observer, lifecycle, dialog, cont))
        dialog.element =
          AlertDialog.Builder(active.activity)
            .setTitle(nativeString("Permission required"))
            .setMessage(message)
            .setPositiveButton(nativeString("Continue")) { _, _ -> finish(PermissionDialogResult.Continue) }
            .setNegativeButton(nativeString("Not now")) { _, _ -> finish(PermissionDialogResult.Declined) }
            .setOnCancelListener { finish(PermissionDialogResult.Declined) }
            .show()
        observer.element =
          LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) finish(PermissionDialogResult.HostLost)
          }.also(lifecycle::addObserver)
        hostLossJob.element = launch { awaitHostLoss(active, finished, hostLossJob, observer, lifecycle, dialog, cont) }
      }
    }

  private companion object {
    // ComponentActivity takes request codes in the lower 16 bits only.
    const val FIRST_REQUEST_CODE = 0x100
    const val LAST_REQUEST_CODE = 0xFFFF
  }
}

/**
 * Ends a rationale dialog once, whichever of the buttons, host loss or cancellation comes first. A
 * null [result] comes from a cancelled caller, whose continuation takes no value.
 */
internal fun finishPermissionDialog(
  finished: AtomicBoolean,
  hostLossJob: Ref.ObjectRef<Job?>,
  observer: Ref.ObjectRef<LifecycleEventObserver?>,
  lifecycle: Lifecycle,
  dialog: Ref.ObjectRef<AlertDialog?>,
  cont: CancellableContinuation<PermissionRequester.PermissionDialogResult>,
  result: PermissionRequester.PermissionDialogResult?,
) {
  if (!finished.compareAndSet(false, true)) return
  hostLossJob.element?.cancel()
  observer.element?.let(lifecycle::removeObserver)
  dialog.element?.dismiss()
  if (result != null) cont.resume(result)
}
