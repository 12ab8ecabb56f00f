/*
 * Loads appointments from a JSON file named termine.json in the app's files directory and
 * publishes them to observers through one shared instance. The file's top-level object maps
 * "yyyy-MM-dd" day keys to arrays of event objects; reload turns each key into a DayAppointments
 * list of Appointment entries. The constructor runs reload once, so the first getInstance call
 * already holds data if the file parses. Later reload calls swap in the new list only when it
 * differs from the current one. Readers then page through the days with getDayCount and getDay.
 */
package de.dorsavex.asta_app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Observable;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.io.IOUtils;

public final class AppointmentStore extends Observable {

	private static AppointmentStore instance = null;
	private AppointmentStore(Context context) {
		this.file = new File(context.getFilesDir(), "termine.json");
		reload();
	}
	public static synchronized AppointmentStore getInstance(Context context) {
		if (instance == null) {
			instance = new AppointmentStore(context);
		}
		return instance;
	}

	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
	/**
	 * The same formatter parses every event time, and each Appointment constructor resets its time
	 * zone before parsing.
	 */
	private final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);
	private ArrayList<DayAppointments> appointments = new ArrayList<>();
	private File file;

	public static final class Appointment {
		public String name;
		public URL url;
		public String organizer;
		public boolean isAsta;
		public String source;
		public String description;
		public String location;
		public Date start;
		public Date end;

		/**
		 * Any JSONException from a missing or mistyped required field propagates and aborts the
		 * whole reload; only a bad URL is tolerated here.
		 */
		Appointment(JSONObject originJSON, DateFormat formatter) throws ParseException, JSONException {
			this.name = originJSON.getString("name");
			String urlString = originJSON.getString("url");
			if (urlString.startsWith("/")) {
				urlString = "https://www.asta-bonn.de" + urlString;
			}
			try {
				this.url = new URL(urlString);
			} catch (MalformedURLException ex) {
				this.url = null;
				Log.e("Termine", "Ungültige URL: " + urlString);
			}
			this.organizer = originJSON.isNull("organizer") ? null : originJSON.getString("organizer");
			this.isAsta = originJSON.getBoolean("is_asta");
			this.source = originJSON.getString("source");
			this.description = originJSON.isNull("description") ? null : originJSON.getString("description");
			this.location = originJSON.isNull("location") ? null : originJSON.getString("location");
			{
				JSONObject dtstart = originJSON.getJSONObject("dtstart");
				String dateString = dtstart.getString("date");
				// The time zone must be set before parse, because the date string is read as local
				// time in the zone named next to it.
				formatter.setTimeZone(TimeZone.getTimeZone(dtstart.getString("timezone")));
				this.start = formatter.parse(dateString);
			}
			// An absent or JSON-null dtend leaves end null, so readers must handle open-ended
			// events.
			if (originJSON.has("dtend") && !originJSON.isNull("dtend")) {
				JSONObject dtend = originJSON.getJSONObject("dtend");
				formatter.setTimeZone(TimeZone.getTimeZone(dtend.getString("timezone")));
				this.end = formatter.parse(dtend.getString("date"));
			} else {
				this.end = null;
			}
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof Appointment))
				return false;
			Appointment otherAppointment = (Appointment) other;
			// url is null when the JSON held an invalid URL
			return name.equals(otherAppointment.name) && Objects.equals(url, otherAppointment.url) && start.equals(otherAppointment.start);
		}

		@Override
		public int hashCode() {
			// XOR over the same three fields equals compares keeps equal appointments hashing
			// alike.
			return name.hashCode() ^ start.hashCode() ^ Objects.hashCode(url);
		}
	}

	public static final class DayAppointments extends ArrayList<Appointment> {

		public Date date;

		DayAppointments(Date date, JSONArray originJSON, DateFormat formatter) throws JSONException {
			this.date = date;
			for (int j = 0; j < originJSON.length(); j++) {
				try {
					final JSONObject event = originJSON.getJSONObject(j);
					this.add(new Appointment(event, formatter));
				} catch (ParseException ex) {
					Log.e("Termine", "Ungültiges Datum in Termin am " + date);
				}
			}
		}

	}

	/**
	 * Index follows the order the JSON keys were iterated; out-of-range values throw.
	 */
	public DayAppointments getDay(final int day) {
		return appointments.get(day);
	}

	public int getDayCount() {
		return appointments.size();
	}

	/**
	 * If the file does not exist, lastModified is 0, so the age equals the current epoch
	 * milliseconds.
	 */
	public long getFileAgeMillis() {
		return System.currentTimeMillis() - file.lastModified();
	}

	public boolean isEmpty() {
		return appointments.isEmpty();
	}

	/**
	 * The new list is built aside, so any failure returns early and keeps the old data without
	 * notifying observers.
	 */
	public synchronized void reload() {
		ArrayList<DayAppointments> appointments = new ArrayList<>();
		try {
			final FileInputStream inputStream = new FileInputStream(this.file);
			final String string = IOUtils.readStringByName(inputStream, "UTF-8");
			final JSONObject originJSON = new JSONObject(string);
			appointments.ensureCapacity(originJSON.length());
			for (Iterator<String> i = originJSON.keys(); i.hasNext();) {
				String key = i.next();
				Date date = this.dateFormat.parse(key);
				appointments.add(new DayAppointments(date, originJSON.getJSONArray(key), this.dateTimeFormat));
			}
		} catch (JSONException ex) {
			Log.e("Termine", "Fehlerhaftes JSON: " + ex.toString());
			return;
		} catch (ParseException ex) {
			Log.e("Termine", "Fehlerhaftes Datum in JSON: " + ex.toString());
			return;
		} catch (IOException ex) {
			Log.w("Termine", "Datei nicht gefunden: " + ex.toString());
			return;
		}
		// Lists compare element by element through Appointment.equals, and a day's date is not
		// compared.
		if (!this.appointments.equals(appointments)) {
			this.appointments = appointments;
			setChanged();
			Log.d("Termine", "Termine haben sich geändert.");
		}
		// Observers are only called after setChanged, so an unchanged reload notifies no one.
		notifyObservers();
	}
	
}
