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
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bewertungen zu einem Gericht. Ermöglicht Laden, Cachen und Sortieren.
 * 
 */
public class MensaRatingStore extends Observable {

	/**
	 * Repräsentiert eine gespeicherte Bewertung
	 */
	public class Comment {
		/**
		 * Die Stimme
		 * 
		 * 1 bis 5 Sterne
		 */
		public int vote;
		
		/**
		 * Der Inhalt der Bewertung
		 */
		public String text;
		
		/**
		 * Das Datum der Abgabe der Bewertung
		 */
		public Date date;
		
		/**
		 * Die ID der Bewertung
		 */
		public int id;

		/**
		 * Erstellt einen Kommentar anhand eines JSON-Objektes
		 * @param object Das JSON-Objekt
		 */
		Comment(JSONObject object) throws ParseException, JSONException{
			// A missing "id" or "stimme" becomes 0, which is outside the 1 to 5 star range.
			if(object.has("id")){
				id = object.getInt("id");
			}else{
				id=0;
			}
			if(object.has("stimme")){
				vote = object.getInt("stimme");
			}else{
				vote = 0;
			}
			text = object.has("inhalt") ? object.getString("inhalt") : null;
			// Uses the outer store's dateFormat, which is why Comment is an inner class and needs
			// a store instance.
			date = dateFormat.parse(object.getString("abgabe"));
		}
	}

	private List<MensaRatingStore.Comment> comments;
	private int[] votes = {0,0,0,0,0};
	private int mealId;
	private File cacheFile;

	/**
	 * Field initializers run before the constructor body, so this format already exists when the
	 * constructor calls load().
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",
			Locale.ROOT);
	
	/**
	 * Erstellt einen MensaRatingStore. Lädt den Cache falls vorhanden.
	 * 
	 * @param context Kontext zum Zugriff auf den Cache.
	 * @param mealId ID des Gerichts.
	 */
	public MensaRatingStore(Context context, int mealId) {
		this.mealId = mealId;
		File cacheDir =
				new File(context.getCacheDir(), "mensabewertungen");
		cacheFile = new File(cacheDir, mealId + ".json");
		// Without the cache directory nothing is loaded, and comments stays null, so isUnloaded()
		// keeps returning true.
		if (cacheDir.exists()) {
			comments = null; // Noch nicht geladen
			load();
		}
	}

	/**
	 * Löscht überlauffende Cache-Daten.
	 * 
	 * Erlaubt max. 30 Cache-Dateien.
	 * Ältere Dateien werden auf Basis von lastModified() gelöscht.
	 */
	public static void trimCache(Context context) {
		File cacheDir = new File(context.getCacheDir(), "mensabewertungen");
		if (cacheDir.exists()) {
			File[] files = cacheDir.listFiles();
			// Oldest first. Everything before the last 30 entries is deleted. For example, 34
			// files means the 4 oldest go.
			Arrays.sort(files, new Comparator<File>() {
				// Sortierung nach lastModified()
				@Override
				public int compare(File file1, File file2) {
					long lm1 = file1.lastModified(), lm2 = file2
							.lastModified();
					if (lm1 < lm2)
						return -1;
					if (lm1 > lm2)
						return 1;
					else
						return 0;
				}
			});

			if (files.length > 30) {
				Log.d("MensaBewertungen", "Lösche " + (files.length - 30)
						+ " Cache-Datei(en)");
				for (int i = 0; i < files.length - 30; i++) {
					// A file that vanished on its own counts as deleted. Only one that still
					// exists is logged.
					if (!files[i].delete() && files[i].exists())
						Log.e("MensaBewertungen",
								"Cachedatei nicht löschbar: "
										+ files[i].getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Gibt eine Liste aller Kommentare zurück.
	 */
	public List<Comment> getComments() {
		return comments;
	}

	/**
	 * Gibt die Anzahl der Bewertungen mit dem Wert i zurück.
	 * 
	 * @param i Wert der Bewertung [1,5]
	 * @return Anzahl
	 */
	public int getVote(int i) {
		// i must be in [1,5]. It maps to index i-1 of votes.
		return votes[i - 1];
	}

	/**
	 * Gibt an, ob noch keine Bewertungen geladen wurden.
	 */
	public boolean isUnloaded() {
		return comments == null;
	}

	/**
	 * Lädt Daten aus Datei.
	 */
	public synchronized void load() {
		List<Comment> ratings;
		try {
			String json =
					IOUtils.readStringByName(
							new FileInputStream(cacheFile), "UTF-8");
			JSONObject data = new JSONObject(json);
			JSONArray entriesArray = data.getJSONArray("kommentare");
			ratings = new Vector<Comment>(entriesArray.length());
			for (int i = 0; i != entriesArray.length(); i++) {
				ratings.add(new Comment(entriesArray.getJSONObject(i)));
			}
			JSONArray ratingArray = data.getJSONArray("stimmen");
			for(int i=0; i!=5; i++)
				votes[i] = ratingArray.getInt(i);
		} catch (JSONException e) {
			Log.e("MensaBewertungen", "Fehlerhaftes JSON: " + e.toString());
			return;
		} catch (ParseException e) {
			Log.e("MensaBewertungen", "Fehlerhaftes Datum in JSON: "
					+ e.toString());
			return;
		} catch (IOException e) {
			Log.d("MensaBewertungen", "Datei nicht gefunden: " + e.toString());
			return;
		}

		// Only reached when the whole file parsed, so a failed load leaves comments as it was and
		// notifies nobody.
		comments = ratings;
		setChanged();
		notifyObservers();
	}
}
