/*
 * Suspending contract yielding the watch node ids currently reachable; the bridge answers only
 * these.
 */
package ai.openclaw.app.wear

interface WearPeerResolver {
  suspend fun reachableWatchNodeIds(): Set<String>
}
