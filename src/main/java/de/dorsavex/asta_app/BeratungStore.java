/*
 * Keeps one shared, observable list of counselling entries parsed from a JSON array in the app's
 * private files directory. reload reads and parses the whole file into a fresh list. It swaps that
 * list in only when it differs by Beratung.equals, then calls notifyObservers. Under
 * java.util.Observable, observers are reached only after setChanged, so they hear only about real
 * changes. A missing file or bad JSON leaves the previous list untouched. Each Beratung can also
 * be passed as a Parcelable, whose write side and read side must keep the same field order.
 */
package de.dorsavex.asta_app;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.io.IOUtils;

/**
 * Lädt die Beratungsangebote aus {@code beratungen.json} im privaten Speicher und benachrichtigt bei
 * Änderungen die Beobachter.
 */
@SuppressWarnings({"WeakerAccess", "unused"}) public final class BeratungStore extends Observable {
	// Holds one entry. After JSON parsing every String field is non-null, because absent optional
	// keys become empty strings, and equals relies on that.
	public static final class Beratung implements Parcelable {
		public static final Parcelable.Creator<Beratung> CREATOR = new Parcelable.Creator<Beratung>() {
			@Override public Beratung createFromParcel(Parcel source) {
				return new Beratung(source);
			}

			@Override public Beratung[] newArray(int size) {
				return new Beratung[size];
			}
		};

		// Basis
		public long id;
		public String beratung;
		public String link;
		public String untertitel;
		public String ort;
		public String tel;
		public String email;

		// Sprechzeiten, Index = Wochentag
		public static final int MONTAG = 0;
		public static final int DIENSTAG = 1;
		public static final int MITTWOCH = 2;
		public static final int DONNERSTAG = 3;
		public static final int FREITAG = 4;
		public static final int WOCHENTAGE = 5; // "Montag, Dienstag, Mittwoch, Donnerstag, Freitag"
		public String[] sprechzeiten; // 5 Elemente

		// Bonus-Text: Beratungsangebote
		public String textVorAwd; // Vor Liste der Beratungsangebote (ggf. leer)
		public String textNachAwd; // Nach Liste der Beratungsangebote (ggf. leer)

		// Bonus-Text: Ansprechpartner
		public String personenueberschrift;
		public List<Pair<String /* Name */, String /* Position */>> ansprechpartner;

		/**
		 * Reads fields in exactly the order writeToParcel writes them; reordering either side
		 * shifts every later value.
		 */
		private Beratung(Parcel in) {
			id = in.readLong();
			beratung = in.readString();
			link = in.readString();
			untertitel = in.readString();
			ort = in.readString();
			tel = in.readString();
			email = in.readString();

			sprechzeiten = in.createStringArray();

			textVorAwd = in.readString();
			textNachAwd = in.readString();

			personenueberschrift = in.readString();
			ansprechpartner = new ArrayList<>();
			// Pair is not Parcelable, so each contact travels as two strings after the count.
			for (int n = in.readInt(); n > 0; --n)
				ansprechpartner.add(Pair.create(in.readString(), in.readString()));
		}

		/**
		 * @param datensatz Ein Beratungseintrag im Server-Format.
		 * @throws JSONException Wenn Pflichtfelder fehlen.
		 */
		Beratung(JSONObject datensatz) throws JSONException {
			// id and beratung are required: getInt or getString throws when either is missing,
			// which aborts the whole reload and keeps the old list.
			id = datensatz.getInt("id");

			beratung = datensatz.getString("beratung");

			if (datensatz.has("link")) link = datensatz.getString("link");
			else link = "";

			if (datensatz.has("beratunguntertitel")) untertitel = datensatz.getString("beratunguntertitel");
			else untertitel = "";

			if (datensatz.has("ort")) ort = datensatz.getString("ort");
			else ort = "";

			if (datensatz.has("tel")) tel = datensatz.getString("tel");
			else tel = "";

			// The short form wins over email2. A record with both keys gets the short form plus a
			// fixed domain, and one with neither gets an empty string.
			if (datensatz.has("emailkuerzel")) email = datensatz.getString("emailkuerzel") + "@asta.uni-bonn.de";
			else if (datensatz.has("email2")) email = datensatz.getString("email2");
			else email = "";

			// Fills one slot per weekday from its own key. A missing key throws inside the loop
			// and only blanks that day, so the entry still parses.
			sprechzeiten = new String[WOCHENTAGE];
			for (int i = MONTAG; i < WOCHENTAGE; ++i)
				try {
					switch (i) {
						case MONTAG: sprechzeiten[i] = datensatz.getString("awdmo"); break;
						case DIENSTAG: sprechzeiten[i] = datensatz.getString("awddi"); break;
						case MITTWOCH: sprechzeiten[i] = datensatz.getString("awdmi"); break;
						case DONNERSTAG: sprechzeiten[i] = datensatz.getString("awddo"); break;
						case FREITAG: sprechzeiten[i] = datensatz.getString("awdfr"); break;
					}
					// Values shorter than two characters count as no office hours, so a single "-"
					// becomes "".
					if (sprechzeiten[i] == null || sprechzeiten[i].length() < 2) sprechzeiten[i] = "";
				} catch (JSONException e) {
					sprechzeiten[i] = "";
				}

			if (datensatz.has("textvorawd")) textVorAwd = datensatz.getString("textvorawd");
			else textVorAwd = "";

			if (datensatz.has("textnachawd")) textNachAwd = datensatz.getString("textnachawd");
			else textNachAwd = "";

			// Without the key a fixed default heading is used, so this field is never empty by
			// omission.
			if (datensatz.has("personenueberschrift"))
				personenueberschrift = datensatz.getString("personenueberschrift");
			else
				personenueberschrift = "Ansprechpartner/-innen";

			// Höchstens 16 Ansprechpartner
			int ansprechpartnerCount = 0;
			while (ansprechpartnerCount < 16 && datensatz.has("name" + Integer.toString(ansprechpartnerCount + 1))) ++ansprechpartnerCount;
			// The loop above counts contacts by probing name1, name2, … until the first gap or 16.
			// For example, name1, name2 and name4 yield two contacts, and name4 is ignored.
			ansprechpartner = new ArrayList<>(ansprechpartnerCount);
			for (int i = 0; i < ansprechpartnerCount; ++i) {
				String name = datensatz.getString("name" + Integer.toString(i+1));
				String position = "";
				try {
					// A missing posN key leaves the position as "", so every pair has a non-null
					// second value.
					position = datensatz.getString("pos" + Integer.toString(i+1));
				} catch (JSONException e) {
					// Position ist optional
				}
				ansprechpartner.add(Pair.create(name, position));
			}
		}

