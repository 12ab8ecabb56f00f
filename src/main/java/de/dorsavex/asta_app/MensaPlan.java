/*
 * Holds the canteen menu plan parsed from a JSON object file in the app's files directory.
 * Location names map to date keys, each date to named categories, and each category to an array of
 * dishes. load builds the whole nested structure (MensaLocation, DayMenu, MealCategory, Dish) into
 * a fresh map and discards it on any JSON, date or I/O error. It swaps the new map in and marks
 * the plan changed only when it differs from the current one. Lookups by date format the Date with
 * the same yyyy-MM-dd pattern used for parsing and use that string as the map key; Dish can travel
 * through a Parcel, with its sets flattened to arrays.
 */
package de.dorsavex.asta_app;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speichert Informationen zum nächsten Speiseplan der Mensa.
 * 
 * Aktualisiert sich über eine Datei im Datenverzeichnis.
 * 
 */
public final class MensaPlan extends Observable {
	/**
	 * Ein Gericht.
	 * 
	 * Enthält je ein Element für Bezeichnung, Extrainformation, Preis, Inhalt und Deklaration.
	 */
	public static final class Dish implements Parcelable {
		/**
		 *  Internes Feld für das API
		 */
		public int id;
		
		/**
		 *  Interner Schlüssel (pk) des Gerichts
		 */
		public String key;

		/**
		 * Bezeichnung des Gerichts
		 */
		public String text;
		
		/**
		 * Weiterführende Informationen zum Gericht
		 */
		public String extra;

		/**
		 * Preise des Gerichts
		 */
		public String[] prices;
		
		/**
		 * Inhalt
		 */
		public Set<String> ingredients;

		/**
		 * Deklaration
		 */
		public Set<String> labels;

		/**
		 * Mirrors writeToParcel field for field; the two string arrays are turned back into
		 * insertion-ordered sets, so ingredient and label order survives the round trip.
		 */
		private Dish(Parcel source) {
			id = source.readInt();
			key = source.readString();
			text = source.readString();
			extra = source.readString();
			prices = source.createStringArray();
			String[] i = source.createStringArray();
			ingredients = new LinkedHashSet<String>();
			Collections.addAll(ingredients, i);
			i = source.createStringArray();
			labels = new LinkedHashSet<String>();
			Collections.addAll(labels, i);
		}

