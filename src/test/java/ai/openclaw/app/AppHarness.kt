package ai.openclaw.app

import ai.openclaw.app.ui.GatewayConnectConfig
import ai.openclaw.app.ui.GatewayConnectPlan
import ai.openclaw.app.ui.GatewaySavedAuthAction
import ai.openclaw.stub.gateway.StandInGateway
import androidx.lifecycle.ViewModelProvider
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Runs the main looper until [condition] holds, or fails after [timeoutMs]. */
fun awaitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + timeoutMs
  while (!condition()) {
    check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
    settleCompose()
    Thread.sleep(10)
  }
}

/**
 * The app as a person starts it: MainActivity and the view model its screens use. As a rule, it
 * closes the activity after the test and runs what it left on the main looper: Compose's main
 * dispatcher outlives the test, and a dispatch that Robolectric's looper reset drops would stall
 * every later test of the JVM.
 */
class LaunchedApp : ExternalResource() {
  private var launched: ActivityController<MainActivity>? = null
  val controller: ActivityController<MainActivity>
    get() = launched ?: Robolectric.buildActivity(MainActivity::class.java).setup().also { launched = it }
  val activity: MainActivity get() = controller.get()
  val viewModel: MainViewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]
  val runtime: NodeRuntime get() = activity.application.let { it as NodeApp }.ensureBackgroundRuntime()

  /** Saves [gateway] as a manually entered gateway and waits until the app is connected to it. */
  fun connectTo(gateway: StandInGateway, token: String = gateway.token.orEmpty()) {
    viewModel.saveGatewayConfigAndConnect(manualPlan(gateway, token))
    awaitUntil { viewModel.gatewayConnection.value.isConnected && runtime.connectedEndpoint?.port == gateway.port }
  }

  override fun after() {
    launched?.pause()?.stop()?.destroy()
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
  }
}

fun manualPlan(gateway: StandInGateway, token: String = gateway.token.orEmpty()) =
  GatewayConnectPlan(
    GatewayConnectConfig(host = gateway.host, port = gateway.port, tls = false, bootstrapToken = "", token = token, password = ""),
    GatewaySavedAuthAction.REPLACE_ENDPOINT,
  )
