/*
 * Reads and writes events through Android's calendar content provider. Both events and add go
 * through queryEvents, which uses calendars to attach each event's calendar title. When add is
 * given no calendar, it picks a writable one, inserts the event, then reads the stored row back.
 */
package ai.openclaw.app.node

import ai.openclaw.app.hasPermission
import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events

/** The phone's calendars through Android's calendar provider. */
internal class AndroidCalendarDataSource(private val context: Context) : CalendarDataSource {
  override fun hasReadPermission(): Boolean = hasPermission(context, Manifest.permission.READ_CALENDAR)

  override fun hasWritePermission(): Boolean = hasPermission(context, Manifest.permission.WRITE_CALENDAR)

  override fun events(request: CalendarEventsRequest): List<CalendarEventRecord> {
    // Overlap test: a 10:00–11:00 event matches a window starting 10:30 but not one starting
    // 11:00, because DTEND must exceed the start. The arguments follow placeholder order, so the
    // end comes first.
    val selection = StringBuilder("${Events.DTSTART} < ? AND ${Events.DTEND} > ?")
    val args = mutableListOf(request.endMs.toString(), request.startMs.toString())
    request.calendarId?.let {
      selection.append(" AND ${Events.CALENDAR_ID} = ?")
      args += it.toString()
    }
    // The limit is applied in memory after the provider returns rows sorted by start; a negative
    // limit yields an empty list.
    return queryEvents(selection.toString(), args.toTypedArray()).take(request.limit.coerceAtLeast(0))
  }

  override fun add(request: CalendarAddRequest): CalendarEventRecord {
    // An explicit calendarId is used as given; otherwise a writable calendar is looked up, and
    // finding none throws.
    val calendarId = request.calendarId ?: calendarIdFor(request.calendarTitle)
      ?: throw IllegalStateException("no writable calendar")
    val values =
      ContentValues().apply {
        put(Events.CALENDAR_ID, calendarId)
        put(Events.TITLE, request.title)
        put(Events.DTSTART, request.startMs)
        put(Events.DTEND, request.endMs)
        put(Events.ALL_DAY, if (request.isAllDay) 1 else 0)
        put(Events.EVENT_TIMEZONE, request.timeZoneId)
        put(Events.EVENT_LOCATION, request.location)
        put(Events.DESCRIPTION, request.notes)
      }
    val uri = context.contentResolver.insert(Events.CONTENT_URI, values)
      ?: throw IllegalStateException("calendar provider refused the event")
    // Reading back by the new row id returns what the provider stored, with the calendar title
    // filled in.
    return queryEvents("${Events._ID} = ?", arrayOf(ContentUris.parseId(uri).toString())).firstOrNull()
      ?: throw IllegalStateException("added event not found")
  }

  /** The calendar titled [title], else the primary (then first) calendar this app may write to. */
  private fun calendarIdFor(title: String?): Long? =
    calendars(writableOnly = true).let { writable ->
      (if (title != null) writable.filter { it.title == title } else writable.sortedByDescending { it.primary })
        .firstOrNull()?.id
    }

  private class CalendarRow(val id: Long, val title: String?, val primary: Boolean)

  private fun calendars(writableOnly: Boolean): List<CalendarRow> {
    val projection = arrayOf(Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.IS_PRIMARY)
    /**
     * Writable means an access level of at least CAL_ACCESS_CONTRIBUTOR; a null cursor gives an
     * empty list.
     */
    val selection = if (writableOnly) "${Calendars.CALENDAR_ACCESS_LEVEL} >= ?" else null
    val args = if (writableOnly) arrayOf(Calendars.CAL_ACCESS_CONTRIBUTOR.toString()) else null
    return context.contentResolver.query(Calendars.CONTENT_URI, projection, selection, args, null)?.use { cursor ->
      cursor.rows { CalendarRow(getLong(0), getString(1), !isNull(2) && getInt(2) != 0) }
    }.orEmpty()
  }

  private fun queryEvents(selection: String, args: Array<String>): List<CalendarEventRecord> {
    // Titles are reloaded on every query; an event whose calendar is not listed gets a null title.
    val titles = calendars(writableOnly = false).associate { it.id to it.title }
    val projection =
      arrayOf(
        Events._ID, Events.CALENDAR_ID, Events.TITLE, Events.DTSTART, Events.DTEND, Events.ALL_DAY,
        Events.EVENT_TIMEZONE, Events.EVENT_LOCATION, Events.DESCRIPTION,
      )
    return context.contentResolver.query(Events.CONTENT_URI, projection, selection, args, "${Events.DTSTART} ASC")?.use { cursor ->
      cursor.rows {
        // A null DTEND falls back to the start time, and a null ALL_DAY reads as false.
        CalendarEventRecord(
          id = getLong(0),
          calendarId = getLong(1),
          calendarTitle = titles[getLong(1)],
          title = getString(2).orEmpty(),
          startMs = getLong(3),
          endMs = if (isNull(4)) getLong(3) else getLong(4),
          isAllDay = !isNull(5) && getInt(5) != 0,
          timeZoneId = getString(6),
          location = getString(7),
          notes = getString(8),
        )
      }
    }.orEmpty()
  }

  /**
   * Reads from the cursor's current position to the end, so it expects a cursor that has not been
   * moved yet.
   */
  private fun <T> Cursor.rows(read: Cursor.() -> T): List<T> = buildList { while (moveToNext()) add(read()) }
}
