/*
 * Callback contract for fetching a calendar item by descriptor and hearing about added or removed
 * appointments.
 */
package app.calendar.listeners;

import calendar.CalendarItem;

public interface AppointmentListener {
    CalendarItem getAppointment(CalendarItem.Descriptor date);
    void onAppointmentAdded(CalendarItem appointment);
    void onAppointmentRemoved(CalendarItem appointment);
}
