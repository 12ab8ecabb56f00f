/*
 * Holds room offers parsed from a JSON array file in the app's cache directory, and notifies
 * Observers when a reload replaces them. The singleton loads in its constructor only if the file
 * exists, so the entry list stays null until a load succeeds, and getEntries passes that null on
 * to callers. FreeRoom is an inner class because its constructor parses dates with the store's
 * shared dateFormat; every key it reads is optional. isExpanded is a per-entry flag that load
 * never reads, and clearExpandedFlags resets it without reloading.
 */
package de.dorsavex.asta_app;

import android.content.Context;
import android.util.Log;

import app.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Observable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speichert Raumangebote 
 * 
 */
public class FreeRoomStore extends Observable {
	
	/**
	 * Ein Raumangebot.
	 */
	public class FreeRoom{
		public Date date;
		public Date from;
		public Date until;

		public String city;
		public String district;
		public boolean hasOwnRoom;

		public String name;
		public String address;
		public String phone;
		public String email;
		public String accommodationType;
		public String count;
		public String description;
		
		public boolean femaleAllowed;
		public boolean maleAllowed;
		
		public Double longitude;
		public Double latitude;
		
		public boolean isExpanded = false;

		/**
		 * Unparsable date strings become null instead of throwing, so a bad date never makes load
		 * reject the file.
		 */
		FreeRoom(JSONObject data) throws JSONException {
			
			if(data.has("datum")){
				try{
					date = dateFormat.parse(data.getString("datum"));
				} catch (ParseException e){
					date=null;
				}
			}else{
				date=null;
			}
			
			if(data.has("stadt")){
				city = data.getString("stadt");
			}else{
				city=null;
			}
			if(data.has("stadtteil")){
				this.district = data.getString("stadtteil");
			}else{
				district=null;
			}
			if(data.has("eigenes_zimmer")){
				// Any non-zero number counts as having an own room; an absent key means false.
				this.hasOwnRoom = data.getInt("eigenes_zimmer") != 0;
			}else{
				this.hasOwnRoom = false;
			}
			// from and until stay null both when their key is absent and when parsing fails.
			try{
				if(data.has("von")){
					this.from = dateFormat.parse(data.getString("von"));
				}
			}catch (ParseException e){
				this.from=null;
			}
			try{
				if(data.has("bis")){
					until = dateFormat.parse(data.getString("bis"));
				}
			}catch (ParseException e){
				until=null;
			}
			
			// A missing or JSON-null coordinate is stored as 0.0, so callers cannot tell it apart
			// from a real zero coordinate.
			if (data.has("longitude") && !data.isNull("longitude"))
				longitude = data.getDouble("longitude");
			else
				longitude = 0.0;
			if (data.has("latitude") && !data.isNull("latitude"))
				latitude = data.getDouble("latitude");
			else
				latitude = 0.0;
			
			if(data.has("name")){
				name = data.getString("name");
			}else{
				name=null;
			}
			if(data.has("adresse")){
				address = data.getString("adresse");
			}else{
				address=null;
			}
			if(data.has("telefon")){
				phone = data.getString("telefon");
			}else{
				phone=null;
			}
			if(data.has("email")){
				email = data.getString("email");
			}else{
				email=null;
			}
			if(data.has("unterbringungsart")){
				accommodationType = data.getString("unterbringungsart");
			}else{
				accommodationType=null;
			}
			if(data.has("anzahl")){
				count = data.getString("anzahl");
			}else{
				count=null;
			}
			if(data.has("beschreibung")){
				description = data.getString("beschreibung");
			}else{
				description=null;
			}
			
			// Letters in the string select who is allowed: "mw" allows both, "w" only female, and
			// an empty string both; without the key both flags keep their default false.
			if (data.has("erlaubte_geschlechter")){
				String femaleAllowedInfo = data.getString("erlaubte_geschlechter");
				maleAllowed = femaleAllowedInfo.contains("m") || femaleAllowedInfo.length()==0;
				femaleAllowed = femaleAllowedInfo.contains("w") || femaleAllowedInfo.length()==0;
			}
		}

		/**
		 * Mixes only date, name and email; none of the other fields affect the hash.
		 */
		@Override
		public int hashCode() {
			// Each of the three may be null.
			return Objects.hashCode(date) ^ Objects.hashCode(name) ^ Objects.hashCode(email);
		}
	}
	
	private static FreeRoomStore instance = null;

	/**
	 * null until the first successful load, then the list of freshly built entries.
	 */
	private List<FreeRoom> entries = null;
	private File file;

	/**
	 * All entries share this one formatter for the datum, von and bis strings.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

	private FreeRoomStore(Context context) {
		// If this file is absent at construction, no load runs and entries stays null.
		file = new File(context.getCacheDir(), "sofafrei.json");
		if (file.exists())
			load();
	}

	/**
	 * Singleton
	 */
	public static synchronized FreeRoomStore getInstance(Context context) {
		if (instance == null)
			instance = new FreeRoomStore(context);
		return instance;
	}

	/**
	 * Setzt alle isExpanded-Flags auf false.
	 */
	public void clearExpandedFlags() {
		// Before the first successful load there is nothing to reset.
		if (entries == null)
			return;

		for (FreeRoom entry : entries) {
			entry.isExpanded = false;
		}
	}

	/**
	 * Gibt die Liste der Angebote zurück.
	 */
	public List<FreeRoom> getEntries() {
		return entries; // potentiell null!
	}

	/**
	 * Läd Daten aus dem Cache-Verzeichnis.
	 */
	public synchronized void load() {
		List<FreeRoom> entries;
		try {
			String json = IOUtils.readStringByName(new FileInputStream(
					file), "UTF-8");
			JSONArray data = new JSONArray(json);
			// Parses into a local list so a failed load keeps the previous entries. Fresh entries
			// start with isExpanded false.
			entries = new Vector<FreeRoom>(data.length());
			for (int i = 0; i != data.length(); i++) {
				entries.add(new FreeRoom(data.getJSONObject(i)));
			}
		} catch (JSONException e) {
			Log.e("SofafreiEintraege", "Fehlerhaftes JSON: " + e.toString());
			return;
		} catch (IOException e) {
			Log.d("SofafreiEintraege", "Datei nicht gefunden: " + e.toString());
			return;
		}

		// The first successful load compares against null, which is never equal, so it always
		// stores the list and marks a change.
		if (!entries.equals(this.entries)) {
			setChanged();
			this.entries = entries;
		}
		
		// Without the preceding setChanged this notifies nobody.
		notifyObservers();
	}

}