		/**
		 * text, preise, enthaelt and dekl are required, and a missing one throws JSONException and
		 * makes load drop the entire plan; id, pk and extra fall back to 0 or null.
		 */
		Dish(JSONObject data) throws JSONException {
			if(data.has("id")){
				id = data.getInt("id");
			}else{
				id=0;
			}
			if(data.has("pk")){
				key = data.getString("pk");
			}else{
				key=null;
			}
			text = data.getString("text");
			if(data.has("extra")){
				extra = data.getString("extra");
			}else{
				extra=null;
			}
			JSONArray pricesArray = data.getJSONArray("preise");
			prices = new String[pricesArray.length()];
			for(int i=0; i<pricesArray.length(); i++)
				prices[i] = pricesArray.getString(i);
			ingredients = new LinkedHashSet<String>();
			JSONArray ingredientsArray = data.getJSONArray("enthaelt");
			for(int i=0; i<ingredientsArray.length(); i++)
				ingredients.add(ingredientsArray.getString(i).trim());
			labels = new LinkedHashSet<String>();
			JSONArray labelsArray = data.getJSONArray("dekl");
			for(int i=0; i<labelsArray.length(); i++)
				labels.add(labelsArray.getString(i).trim());
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Dish))
				return false;
			Dish other = (Dish) o;
			// Every field takes part, so load() sees a change in any of them. key and extra may
			// be null.
			return id == other.id 
					&& text.equals(other.text)
					&& Arrays.equals(prices,other.prices)
					&& Objects.equals(key, other.key) && Objects.equals(extra, other.extra)
					&& ingredients.equals(other.ingredients) && labels.equals(other.labels);
		}

		@Override
		public int hashCode() {
			// Built from text, id and prices, all of which equals compares, so equal dishes hash
			// alike.
			return text.hashCode() ^ id ^ Arrays.hashCode(prices);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeString(key);
			dest.writeString(text);
			dest.writeString(extra);
			dest.writeStringArray(prices);
			// Sets cannot be written directly; toArray keeps the set's iteration order for the
			// Parcel constructor.
			dest.writeStringArray(ingredients.toArray(new String[ingredients
					.size()]));
			dest.writeStringArray(labels.toArray(new String[labels.size()]));
		}

		public static final Creator<Dish> CREATOR = new Creator<Dish>() {

			@Override
			public Dish createFromParcel(Parcel source) {
				return new Dish(source);
			}

			@Override
			public Dish[] newArray(int size) {
				return new Dish[size];
			}
		};
	}

	/**
	 * Eine Kategorie von Gerichten.
	 */
	public static final class MealCategory extends ArrayList<Dish> {
		/**
		 * Category name taken from the JSON key; the dishes are the list elements.
		 */
		public String name;

		MealCategory(String name, JSONArray meals) throws JSONException {
			super(meals.length());
			
			this.name = name;
			
			for (int i = 0; i < meals.length(); i++) {
				add(new Dish(meals.getJSONObject(i)));
			}
		}
	}

	/**
	 * Ein DayMenu besteht aus mehreren MealCategories.
	 */
	public static final class DayMenu extends ArrayList<MealCategory> {
		public Date date;
		
		/**
		 * Adds one MealCategory per key of meals, in the order keys() returns them.
		 */
		DayMenu(Date date, JSONObject meals) throws JSONException {
			this.date = date;
			
			Iterator<String> i = meals.keys();
			while (i.hasNext()) {
				String category = i.next();
				add(new MealCategory(category, meals.getJSONArray(category)));
			}
		}
	}

	/**
	 * Eine Mensa.
	 */
	public final class MensaLocation extends LinkedHashMap<String, DayMenu> {
		public String name;

		/**
		 * Inner rather than static so it can use the plan's dateFormat. Each date key is kept
		 * verbatim as the map key while its parsed Date goes into the DayMenu, and an unparsable
		 * key throws ParseException out of load.
		 */
		MensaLocation(String name, JSONObject days) throws ParseException,
				JSONException {
			super();
			this.name = name;
			
			Iterator<String> i = days.keys();
			while (i.hasNext()) {
				String date = i.next();
				put(date, new DayMenu(dateFormat.parse(date), days.getJSONObject(date)));
			}
		}
	}

	/**
	 * Used for parsing in MensaLocation and for formatting in hasMeals and getMenu, so stored keys
	 * and lookup keys follow the same pattern.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

	private static MensaPlan instance = null;
	/**
	 * LinkedHashMap keeps locations in insertion order, which is what indexOf counts positions
	 * against.
	 */
	private Map<String, MensaLocation> locations = new LinkedHashMap<String, MensaLocation>();
	private File file;

	private MensaPlan(Context context) {
		// Constructing the singleton reads the file at once; a missing file only logs a warning
		// and leaves the map empty.
		file = new File(context.getFilesDir(), "mensaplan.json");

		load();
	}

	public static synchronized MensaPlan getInstance(Context context) {
		if (instance == null)
			instance = new MensaPlan(context);

		return instance;
	}

	/**
	 * True falls irgendein Element des Plans mit dem übergebenen Datum matched.
	 */
	public boolean hasMeals(Date date) {
		// Matches only date keys spelled exactly as this pattern formats them.
		String key = dateFormat.format(date);
		for (MensaLocation l : locations.values()) {
			if (l.containsKey(key))
				return true;
		}
		return false;
	}

	/**
	 * Kann für ein Element des Plans per String abgefragt werden.
	 */
	public MensaLocation getLocation(String location) {
		return locations.get(location);
	}

	/**
	 * Kann für ein Element des Plans per String und Date abgefragt werden.
	 */
	public DayMenu getMenu(String location, Date date) {
		MensaLocation mensaLocation = locations.get(location);
		// An unknown location gives null from locations.get and then a NullPointerException here;
		// a known location without that date returns null.
		return mensaLocation.get(dateFormat.format(date));
	}

	/**
	 * Gibt die Position der angegebenen Mensa im Plan zurück.
	 */
	public int indexOf(String name) {
		// Walks the keys in insertion order and returns -1 when name is absent.
		int i = 0;
		for (String key : locations.keySet()) {
			if (key.equals(name))
				return i;
			i++;
		}
		return -1;
	}

	/**
	 * Gibt die Keys im Plan zurück
	 */
	public Iterable<String> getLocationNames() {
		// Returns the current map's key set, so a later load that replaces the map is not
		// reflected in a set already handed out.
		return locations.keySet();
	}

	/**
	 * True, falls der Plan leer ist.
	 */
	public boolean isEmpty() {
		return locations.isEmpty();
	}

	/**
	 * Lädt neue Daten aus der Datei.
	 */
	public synchronized void load() {
		// Filled locally so any exception returns with the previous plan still in place.
		Map<String, MensaPlan.MensaLocation> locations = new LinkedHashMap<String, MensaPlan.MensaLocation>();

		try {
			String json = IOUtils.readStringByName(new FileInputStream(
					file), "UTF-8");
			JSONObject root = new JSONObject(json);
			
			Iterator<String> i = root.keys();
			while (i.hasNext()) {
				String name = i.next();
				locations.put(name,
						new MensaLocation(name, root.getJSONObject(name)));
			}
		} catch (JSONException e) {
			Log.e("Mensaplan", "Fehlerhaftes JSON: " + e.toString());
			return;
		} catch (ParseException e) {
			Log.e("Mensaplan", "Fehlerhaftes Datum in JSON: " + e.toString());
			return;
		} catch (IOException e) {
			Log.w("Mensaplan", "Datei nicht gefunden: " + e.toString());
			return;
		}

		// Equality of the map, DayMenu and MealCategory comes from LinkedHashMap and ArrayList and
		// ends in Dish.equals; only a real difference calls setChanged, which the notifyObservers
		// below needs in order to reach anyone.
		if (!this.locations.equals(locations)) {
			this.locations = locations;
			setChanged();
			Log.d("Mensaplan", "Bewertung hat sich geändert.");
		}
		
		notifyObservers();
	}
}
