package ai.openclaw.app.node

import kotlinx.serialization.Serializable

/** The events that overlap [startMs, endMs), at most [limit], from one calendar or all. */
@Serializable
data class CalendarEventsRequest(
  val startMs: Long,
  val endMs: Long,
  val limit: Int = 50,
  val calendarId: Long? = null,
)

@Serializable
data class CalendarEventRecord(
  val id: Long,
  val calendarId: Long,
  val calendarTitle: String?,
  val title: String,
  val startMs: Long,
  val endMs: Long,
  val isAllDay: Boolean,
  val timeZoneId: String?,
  val location: String?,
  val notes: String?,
)