		@Override public int describeContents() {
			return 0;
		}

		// Wird gebraucht um die Änderungserkennung im Store zu implementieren.
		@Override public boolean equals(Object other) {
			if(!(other instanceof Beratung)) return false;
			final Beratung o = (Beratung) other;
			// Compares every field except link, so an entry whose link alone changed counts as
			// equal and reload keeps the old data.
			return id == o.id && beratung.equals(o.beratung) && untertitel.equals(o.untertitel)
				&& ort.equals(o.ort) && tel.equals(o.tel) && email.equals(o.email)
				&& textVorAwd.equals(o.textVorAwd) && textNachAwd.equals(o.textNachAwd)
				&& Arrays.equals(sprechzeiten, o.sprechzeiten)
				&& personenueberschrift.equals(o.personenueberschrift)
				&& ansprechpartner.equals(o.ansprechpartner);
		}

		@Override public int hashCode() {
			// Uses only id and beratung, both part of equals, so equal entries always share a hash
			// code.
			return beratung.hashCode() ^ (int) id;
		}

		@Override public void writeToParcel(Parcel dest, int flags) {
			// The field order must match the Parcel constructor. The contact list goes out as its
			// size, followed by name and position for each pair.
			dest.writeLong(id);

			dest.writeString(beratung);
			dest.writeString(link);
			dest.writeString(untertitel);
			dest.writeString(ort);
			dest.writeString(tel);
			dest.writeString(email);

			dest.writeStringArray(sprechzeiten);

			dest.writeString(textVorAwd);
			dest.writeString(textNachAwd);

			dest.writeString(personenueberschrift);
			dest.writeInt(ansprechpartner.size());
			for (Pair<String, String> p : ansprechpartner) {
				dest.writeString(p.first);
				dest.writeString(p.second);
			}
		}
	}

	// Singleton
	public static synchronized BeratungStore getInstance(Context context) {
		// Creates the single store lazily. The first call reads and parses the file on the calling
		// thread through the constructor.
		if (instance == null)
			instance = new BeratungStore(context);
		return instance;
	}

	public Beratung get(int index) {
		// Valid indices run from 0 to size() - 1 of the list installed by the latest successful
		// reload.
		return beratungen.get(index);
	}

	public long getAgeMillis() {
		// File.lastModified returns 0 for a missing file, so the age then equals the current epoch
		// time and reads as very old.
		return System.currentTimeMillis() - beratungenDatei.lastModified();
	}

	public boolean isEmpty() {
		return beratungen.isEmpty();
	}

	public synchronized void reload() {
		// Liest die Datei komplett ein und übernimmt die Daten nur, wenn sie sich geändert haben.
		List<Beratung> neue = new ArrayList<>();
		try {
			InputStream input = new FileInputStream(beratungenDatei);
			String fileContent = IOUtils.readStringByName(input, "UTF-8");
			JSONArray beratungen = new JSONArray(fileContent);
			for (int i = 0; i < beratungen.length(); ++i) {
				@SuppressWarnings("CheckResult")
				JSONObject beratung = beratungen.getJSONObject(i);
				// One malformed record throws and aborts the whole reload, so a partly parsed file
				// never replaces the list.
				neue.add(new Beratung(beratung));
			}
		} catch (JSONException e) {
			// Both error paths return before the comparison, leaving the list and observers
			// untouched.
			Log.e("Beratungen", "Fehlerhaftes JSON: " + e.toString());
			return;
		} catch (IOException e) {
			Log.w("Beratungen", "Datei nicht gefunden: " + e.toString());
			return;
		}
		// Outside the try, the name beratungen refers to the field again, not the parsed
		// JSONArray. List equality compares entries pairwise in order, so a reordered file also
		// counts as a change.
		if (! beratungen.equals(neue)) {
			beratungen = neue;
			setChanged();
			Log.d("Beratungen", "Daten haben sich geändert.");
		}
		// Runs after every successful read, but Observable delivers only when setChanged ran
		// above, and then clears the flag.
		notifyObservers();
	}

	public int size() {
		return beratungen.size();
	}

	private BeratungStore(Context context) {
		// The constructor loads the file at once, so a store created before the file exists starts
		// empty until the next reload.
		beratungenDatei = new File(context.getFilesDir(), "beratungen.json");
		reload();
	}

	private static BeratungStore instance;

	private List<Beratung> beratungen = new ArrayList<>();
	private final File beratungenDatei;
}
