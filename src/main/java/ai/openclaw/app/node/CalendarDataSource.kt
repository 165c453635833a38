/*
 * Calendar access behind an interface: permission checks, event queries and adding events.
 */
package ai.openclaw.app.node

interface CalendarDataSource {
  fun hasReadPermission(): Boolean

  fun hasWritePermission(): Boolean

  fun events(request: CalendarEventsRequest): List<CalendarEventRecord>

  fun add(request: CalendarAddRequest): CalendarEventRecord
}
