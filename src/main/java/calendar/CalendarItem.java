package calendar;

/**
 * An appointment in a calendar, as passed to AppointmentListener.
 */
public class CalendarItem {

    /**
     * Identifies an appointment for AppointmentListener.getAppointment.
     */
    public static class Descriptor {
    }
}
