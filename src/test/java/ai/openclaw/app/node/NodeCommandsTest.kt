package ai.openclaw.app.node

import ai.openclaw.app.GatewayNodeCapabilityApproval
import ai.openclaw.app.LaunchedApp
import ai.openclaw.app.approveNodeCapabilities
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.refreshNodesDevices
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.requestExecApproval
import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.CalendarContract
import android.provider.MediaStore
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NodeCommandsTest {
  /**
   * JUnit builds a new instance for each test, so each test gets its own started gateway, and
   * tearDown closes it.
   */
  private val gateway = StandInGateway(token = "secret").start()

  @get:Rule val app = LaunchedApp()

  @After
  fun tearDown() = gateway.close()

  /** Sends a node invoke request and returns the node's result params, once it answered. */
  private fun invoke(command: String, paramsJson: String? = null): JsonObject {
    // The future completes when the app answers. Polling isDone first means get() below returns at
    // once instead of blocking the test thread.
    val result: CompletableFuture<JsonObject> = gateway.invokeNode(command, paramsJson)
    awaitUntil { result.isDone }
    return result.get()
  }

  /**
   * The payload arrives as a JSON string nested in the result, so it is parsed a second time. A
   * missing or non-string payloadJSON throws a cast exception.
   */
  private fun JsonObject.payload(): JsonObject = Json.parseToJsonElement((get("payloadJSON") as JsonPrimitive).content) as JsonObject

  /**
   * Yields null when the field is absent, is not a primitive, or is JSON null.
   */
  private fun JsonObject.text(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull

  private fun grant(vararg permissions: String) = shadowOf(app.activity.application).grantPermissions(*permissions)

  @Test
  fun addsACalendarEventAndReadsItBack() {
    // Robolectric serves no calendar provider, so the fake one is installed under
    // CalendarContract.AUTHORITY before the app queries it.
    Robolectric.setupContentProvider(DeviceCalendarProvider::class.java, CalendarContract.AUTHORITY)
    grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    app.connectTo(gateway)
    // The event lasts one hour: 1700003600000 − 1700000000000 = 3,600,000 ms. Its only calendar is
    // "Home", so the add falls back to that one.
    val added = invoke("calendar.add", """{"title":"Dentist","startMs":1700000000000,"endMs":1700003600000,"location":"Main St"}""")
    assertEquals(true, (added["ok"] as JsonPrimitive).content.toBoolean())
    assertEquals("Home", ((added.payload()["event"]) as JsonObject).text("calendarTitle"))
    // The read window starts 10,000,000 ms before the event and ends 6,400,000 ms after it, so the
    // event lies wholly inside.
    val read = invoke("calendar.events", """{"startMs":1699990000000,"endMs":1700010000000}""")
    val events = read.payload()["events"] as JsonArray
    assertEquals(listOf("Dentist"), events.map { (it as JsonObject).text("title") })
    assertEquals("Main St", (events.single() as JsonObject).text("location"))
  }

  @Test
  fun listsInstalledAppsOnlyWhenSharingIsAllowed() {
    val packageManager = shadowOf(app.activity.packageManager)
    packageManager.installPackage(PackageInfo().apply {
      packageName = "com.example.notes"
      applicationInfo = ApplicationInfo().apply { packageName = "com.example.notes"; nonLocalizedLabel = "Notes" }
    })
    app.connectTo(gateway)
    // Apps can only be listed after the sharing preference is switched on. Until then the command
    // fails with PERMISSION_REQUIRED.
    val refused = invoke("apps.list", """{"includeNonLaunchable":true}""")
    assertEquals("PERMISSION_REQUIRED", (refused["error"] as JsonObject).text("code"))
    app.viewModel.prefs.setInstalledAppsSharingEnabled(true)
    val listed = invoke("apps.list", """{"includeNonLaunchable":true}""")
    val apps = (listed.payload()["apps"] as JsonArray).map { it as JsonObject }
    val notes = apps.single { it.text("packageName") == "com.example.notes" }
    assertEquals("Notes", notes.text("label"))
    // The installed package has no launcher activity, so it is listed only because
    // includeNonLaunchable is true, and it is reported as not launchable. The app's own package is
    // launchable.
    assertEquals("false", notes.text("launchable"))
    assertEquals("true", apps.single { it.text("packageName") == "ai.openclaw.app" }.text("launchable"))
  }

  @Test
  fun returnsTheNewestPhoto() {
    // The fake media provider answers every query with photo id 7. Its bytes come from the stream
    // registered for that id's content URI.
    Robolectric.setupContentProvider(DeviceMediaProvider::class.java, MediaStore.AUTHORITY)
    val png = ByteArrayOutputStream().also { Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    shadowOf(app.activity.contentResolver)
      .registerInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7), ByteArrayInputStream(png.toByteArray()))
    grant(Manifest.permission.READ_MEDIA_IMAGES)
    app.connectTo(gateway)
    // The source is an 80×40 PNG. With maxWidth 40 it is scaled by 40/80 = 0.5 to 40×20, keeping
    // its aspect ratio, and returned as JPEG.
    val photo = ((invoke("photos.latest", """{"maxWidth":40}""").payload()["photos"] as JsonArray).single() as JsonObject)
    assertEquals("jpeg", photo.text("format"))
    // createdAt is DATE_TAKEN (1700000000000 ms) written as a UTC ISO instant.
    assertEquals("2023-11-14T22:13:20Z", photo.text("createdAt"))
    val bytes = Base64.decode(photo.text("base64"), Base64.DEFAULT)
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    assertEquals(40 to 20, bitmap.width to bitmap.height)
  }

  @Test
  fun answersAScreenshotRequest() {
    app.connectTo(gateway)
    // The screenshot is scaled to the requested maxWidth of 120 and returned as PNG.
    val shot = invoke("screen.snapshot", """{"maxWidth":120}""").payload()
    assertEquals("png", shot.text("format"))
    val bytes = Base64.decode(shot.text("base64"), Base64.DEFAULT)
    assertEquals(120, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
  }

  @Test
  fun aCommandThePhoneDoesNotOfferIsAnErrorResult() {
    app.connectTo(gateway)
    // A command the node does not offer produces an error result with ok false and
    // INVALID_REQUEST. It does not produce a transport failure.
    val result = invoke("sms.send", """{"to":"+100"}""")
    assertEquals("false", result.text("ok"))
    assertEquals("INVALID_REQUEST", (result["error"] as JsonObject).text("code"))
  }

  @Test
  fun approvesTheNodesCapabilitiesAndPrunesExpiredExecApprovals() {
    app.connectTo(gateway)
    val runtime = app.runtime
    // After the refresh, the node's capabilities show as Pending. Approving them marks the action
    // verified and the status Approved, and clears the node's pending requestId.
    runBlocking { runtime.refreshNodesDevices() }
    assertEquals(GatewayNodeCapabilityApproval.Status.Pending, runtime.nodeCapabilityApproval.value.status)
    runBlocking { runtime.approveNodeCapabilities() }
    assertTrue(runtime.nodeApprovalAction.value.verified)
    assertEquals(GatewayNodeCapabilityApproval.Status.Approved, runtime.nodeCapabilityApproval.value.status)
    assertNull(runtime.nodesDevicesSummary.value.nodes.single().approval.requestId)

    val now = System.currentTimeMillis()
    // One approval expires in 60 s and the other in 300 ms. The test first waits until both are
    // listed, then until only the long-lived one remains, which shows the runtime drops approvals
    // once they expire.
    gateway.requestExecApproval("make deploy", expiresAtMs = now + 60_000)
    gateway.requestExecApproval("rm -rf build", expiresAtMs = now + 300)
    awaitUntil { runtime.execApprovals.value.size == 2 }
    awaitUntil { runtime.execApprovals.value.map { it.command } == listOf("make deploy") }
    assertFalse(runtime.execApprovals.value.any { it.command == "rm -rf build" })
  }
}

/** The phone's calendar provider (Robolectric serves none): one calendar "Home" and its events, in SQLite. */
class DeviceCalendarProvider : ContentProvider() {
  /**
   * An in-memory database that exists only while this provider instance lives.
   */
  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, calendar_access_level INTEGER, isPrimary INTEGER)")
    // CAL_ACCESS_OWNER makes "Home" a calendar the app may write to, and isPrimary 1 marks it
    // primary.
    db.execSQL("INSERT INTO calendars VALUES (1, 'Home', ${CalendarContract.Calendars.CAL_ACCESS_OWNER}, 1)")
    // Column names match the CalendarContract names, because query and insert pass projections,
    // selections and values through unchanged.
    db.execSQL(
      "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER, " +
        "allDay INTEGER, eventTimezone TEXT, eventLocation TEXT, description TEXT)",
    )
    return true
  }

  private fun table(uri: Uri) = uri.pathSegments.first()

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
    db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

  /**
   * Returns the inserted row's URI, for example …/events/1 for the first event, so the caller can
   * read the new id.
   */
  override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

  override fun getType(uri: Uri): String? = null

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}

/** The phone's photo library (MediaStore): one photo, id 7, taken at 1700000000000 ms (its bytes are registered by the test). */
class DeviceMediaProvider : ContentProvider() {
  override fun onCreate(): Boolean = true

  /**
   * Ignores the URI, projection, selection and order, and always returns the same single row.
   * DATE_TAKEN is in milliseconds, while DATE_ADDED (1_700_000_000) is in seconds.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
    MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED))
      .apply { addRow(arrayOf<Any>(7L, 1_700_000_000_000L, 1_700_000_000L)) }

  override fun getType(uri: Uri): String = "image/png"

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
