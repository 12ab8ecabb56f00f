/*
 * Keeps an in-memory list of departments read from a JSON array file in the app's files directory,
 * and tells Observers when a reload yields different data. getInstance creates the single store on
 * its first call, and that immediately runs load. load parses every array element into a
 * Department, keeps the old list if reading or parsing fails, and swaps in the new list only when
 * it differs by equals. Department turns one JSON object into plain fields, fills absent optional
 * keys with defaults, and can be passed through a Parcel; writeToParcel and the Parcel constructor
 * rely on the same field order.
 */
package de.dorsavex.asta_app;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import app.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verwaltet eine Liste mit Referaten und Beratungsstellen.
 * Aktualisiert sich über eine Datei im Datenverzeichnis.
 * 
 */
public final class DepartmentStore extends Observable {
	/**
	 * Entspricht einem Referat bzw. einer Beratung.
	 */
	public static final class Department implements Parcelable {
		
		/**
		 * Filled with getInt when parsed from JSON, so a value from the file fits in an int even
		 * though the field is a long.
		 */
		public long id;
		public String name;
		public String link;
		public String location;
		public String phone;
		public String email;
		public String textBeforeHours;
		public String textAfterHours;
		/**
		 * Five entries after JSON parsing, one per awd key in the order the constructor reads
		 * them; unusable values become empty strings.
		 */
		public String[] hours;
		public String peopleHeading;

		/**
		 * Pairs of staff name and position, in the order of their numbered keys.
		 */
		public List<Pair<String, String>> staff;

		/**
		 * Reads fields in exactly the order writeToParcel writes them; changing one side without
		 * the other shifts every later value.
		 */
		private Department(Parcel source) {
			id = source.readLong();
			name = source.readString();
			link = source.readString();
			location = source.readString();
			phone = source.readString();
			email = source.readString();
			hours = source.createStringArray();
			textBeforeHours = source.readString();
			textAfterHours = source.readString();
			peopleHeading = source.readString();
			
			staff = new ArrayList<Pair<String, String>>();
			// Pair is not Parcelable, so each entry travels as two strings after the count.
			for (int n = source.readInt(); n > 0; --n)
				staff.add(new Pair<String, String>(source.readString(), source.readString()));
		}

		/**
		 * Only id and referat are required; a missing one throws JSONException, which makes load
		 * discard the whole file.
		 */
		Department(JSONObject data) throws JSONException {
			id = data.getInt("id");

			name = data.getString("referat");
			if(data.has("link")){
				link = data.getString("link");
			}else{
				link="";
			}
			if(data.has("ort")){
				location = data.getString("ort");
			}else{
				location="";
			}
			if(data.has("tel")){
				phone = data.getString("tel");
			}else{
				phone="";
			}
			// emailkuerzel takes precedence and gets a fixed domain appended, so it holds only the
			// local part; email2 is used as a complete address.
			if(data.has("emailkuerzel")){
				email = data.getString("emailkuerzel") + "@referate.example";
			}else if(data.has("email2")){
				email = data.getString("email2");
			}else{
				email="";
			}
			
				hours = new String[5];
				for (int i = 0; i < 5; i++) {
					try {
						switch (i) {
							case 0:
								hours[i] = data.getString("awdmo");
								break;
							case 1:
								hours[i] = data.getString("awddi");
								break;
							case 2:
								hours[i] = data.getString("awdmi");
								break;
							case 3:
								hours[i] = data.getString("awddo");
								break;
							case 4:
								hours[i] = data.getString("awdfr");
								break;
						}
	
						// Treats values of fewer than two characters as empty, e.g. a lone dash
						// becomes an empty string; a missing key lands in the catch below with the
						// same result.
						if (hours[i] == null || hours[i].length() < 2)
							hours[i] = "";
					} catch (JSONException e) {
						hours[i] = "";
					}
				}
			
				if(data.has("textvorawd")){
					textBeforeHours = data.getString("textvorawd");
				}else{
					textBeforeHours="";
				}
				if(data.has("textnachawd")){
					textAfterHours = data.getString("textnachawd");
				}else{
					textAfterHours="";
				}
			
			if(data.has("personenueberschrift")){
				peopleHeading = data.getString("personenueberschrift");
			}else{
				peopleHeading = "ReferatsmitarbeiterInnen";
			}

			// Counts consecutive name keys starting at name1, stopping at the first gap or at 16;
			// with name1, name2 and name4 present, maxStaff is 2 and name4 is ignored.
			int maxStaff = 0;
			while (maxStaff < 16) {
				if (data.has("name" + Integer.toString(maxStaff + 1)))
					maxStaff++;
				else
					break;
			}
			
			staff = new ArrayList<Pair<String, String>>(maxStaff);
			
			for (int i = 0; i < maxStaff; i++) {
				final String name = data.getString("name" + Integer.toString(i + 1));
				String position;
				try {
					// A missing position does not drop the person; the position is stored as an
					// empty string.
					position = data.getString("pos" + Integer.toString(i + 1));
				} catch(JSONException e) {
					position = "";
				}
				
				staff.add(new Pair<String, String>(name, position));
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Department))
				return false;
			Department other = (Department) o;
			return id == other.id && name.equals(other.name)
					&& location.equals(other.location)
					&& phone.equals(other.phone) && email.equals(other.email)
					&& textBeforeHours.equals(other.textBeforeHours)
					&& textAfterHours.equals(other.textAfterHours)
					&& Arrays.equals(hours, other.hours)
					&& peopleHeading.equals(other.peopleHeading)
					&& staff.equals(other.staff);
		}

