/*
 * Exercises the Room-backed chat command outbox against a real ClientStateDatabase. It covers
 * enqueueing under size and count caps, ordered loading, claims, status updates and retries,
 * restart recovery, expiry, deletion, branch-change leases and reconciliation, gateway-removal
 * rows, and persistence across a reopen. Status changes are guarded by an attempt version: a call
 * with a stale version returns 0 rows and changes nothing, and a requeue bumps the version. Each
 * test instance opens the database and closes it in close().
 */
package ai.openclaw.app.chat

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoomChatCommandOutboxTest {
  private val context = RuntimeEnvironment.getApplication()
  private val database = runBlocking { ClientStateDatabase.open(context) }
  /**
   * Built from a lambda returning the database; the reopen test passes a database directly
   * instead.
   */
  private val outbox = RoomChatCommandOutbox { database }

  @After
  fun close() = database.close()

  /**
   * Enqueues with defaults of gateway gw, session main, 1,000 ms and owner agent, so tests name
   * only what they vary.
   */
  private suspend fun queue(
    text: String,
    sessionKey: String = "main",
    nowMs: Long = 1_000L,
    attachments: List<OutboxAttachmentPayload> = emptyList(),
    idempotencyKey: String? = null,
    gatewayId: String = "gw",
  ): ChatOutboxEnqueueResult =
    outbox.enqueue(gatewayId, sessionKey, text, "low", nowMs, attachments, ownerAgentId = "agent", idempotencyKey = idempotencyKey)

  private suspend fun queuedItem(text: String, sessionKey: String = "main", gatewayId: String = "gw"): ChatOutboxItem =
    (queue(text, sessionKey, gatewayId = gatewayId) as ChatOutboxEnqueueResult.Queued).item

  /**
   * Fills the bytes with their index, so a round trip can be compared byte for byte.
   */
  private fun payload(size: Int) = OutboxAttachmentPayload("image", "image/png", "a.png", null, ByteArray(size) { it.toByte() })

  @Test
  fun queuesWithAttachmentsUnderTheCapsAndKeepsAnAdmissionReceipt() = runBlocking {
    val queued = queue("hello", attachments = listOf(payload(600_000)), idempotencyKey = "send-1")
    val item = (queued as ChatOutboxEnqueueResult.Queued).item
    // The idempotency key becomes the item id.
    assertEquals("send-1", item.id)
    assertEquals(listOf(600_000L), item.attachments.map { it.byteLength })
    assertTrue(outbox.wasAdmitted("send-1"))
    outbox.delete("send-1")
    // The admission receipt outlives deletion of the item, and an id never sent is not admitted.
    assertTrue(outbox.wasAdmitted("send-1"))
    assertFalse(outbox.wasAdmitted("never-sent"))

    // A single attachment one byte over 16 MiB is refused.
    assertEquals(ChatOutboxEnqueueResult.AttachmentsTooLarge, queue("big", attachments = listOf(payload(16 * 1024 * 1024 + 1))))
    // A blank gateway id gives Unavailable instead of a queued item.
    assertEquals(ChatOutboxEnqueueResult.Unavailable, queue("no gateway", gatewayId = " "))
    // After three attachments at the 16 MiB limit, even one more byte is refused as StorageFull.
    repeat(3) { queue("full $it", attachments = listOf(payload(16 * 1024 * 1024))) }
    assertEquals(ChatOutboxEnqueueResult.StorageFull, queue("one byte more", attachments = listOf(payload(1))))
    // Hello was deleted and the rejected sends were not stored, so the three large items plus
    // these 47 make 50 queued commands, and the next is QueueFull.
    repeat(47) { queue("message $it") }
    assertEquals(ChatOutboxEnqueueResult.QueueFull, queue("one too many"))
  }

  @Test
  fun loadsTheOutboxInOrderAndAnItemsAttachmentBytes() = runBlocking {
    val bytes = payload(1_200_000)
    val first = (queue("first", nowMs = 5_000L, attachments = listOf(bytes)) as ChatOutboxEnqueueResult.Queued).item
    val second = (queue("second", nowMs = 5_000L) as ChatOutboxEnqueueResult.Queued).item
    // Two items at the same nowMs get increasing times, 5,000 then 5,001, which keeps load order
    // stable.
    assertEquals(5_001L, second.createdAtMs)

    val loaded = outbox.load("gw")
    assertEquals(listOf("first", "second"), loaded.map { it.text })
    assertEquals(ChatOutboxStatus.Queued, loaded[0].status)
    assertEquals(listOf("a.png"), loaded[0].attachments.map { it.fileName })
    // load returns attachment metadata only; the bytes come from loadAttachments.
    val attachment = outbox.loadAttachments(first.id).single()
    assertArrayEquals(bytes.bytes, attachment.bytes)
    assertTrue(outbox.load("other").isEmpty())
  }

  @Test
  fun claimsMarksAndConfirmsAnAttemptAndRefusesAStaleOne() = runBlocking {
    val item = queuedItem("hi")
    // The claim succeeds once for the current attempt; a second claim returns 0, so two senders
    // cannot both take the item.
    assertEquals(1, outbox.claimForSendingIfAttempt(item.id, item.attemptVersion, 0, null))
    assertEquals(0, outbox.claimForSendingIfAttempt(item.id, item.attemptVersion, 0, null))
    assertEquals(ChatOutboxStatus.Sending, outbox.load("gw").single().status)
    // Pinning replaces the session key stored for the item.
    outbox.pinSessionKey(item.id, "pinned")
    assertEquals("pinned", outbox.load("gw").single().sessionKey)

    // Moves the item from Sending back to Queued only because Sending is the expected current
    // status, and bumps attemptVersion from 1 to 2.
    assertEquals(1, outbox.updateStatusIfAttempt(item.id, 1, ChatOutboxStatus.Queued, 1, "retry", ChatOutboxStatus.Sending))
    // Attempt 1 is now stale, so nothing changes.
    assertEquals(0, outbox.updateStatusIfAttempt(item.id, 1, ChatOutboxStatus.Accepted, 1, null))
    val requeued = outbox.load("gw").single()
    assertEquals(2, requeued.attemptVersion)
    assertEquals(1, outbox.updateStatusIfAttempt(item.id, 2, ChatOutboxStatus.Accepted, 1, null))

    // Confirming delivery for stale attempt 1 removes nothing; attempt 2 removes the item.
    assertEquals(0, outbox.confirmDeliveredAttempts(mapOf(item.id to 1)))
    assertEquals(1, outbox.confirmDeliveredAttempts(mapOf(item.id to 2)))
    assertTrue(outbox.load("gw").isEmpty())
  }

  @Test
  fun retriesAFailedCommandUnderItsIdOrANewOne() = runBlocking {
    val item = queuedItem("retry me")
    val follower = queuedItem("after it")
    outbox.updateStatusIfAttempt(item.id, 1, ChatOutboxStatus.Failed, 1, "boom")
    // The requeue also requires the last error to match, so stale error against boom changes
    // nothing.
    assertEquals(0, outbox.requeueForRetryIfCurrent("gw", item.id, 1, 1, "stale error", 9_000L, null))
    assertEquals(1, outbox.requeueForRetryIfCurrent("gw", item.id, 1, 1, "boom", 9_000L, null))
    val retried = outbox.load("gw").associateBy { it.id }
    assertEquals(ChatOutboxStatus.Queued, retried.getValue(item.id).status)
    assertEquals(2, retried.getValue(item.id).attemptVersion)
    // The retry at 9,000 ms keeps the item ahead of the command queued after it.
    assertTrue(retried.getValue(follower.id).createdAtMs > retried.getValue(item.id).createdAtMs)

    // A command parked by a branch change after it may have reached the gateway retries under a new id.
    val scope = ChatOutboxScope("main", "agent")
    // The scope has a branch state before any change, giving the epoch to compare against.
    val state = checkNotNull(outbox.branchState("gw", scope))
    outbox.claimForSendingIfAttempt(item.id, 2, 0, null)
    // Confirming a branch change fails the in-flight item, marks it as possibly accepted, and
    // bumps the epoch by one.
    assertTrue(outbox.confirmBranchChange("gw", scope, "leaf-2", "branch changed"))
    val parked = outbox.load("gw").single { it.id == item.id }
    assertEquals(ChatOutboxStatus.Failed, parked.status)
    assertTrue(parked.parkedWasAccepted)
    assertEquals(state.epoch + 1, outbox.branchState("gw", scope)?.epoch)
    // Attempt 2 with the parked error matches the current state, so the item requeues under
    // new-id.
    assertEquals(1, outbox.requeueForRetryIfCurrent("gw", item.id, 2, 0, parked.lastError, 9_500L, null, replacementId = "new-id"))
    val renamed = outbox.load("gw").single { it.text == "retry me" }
    assertEquals("new-id", renamed.id)
    assertEquals(ChatOutboxStatus.Queued, renamed.status)
  }

  @Test
  fun failsCommandsLeftSendingAfterARestartAndExpiresStaleOnes() = runBlocking {
    val sending = queuedItem("in flight")
    val waiting = queuedItem("waiting")
    outbox.claimForSendingIfAttempt(sending.id, 1, 0, null)
    // Items still Sending fail and are flagged as an unacknowledged send; Queued items are
    // untouched.
    outbox.failSendingAfterRestart()
    val afterRestart = outbox.load("gw").associateBy { it.id }
    assertEquals(ChatOutboxStatus.Failed, afterRestart.getValue(sending.id).status)
    assertTrue(afterRestart.getValue(sending.id).hadUnacknowledgedSend)
    assertEquals(ChatOutboxStatus.Queued, afterRestart.getValue(waiting.id).status)

    // Expiry is 48 hours (172,800,000 ms) after creation: 1 ms earlier the item stays Queued, and
    // at exactly 48 hours it fails with expired.
    outbox.expireStale("gw", waiting.createdAtMs + 48 * 60 * 60 * 1_000L - 1)
    assertEquals(ChatOutboxStatus.Queued, outbox.load("gw").single { it.id == waiting.id }.status)
    outbox.expireStale("gw", waiting.createdAtMs + 48 * 60 * 60 * 1_000L)
    val expired = outbox.load("gw").single { it.id == waiting.id }
    assertEquals(ChatOutboxStatus.Failed, expired.status)
    assertEquals("expired", expired.lastError)
  }

  @Test
  fun deletesOneCommandASessionsAndAGatewaysCommands() = runBlocking {
    val one = (queue("one", attachments = listOf(payload(10))) as ChatOutboxEnqueueResult.Queued).item
    queuedItem("two")
    queuedItem("side", sessionKey = "side")
    queuedItem("elsewhere", gatewayId = "gw2")
    // deleteIfQueued removes the item and its attachment bytes once; a second call returns false.
    assertTrue(outbox.deleteIfQueued(one.id))
    assertFalse(outbox.deleteIfQueued(one.id))
    assertTrue(outbox.loadAttachments(one.id).isEmpty())
    // Deletes only agent's main session on gw, so side and gw2 remain.
    outbox.deleteForSession("gw", "main", "agent")
    assertEquals(listOf("side"), outbox.load("gw").map { it.text })
    outbox.clearGateway("gw")
    assertTrue(outbox.load("gw").isEmpty())
    assertEquals(listOf("elsewhere"), outbox.load("gw2").map { it.text })
  }

  @Test
  fun begunBranchChangesConfirmCancelAndReconcile() = runBlocking {
    val scope = ChatOutboxScope("main", "agent")
    val initial = checkNotNull(outbox.branchState("gw", scope))
    assertNull(initial.lastActiveLeafEntryId)

    // Only one mutation lease at a time per scope: a second begin returns null, and cancelling the
    // same lease twice fails.
    val lease = checkNotNull(outbox.beginSessionMutation("gw", scope, 1_000L))
    assertNull(outbox.beginSessionMutation("gw", scope, 1_000L))
    assertTrue(outbox.cancelSessionMutation("gw", scope, lease))
    assertFalse(outbox.cancelSessionMutation("gw", scope, lease))

    val confirmLease = checkNotNull(outbox.beginSessionMutation("gw", scope, 2_000L))
    // Confirming with the lease records the new active leaf and bumps the epoch by one.
    assertTrue(outbox.confirmBranchChange("gw", scope, "leaf-1", null, confirmLease))
    val confirmed = checkNotNull(outbox.branchState("gw", scope))
    assertEquals("leaf-1", confirmed.lastActiveLeafEntryId)
    assertEquals(initial.epoch + 1, confirmed.epoch)

    val demoteLease = checkNotNull(outbox.beginSessionMutation("gw", scope, 3_000L))
    // Demoting the lease leaves the scope needing reconciliation instead of committing a change.
    val demoted = checkNotNull(outbox.demoteSessionMutationToReconciliationState("gw", scope, demoteLease))
    assertTrue(demoted.needsReconciliation)

    val queued = queuedItem("while unreconciled")
    // History evidence whose active leaf is leaf-1 clears the flag, and the command queued
    // meanwhile stays Queued.
    val reconciled = outbox.reconcileBranchScope(
      "gw",
      scope,
      ChatOutboxBranchEvidence.History(demoted),
      activeLeafEntryId = "leaf-1",
      activeTranscriptEntryIds = setOf("leaf-1"),
      lastError = null,
    )
    assertNotNull(reconciled)
    assertFalse(reconciled!!.needsReconciliation)
    assertEquals(ChatOutboxStatus.Queued, outbox.load("gw").single { it.id == queued.id }.status)
  }

  @Test
  fun stagesAndCommitsAGatewayRemovalThroughTheControlDao() = runBlocking {
    val control = database.controlDao()
    control.insertGatewayRemovalIfAbsent(GatewayRemovalEntity("gw", "staged"))
    // Insert-if-absent keeps the first row, so the second phase is ignored.
    control.insertGatewayRemovalIfAbsent(GatewayRemovalEntity("gw", "ignored"))
    assertEquals(listOf(GatewayRemovalEntity("gw", "staged")), control.gatewayRemovals())
    control.upsertGatewayRemoval(GatewayRemovalEntity("gw", "committing"))
    // Deleting by phase removes only a row in that phase, and the row is now committing, so it
    // stays.
    control.deleteGatewayRemovalInPhase("gw", "staged")
    assertEquals(listOf("committing"), control.gatewayRemovals().map { it.phase })
    control.deleteGatewayRemovalInPhase("gw", "committing")
    assertTrue(control.gatewayRemovals().isEmpty())
  }

  @Test
  fun theOutboxPersistsWhenTheFileIsReopened() = runBlocking {
    val item = queuedItem("kept")
    // Closes the file and reopens it, showing that the item was written to storage.
    database.close()
    val reopened = ClientStateDatabase.open(context)
    try {
      assertEquals(listOf(item.id), RoomChatCommandOutbox(reopened).load("gw").map { it.id })
    } finally {
      reopened.close()
    }
  }
}
