/*
 * Holds the values for one new calendar event, passed to CalendarDataSource.add.
 */
package ai.openclaw.app.node

data class CalendarAddRequest(
  val title: String,
  val startMs: Long,
  val endMs: Long,
  val isAllDay: Boolean,
  val timeZoneId: String,
  val location: String?,
  val notes: String?,
  val calendarId: Long?,
  val calendarTitle: String?,
)