		@Override
		public int hashCode() {
			// Uses only name and id, both of which equals also compares, so equal departments hash
			// alike.
			return name.hashCode() ^ (int) id;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(id);
			dest.writeString(name);
			dest.writeString(link);
			dest.writeString(location);
			dest.writeString(phone);
			dest.writeString(email);
			dest.writeStringArray(hours);
			dest.writeString(textBeforeHours);
			dest.writeString(textAfterHours);
			dest.writeString(peopleHeading);
			// The count comes first so the Parcel constructor knows how many name and position
			// string pairs follow.
			dest.writeInt(staff.size());
			for (Pair<String, String> p : staff) {
				dest.writeString(p.first);
				dest.writeString(p.second);
			}
		}

		public static final Parcelable.Creator<Department> CREATOR = new Parcelable.Creator<Department>() {

			@Override
			public Department createFromParcel(Parcel source) {
				return new Department(source);
			}

			@Override
			public Department[] newArray(int size) {
				return new Department[size];
			}
		};
	}

	/**
	 * load replaces this list as a whole instead of modifying it; it starts empty so size and
	 * isEmpty work before any file has been read.
	 */
	private List<Department> departments = new ArrayList<Department>();

	private static DepartmentStore instance = null;
	private final File file;

	private DepartmentStore(Context context) {
		// The Context is used only to resolve this path and is not stored, so the first caller's
		// files directory fixes the location for the singleton.
		file = new File(context.getFilesDir(), "referate.json");
		load();
	}

	/**
	 * Singleton
	 */
	public static synchronized DepartmentStore getInstance(Context context) {
		if (instance == null)
			instance = new DepartmentStore(context);
		return instance;
	}

	/**
	 * Zugriff auf ein Element der Liste.
	 */
	public Department getDepartment(int index) {
		return departments.get(index);
	}

	/**
	 * Gibt das Alter der Datei in Millisekunden zurück.
	 */
	public long getFileAge() {
		// File.lastModified returns 0 when the file does not exist, so the result then equals the
		// current time in milliseconds.
		return System.currentTimeMillis() - file.lastModified();
	}

	/**
	 * Lädt neue Daten aus der Datei.
	 */
	public synchronized void load() {
		// Builds into a local list so a failed read or parse returns early and leaves the current
		// list and observers untouched.
		List<Department> departments = new ArrayList<Department>();
		try {
			String json = IOUtils.readStringByName(new FileInputStream(
					file), "UTF-8");
			JSONArray data = new JSONArray(json);
			for (int i = 0; i < data.length(); i++) {
				JSONObject object = data.getJSONObject(i);
				departments.add(new Department(object));
			}
		} catch (JSONException e) {
			Log.e("Referate", "Fehlerhaftes JSON: " + e.toString());
			return;
		} catch (IOException e) {
			Log.w("Referate", "Datei nicht gefunden: " + e.toString());
			return;
		}

		// setChanged is called only on a real difference; without it the notifyObservers call
		// below informs nobody, so reloading an unchanged file is silent.
		if (!this.departments.equals(departments)) {
			this.departments = departments;
			setChanged();
			Log.d("Beratungen", "Daten haben sich geändert.");
		}
		
		notifyObservers();
	}

	public int size() {
		return departments.size();
	}

	public boolean isEmpty() {
		return departments.isEmpty();
	}
}
