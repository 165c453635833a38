/*
 * Keeps the process in the foreground, with the microphone service type, while voice capture is
 * on. It shows an ongoing notification that it rebuilds as the connection, the capture mode and
 * the mic and Talk states change. setVoiceCaptureMode starts or stops it. Each start command gets
 * the runtime, posts a first notification right away, and then swaps any earlier collector for a
 * new one. That collector reposts each rebuilt notification under the same id.
 */
package ai.openclaw.app

import ai.openclaw.app.i18n.nativeString
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Keeps the app in the foreground while a voice capture (the mic or Talk) owns the microphone, with
 * a notification that tells the connection and what the voice capture is doing.
 */
class NodeForegroundService : Service() {
  /**
   * The immediate main dispatcher runs the collector and its notify calls on the main thread, and
   * the supervisor job lets the collector fail without cancelling the scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private var observer: Job? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val runtime = (application as NodeApp).ensureBackgroundRuntime()
    // With no capture state yet, this first text shows only the connection status and the server
    // name.
    val initial = voiceNotification(VoiceNotificationBase(runtime.connection.value, runtime.connectedEndpoint?.name, runtime.voiceCaptureMode.value), null)
    // Passing the microphone type needs API 29 (Q); older versions use the two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, initial, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    } else {
      startForeground(NOTIFICATION_ID, initial)
    }
    // A repeated start command cancels the previous collector, so only one collector updates the
    // notification.
    observer?.cancel()
    observer =
      scope.launch {
        // The server name is read again only when the connection or the mode emits; it is not
        // itself observed.
        val base = combine(runtime.connection, runtime.voiceCaptureMode) { connection, mode -> VoiceNotificationBase(connection, runtime.connectedEndpoint?.name, mode) }
        val capture =
          combine(runtime.micCapture.micEnabled, runtime.micCapture.isListening, runtime.talkMode.isListening, runtime.talkMode.isSpeaking) { mic, micListening, talk, speaking ->
            VoiceNotificationCapture(mic, micListening, talk, speaking)
          }
        combine(base, capture, ::voiceNotification).distinctUntilChanged().collect { notification ->
          (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification)
        }
      }
    // The system does not restart the service after the process dies; capture must be started
    // again through setVoiceCaptureMode.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    scope.cancel()
    super.onDestroy()
  }

  private fun voiceNotification(base: VoiceNotificationBase, capture: VoiceNotificationCapture?): Notification {
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Creating a channel that already exists is allowed, so doing it on every rebuild makes sure
    // the channel is there before the builder uses it.
    manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, nativeString("Voice"), NotificationManager.IMPORTANCE_LOW))
    val title = if (base.mode == VoiceCaptureMode.TalkMode) nativeString("OpenClaw Node · Talk") else nativeString("OpenClaw Node")
    val text =
      buildString {
        append(base.connection.statusText)
        base.server?.let { append(" · ").append(it) }
        when {
          capture == null -> Unit
          capture.talkSpeaking -> append(nativeString(" · Talk: Speaking"))
          capture.talkListening -> append(nativeString(" · Talk: Listening"))
          base.mode == VoiceCaptureMode.TalkMode -> append(nativeString(" · Talk: On"))
          capture.micListening -> append(nativeString(" · Mic: Listening"))
          capture.micEnabled -> append(nativeString(" · Mic: Pending"))
        }
      }
    return Notification.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(text)
      .setOngoing(true)
      .build()
  }

  companion object {
    private const val CHANNEL_ID = "voice"
    /**
     * startForeground and notify use this same id, so each update replaces the foreground
     * notification.
     */
    const val NOTIFICATION_ID = 41

    /** Runs the service while [mode] owns the microphone, and stops it when the mode is Off. */
    fun setVoiceCaptureMode(context: Context, mode: VoiceCaptureMode) {
      val intent = Intent(context, NodeForegroundService::class.java)
      if (mode == VoiceCaptureMode.Off) {
        context.stopService(intent)
      } else {
        // A service started this way must call startForeground soon after it starts, which
        // onStartCommand does first.
        context.startForegroundService(intent)
      }
    }
  }
}
