package app.campus;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.jjoe64.graphview.series.DataPoint;
import app.graph.LineGraphSeries;
import app.io.IOUtils;

import de.dorsavex.asta_app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eine Bibliothek
 */
public final class Library {
    /**
     * Filled once from the raw resource. Every later getAll returns the same vector, and the
     * context passed then is not used.
     */
    private static Vector<Library> libraries;

    /**
     * Interner Name
     */
    public String id;
    /**
     * Der Name der Bibliothek
     */
    public String name;
    /**
     * Die Adresse der Bibliothek
     */
    public String address;
    /**
     * Informationen zur Bibliothek
     */
    public String info;

    /**
     * URL zu einer Website, welche Informationen zur Bibliothek enthält
     */
    public Uri website;

    /**
     * Erste Stunde des Tages, für die Daten angezeigt werden.
     */
    public int minHour;
    /**
     * Wie {@link #minHour}, jedoch das Ende des Abends.
     */
    public int maxHour;

    public int maxY;

    /**
     * Ort der Bibliothek.
     */
    public Location location;

    private Library(JSONObject jsonObject) throws JSONException {
        super();

        id = jsonObject.getString("id");
        name = jsonObject.getString("name");
        address = jsonObject.getString("address");
        info = jsonObject.getString("info");
        website = Uri.parse(jsonObject.getString("url"));

        minHour = jsonObject.getInt("min_hour");
        maxHour = jsonObject.getInt("max_hour");
        maxY = jsonObject.getInt("max_y");

        // Ort
        JSONArray coordArray = jsonObject.getJSONArray("coords");
        // Index 0 is latitude and index 1 is longitude. Both are narrowed to float.
        float lat = (float) coordArray.getDouble(0);
        float longi = (float) coordArray.getDouble(1);
        location = new Location("storage");
        location.setLatitude(lat);
        location.setLongitude(longi);

        // The accuracy is a fixed 60 m for every library.
        location.setAccuracy(60);
    }

    public static List<Library> getAll(Context context) throws IOException {
        // Not synchronized. A JSON error is only logged: libraries parsed before it stay in the
        // list, and that partial list is kept.
        if (libraries == null) {
            libraries = new Vector<>();
            
            InputStream libraryData = context.getResources().openRawResource(R.raw.bibliotheken);
            String jsonStr = IOUtils.readStringByName(libraryData, "UTF-8");
            try {
                JSONArray libJSON = new JSONArray(jsonStr);

                libraries.ensureCapacity(libJSON.length());

                for (int i = 0; i < libJSON.length(); i++) {
                    JSONObject jsonObject = libJSON.getJSONObject(i);
                    libraries.add(new Library(jsonObject));
                }
            } catch (JSONException e) {
                Log.e("Bibliothek", "Invalid JSON: " + e.toString());
            }
        }

        return libraries;
    }

    /**
     * Sucht eine Bibliothek anhand ihres internen Namens.
     *
     * @param id      Interner Name aus der JSON-Datei
     * @param context Der lokale Application Context
     * @return Die Bibliothek oder <code>null</code>, falls es diese Bibliothek laut JSON-Datei gar
     *         nicht gibt.
     * @throws IOException Fehler beim Auslesen der JSON-Datei im Archiv
     */
    public static Library findById(String id, Context context) throws IOException {
        List<Library> libraries = getAll(context);
        for (Library lib : libraries) {
            // A null id matches no library and returns null, because equals is called on the
            // stored id.
            if (lib.id.equals(id))
                return lib;
        }

        return null;
    }

    /**
     * <p>Gespeicherte Daten aus dem Cache-Verzeichnis der App laden und in den Graphen einbauen.</p>
     * <p>Die Filenamen sind immer {JAHR}-{MONAT}-{TAG}.json, z.B. 1997-12-31.json</p>
     *
     * @param context Context (aus dem Fragment)
     * @param date    Datum, für welches die Daten geladen werden sollen
     * @param wlanData   Vorhandene Serie, in die die Daten geschrieben werden sollen
     * @param predictionData   Vorhandene Serie, in die die Daten geschrieben werden sollen
     */
    public void loadCachedData(Context context,
                               Date date,
                               LineGraphSeries<DataPoint> wlanData,
                               LineGraphSeries<DataPoint> predictionData) {
        // The file name has the form yyyy-MM-dd.json, found under the bibampel folder in the cache
        // directory.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
        File cacheRoot = new File(context.getCacheDir(), "bibampel");
        File dataFile = new File(cacheRoot, df.format(date) + ".json");

        // Both series are emptied first, so a missing file, missing id or parse error leaves them
        // empty.
        wlanData.resetData(new DataPoint[0]);
        predictionData.resetData(new DataPoint[0]);

        FileInputStream file;
        try {
            file = new FileInputStream(dataFile);
            String fileStr = IOUtils.readStringByName(file, "UTF-8");
            JSONObject fileJSON = new JSONObject(fileStr);
            // One file holds data for several libraries, each under its id.
            if (!fileJSON.has(id))
                return;

            JSONObject thisLib = fileJSON.getJSONObject(id);

            DataPoint latestWlanPoint = null;
            if (thisLib.has("wlan")) {
                latestWlanPoint = this.addSeriesPoints(thisLib.getJSONObject("wlan"), wlanData, null);
            }

            if (thisLib.has("pred")) {
                // The prediction starts at the last WLAN point, so the two lines join. That point
                // is appended silently.
                if (latestWlanPoint!=null) {
                    predictionData.appendData(latestWlanPoint, false, 24, true);
                }
                // Passing the joint point as the minimum drops prediction points at or before its
                // x. The prediction then ends with (24, 0).
                this.addSeriesPoints(thisLib.getJSONObject("pred"), predictionData, latestWlanPoint);

                // Voraussage auf null setzen
                predictionData.appendData(new DataPoint(24.0,0.0), false, 24);
            }
        } catch (FileNotFoundException e) {
            return; // keine Daten
        } catch (IOException e) {
            Log.e("Bibliothek", "IOError", e);
        } catch (JSONException e) {
            Log.e("Bibliothek", "Invalid JSON: " + e.toString());
        }
    }

    /**
     * Keys are hours parsed with Integer.parseInt. A non-numeric key throws NumberFormatException,
     * which loadCachedData does not catch.
     */
    private DataPoint addSeriesPoints(JSONObject data, LineGraphSeries<DataPoint> series, DataPoint minimumValue) throws JSONException {
        DataPoint latestPoint = null;
        // Points are appended in key iteration order, and the point returned is the last one
        // iterated.
        for(String comp: new IteratorIterable<>(data.keys())) {
            // Eigentliche Daten
            latestPoint = new DataPoint(Integer.parseInt(comp), data.getDouble(comp));
            // A null minimum keeps every point.
            if (minimumValue == null || minimumValue.getX() < latestPoint.getX())
                series.appendData(latestPoint, false, 24);
        }
        return latestPoint;
    }

    @Override
    public String toString() {
        return "<Bibliothek " + id + ">";
    }

    /**
     * Wraps one iterator so the for-each loop can use it. It can be iterated only once.
     */
    private static class IteratorIterable<T> implements Iterable<T> {
        private Iterator<T> iterator;

        public IteratorIterable(Iterator<T> i) {
            iterator = i;
        }

        @Override
        public Iterator<T> iterator() {
            return iterator;
        }
    }
}
