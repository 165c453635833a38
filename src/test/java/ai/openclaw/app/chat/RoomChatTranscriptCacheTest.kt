/*
 * Exercises the Room transcript cache in GatewayCacheDatabase. Session lists and transcripts are
 * capped on save and keyed by gateway, agent and session; they can be deleted per session or per
 * gateway. A legacy chat database is imported once into both this cache and the client-state
 * outbox. The legacy test writes rows straight into the old tables, closes that database, runs the
 * import, then checks every imported piece through the current APIs, including that a second
 * import does nothing.
 */
package ai.openclaw.app.chat

import androidx.room3.Room
import androidx.room3.withWriteTransaction
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoomChatTranscriptCacheTest {
  private val context = RuntimeEnvironment.getApplication()
  private val gatewayCache = runBlocking { GatewayCacheDatabase.open(context) }
  private val cache = RoomChatTranscriptCache(gatewayCache)

  @After
  fun close() = gatewayCache.close()

  /**
   * Each message gets the key k-<text>, so the round trip shows that idempotency keys are kept.
   */
  private fun message(text: String) = ChatMessage("user", listOf(ChatMessageContent(text)), 1_000L, idempotencyKey = "k-$text")

  @Test
  fun savesAndReadsBackSessionListsAndTranscriptsWithinTheCaps() = runBlocking {
    val sessions = (1..60).map { ChatSessionEntry("s$it", "Session $it", updatedAtMs = it.toLong()) }
    // retainedSessionKey keeps s60 even though it falls past the cap.
    cache.saveSessions("gw", "agent", sessions, retainedSessionKey = "s60")
    val loaded = cache.loadSessions("gw", "agent")
    assertEquals(MAX_CACHED_SESSIONS, loaded.size)
    // The list keeps the first 49 sessions in the given order, then the retained s60, for 50 in
    // all.
    assertEquals(sessions.take(49) + sessions.last(), loaded)

    assertNull(cache.loadTranscript("gw", "agent", "s1"))
    // Of 210 messages, the cache keeps the newest, so the transcript starts at m11 and ends at
    // m210.
    cache.saveTranscript("gw", "agent", "s1", (1..210).map { message("m$it") })
    val transcript = checkNotNull(cache.loadTranscript("gw", "agent", "s1"))
    assertEquals(MAX_CACHED_MESSAGES_PER_SESSION, transcript.size)
    assertEquals(listOf("m11", "k-m11"), listOf(transcript.first().content.single().text, transcript.first().idempotencyKey))
    assertEquals("m210", transcript.last().content.single().text)

    cache.saveLastDefaultAgentId("gw", "agent")
    assertEquals("agent", cache.loadLastDefaultAgentId("gw"))
  }

  @Test
  fun deletesASessionAndClearsAGateway() = runBlocking {
    cache.saveSessions("gw", "agent", listOf(ChatSessionEntry("a", null), ChatSessionEntry("b", null)))
    cache.saveTranscript("gw", "agent", "a", listOf(message("hi")))
    cache.saveTranscript("gw2", "agent", "a", listOf(message("other")))
    // Deleting a session removes it from the list and drops its transcript.
    cache.deleteSession("gw", "agent", "a")
    assertEquals(listOf("b"), cache.loadSessions("gw", "agent").map { it.key })
    assertNull(cache.loadTranscript("gw", "agent", "a"))

    cache.saveLastDefaultAgentId("gw", "agent")
    // Clearing gw leaves gw2's transcript in place.
    cache.clearGateway("gw")
    assertTrue(cache.loadSessions("gw", "agent").isEmpty())
    assertNull(cache.loadLastDefaultAgentId("gw"))
    assertEquals(1, cache.loadTranscript("gw2", "agent", "a")?.size)
  }

  @Test
  fun importsALegacyDatabaseOnce() = runBlocking {
    // Built under the legacy file name, which the importer reads from.
    val legacy = Room.databaseBuilder(context, LegacyChatDatabase::class.java, LEGACY_CHAT_DATABASE_NAME).build().openValidated()
    val bytes = ByteArray(20) { it.toByte() }
    legacy.outboxDao().insert(OutboxCommandEntity("c1", "gw", "main", "queued text", "low", 5L, "queued", 0, null, null, "agent"))
    legacy.outboxDao().insertAttachment(OutboxAttachmentEntity("a1", "c1", 0, "image", "image/png", "a.png", null, 20L))
    // Ten one-byte-pair chunks span two import pages.
    bytes.toList().chunked(2).forEachIndexed { index, part ->
      legacy.outboxDao().insertChunk(OutboxAttachmentChunkEntity("a1", index, part.toByteArray()))
    }
    // The admission receipt is imported too, so wasAdmitted still holds afterwards.
    legacy.outboxDao().insertAdmissionReceipt(ComposerSendAdmissionEntity("c1", "gw", "agent", "main"))
    legacy.withWriteTransaction {
      // Positional insert of gateway, agent, key and title; the fifth value reappears as
      // updatedAtMs 7.
      usePrepared("INSERT INTO cached_sessions VALUES (?, ?, ?, ?, ?, ?)") { statement ->
        listOf("gw", "agent", "main", "Main").forEachIndexed { index, value -> statement.bindText(index + 1, value) }
        statement.bindLong(5, 7L)
        statement.bindLong(6, 0L)
        statement.step()
      }
      // Content stored as a JSON array of strings imports as a single text part, hello.
      usePrepared("INSERT INTO cached_messages VALUES (?, ?, ?, ?, ?, ?, ?, ?)") { statement ->
        listOf("gw", "agent", "main").forEachIndexed { index, value -> statement.bindText(index + 1, value) }
        statement.bindLong(4, 0L)
        statement.bindText(5, "assistant")
        statement.bindText(6, "[\"hello\"]")
        statement.bindNull(7)
        statement.bindNull(8)
        statement.step()
      }
      // The owner row imports as gw's last default agent id.
      usePrepared("INSERT INTO cached_gateway_owners VALUES (?, ?)") { statement ->
        statement.bindText(1, "gw")
        statement.bindText(2, "agent")
        statement.step()
      }
    }
    // Closed before the import reads the file.
    legacy.close()

    val clientState = ClientStateDatabase.open(context)
    try {
      // The first import returns true and fills the cache and the outbox.
      assertTrue(importLegacyChatDatabaseOnce(context, clientState, gatewayCache))
      assertEquals(listOf(ChatSessionEntry("main", "Main", updatedAtMs = 7L)), cache.loadSessions("gw", "agent"))
      assertEquals(listOf("hello"), cache.loadTranscript("gw", "agent", "main")?.map { it.content.single().text })
      assertEquals("agent", cache.loadLastDefaultAgentId("gw"))
      val outbox = RoomChatCommandOutbox(clientState)
      assertEquals(listOf("queued text"), outbox.load("gw").map { it.text })
      assertArrayEquals(bytes, outbox.loadAttachments("c1").single().bytes)
      assertTrue(outbox.wasAdmitted("c1"))

      outbox.delete("c1")
      // A second import returns false and does not bring back the deleted command.
      assertFalse(importLegacyChatDatabaseOnce(context, clientState, gatewayCache))
      assertTrue(outbox.load("gw").isEmpty())
    } finally {
      clientState.close()
    }
  }
}
