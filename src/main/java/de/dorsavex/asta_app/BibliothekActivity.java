/*
 * Shows one library at a time, chosen in a toolbar spinner, with its address, its info text and a
 * graph filled from cached daily data. On each start a background task downloads the file for
 * today's date into the cache directory and, on success, refills the two shared series through
 * updateSeries. A location tracker notifies update, which tints the FAB, and supplies a position
 * for picking the nearest library, either automatically on the first start or on a FAB tap. Every
 * selection, whether from the user, saved state, the intent or the location, goes through the
 * spinner listener, which sets selectedLibrary and calls showLibrary.
 */
package de.dorsavex.asta_app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TabStopSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ThemedSpinnerAdapter;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.jjoe64.graphview.GraphView;

import app.campus.Library;
import app.graph.LineGraphSeries;
import com.jjoe64.graphview.series.DataPoint;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public final class BibliothekActivity extends AppCompatActivity implements Observer {

    /**
     * True only when the activity is created without saved state. It is cleared in onCreate when a
     * requested library id loads, and in onStart after its single use, so the location-based pick
     * happens at most once per creation.
     */
    private boolean isFirstLaunch;

    private GraphView graphView;
    private FloatingActionButton fab;
    private Spinner librarySpinner;
    /**
     * Loaded once in onCreate. Its order matches the spinner positions, so a list index and a
     * spinner position are used interchangeably.
     */
    private List<Library> libraries;
    /**
     * Null until the spinner listener first fires. onMapClick and onWebClick read it without a
     * check, and onSaveInstanceState reads it with one.
     */
    private Library selectedLibrary;
    /**
     * Both series are created once and handed to the graph in showLibrary. updateSeries passes
     * these same instances to loadCachedData.
     */
    private LineGraphSeries<DataPoint> seriesPrimary = new LineGraphSeries<>();
    private LineGraphSeries<DataPoint> seriesDashed = new LineGraphSeries<>();
    /**
     * Created in onCreate after the library list loads. onStart and onStop start and stop it,
     * onResume and onPause resume and pause it, and this activity observes it.
     */
    private LocationChecker locationTracker;

    /**
     * Does nothing until a library is selected. It is called after each selection and after each
     * finished download, so whichever happens last fills the series with today's cached data.
     */
    private void updateSeries() {
        if (selectedLibrary != null) {
            selectedLibrary.loadCachedData(this, Calendar.getInstance().getTime(), seriesPrimary, seriesDashed);
        }
    }

    /**
     * Rebuilds the text fields, the viewport and the series list for the given library. Removing
     * all series first keeps repeated selections from adding the shared series to the graph again
     * and again.
     */
    private void showLibrary(Library library) {

        // Textviews initialisieren
        TextView buildingAddress = findViewById(R.id.buildingaddress_label);
        TextView buildingInfo = findViewById(R.id.buildinginfo_label);

        // Textviews mit Informationen befüllen
        buildingAddress.setText(library.address);
        SpannableStringBuilder str = new SpannableStringBuilder(library.info);
        // Sets one tab stop 180 pixels from the line start over the whole info text, so text after
        // a tab starts at the same offset on every line.
        str.setSpan(new TabStopSpan.Standard(180), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        buildingInfo.setText(str, TextView.BufferType.SPANNABLE);

        // Load graph model
        graphView = findViewById(R.id.graph);
        graphView.removeAllSeries();

        // Viewport je nach Öffnungszeit und Messwerten des Gebäudes einstellen
        graphView.getViewport().setXAxisBoundsManual(true);
        graphView.getViewport().setMinX(library.minHour);
        graphView.getViewport().setMaxX(library.maxHour);
        graphView.getViewport().setYAxisBoundsManual(true);
        graphView.getViewport().setMinY(0);
        // The top value is maxY plus 0.5, so a library with maxY 3 passes 3.5.
        graphView.getViewport().setMaxY(library.maxY + 0.5f);

        graphView.getGridLabelRenderer().setNumHorizontalLabels(8);

        // Add line for maximum
        LineGraphSeries<DataPoint> max = new LineGraphSeries<>(new DataPoint[]{
                new DataPoint(7, 450),
                new DataPoint(24, 450)
        });
        max.setThickness(3);
        max.setColor(Color.GRAY);
        graphView.addSeries(max);

        graphView.addSeries(seriesPrimary);

        // The dashed series is drawn as a path with a custom 5-pixel stroke of 5 on and 5 off,
        // which sets it apart from the solid primary series.
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        paint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        seriesDashed.setDrawAsPath(true);
        seriesDashed.setCustomPaint(paint);
        graphView.addSeries(seriesDashed);

        updateSeries();
    }

    /**
     * Wählt das dem übergebenen {@link Location} entsprechende {@link Library} aus, falls diese Nahe
     * genug ist.
     *
     * @param loc Location für die das nahegelegenste Gebäude gefunden werden soll.
     * @return Wurde die Bibliothek ausgewählt?
     */
    private boolean selectNearestLibrary(Location loc) {
        // A linear scan keeps the strictly closest library, so on equal distances the earlier one
        // in the list wins. An empty list leaves nearest null, and the method returns false.
        float nearestDistance = Float.POSITIVE_INFINITY;
        Library nearest = null;
        for (Library library : libraries) {
            float distance = loc.distanceTo(library.location);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = library;
            }
            Log.d("BibliothekActivity", "Abstand zu " + library.id + ": " + Float.toString(distance) + " Radius: " + Float.toString(library.location.getAccuracy() + 25.f));
        }
        // Accepted only within the library location's own accuracy plus 25 m. An accuracy of 50
        // gives a 75 m radius. The selection goes through the spinner listener, which sets
        // selectedLibrary and refreshes the views.
        if (nearest != null && nearestDistance < nearest.location.getAccuracy() + 25.f) {
            Log.d("BibliothekActivity", "nahe " + nearest.toString());
            librarySpinner.setSelection(libraries.indexOf(nearest));
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bibliothek);

        isFirstLaunch = savedInstanceState == null;

        // Toolbar initialisieren
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // ActionBar initialisieren
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is not null here because setSupportActionBar was just called with
        // the toolbar.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        librarySpinner = findViewById(R.id.spinner);
        fab = findViewById(R.id.fab);

        // On failure the activity finishes and returns, so nothing below ever runs with libraries
        // null.
        try {
            libraries = Library.getAll(this);
        } catch (IOException e) {
            AlertDialog dialog = new AlertDialog.Builder(BibliothekActivity.this).create();
            dialog.setTitle("Fehler!");
            dialog.setMessage("Gebäudeliste konnte nicht geladen werden.");
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Zurück", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            finish();
            return;
        }

        locationTracker = new LocationChecker(this);
        locationTracker.addObserver(this);

        // Hinzufügen zum Dropdown-Menu
        librarySpinner.setAdapter(new LibraryAdapter(toolbar.getContext(), libraries));
        // A Spinner also fires this for its initial position 0 after layout, so the first library
        // is shown even when nothing else selects one.
        librarySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedLibrary = libraries.get(position);
                showLibrary(selectedLibrary);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A saved id takes precedence over the intent's, so a recreated activity restores the last
        // pick. Both use the key "library", which onSaveInstanceState writes.
        String libraryId;
        if (savedInstanceState != null) {
            libraryId = savedInstanceState.getString("library");
        } else {
            libraryId = getIntent().getStringExtra("library");
        }
        if (libraryId != null) {
            try {
                Library lib = Library.findById(libraryId, this);
                int index = libraries.indexOf(lib);
                // This is skipped when the spinner already sits at that position.
                if (index != librarySpinner.getSelectedItemPosition()) {
                    librarySpinner.setSelection(index);
                }
                // An explicitly requested library thus wins over the location pick in onStart.
                isFirstLaunch = false;
            } catch (IOException e) {
                Log.e("BibliothekActivity", "Fehler bei Laden von Bibliothek", e);
            }
        }

        // Standort Ermittlung
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GPS being off is checked before the location. In that case a Snackbar links to
                // the location settings. With GPS on but no fix yet, a short toast appears.
                // Otherwise the nearest library is selected if it is within range, and nothing
                // happens if none is.
                Location loc = locationTracker.getLocation();
                if (!locationTracker.isGpsEnabled()) {
                    Snackbar
                            .make(view, "GPS ist nicht verfügbar.", Snackbar.LENGTH_LONG)
                            .setAction("Aktivieren", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            }).show();
                } else if (loc == null) {
                    Toast.makeText(getApplicationContext(), "Standort noch nicht ermittelt.", Toast.LENGTH_SHORT).show();
                } else {
                    selectNearestLibrary(loc);
                }
            }
        });

    }

    /**
     * Requires a selected library. With latitude 50.73 and longitude 7.1 the URI is
     * "geo:50.73,7.1?z=17". The opaque part is passed as already encoded, so ',' and '?' stay
     * literal.
     */
    public void onMapClick(View mapButton) {

        // Koordinaten holen
        String latitude = Double.toString(selectedLibrary.location.getLatitude());
        String longitude = Double.toString(selectedLibrary.location.getLongitude());
        String zoom = "17";

        String location = latitude + ',' + longitude;

        //URI mit verwendung des geo-Intents erzeugen
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("geo");
        builder.encodedOpaquePart(location + "?z=" + zoom);
        Log.d("URI", builder.build().toString());

        Intent map = new Intent(Intent.ACTION_VIEW);
        map.setData(builder.build());

        // If no app handles geo URIs, the tap is ignored. The resolveActivity check keeps
        // startActivity from being called with no target.
        if (map.resolveActivity(getPackageManager()) != null) {
            startActivity(map);
        }

    }

    @Override
        protected void onPause() {
            super.onPause();
            // The tracker is paused and resumed with the activity's foreground state, and it is
            // started and stopped with the activity's visibility.
            locationTracker.pause();
        }

        @Override
        protected void onResume() {
            super.onResume();
            locationTracker.resume();
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
            // The id is saved only when a library is selected. onCreate reads it back under the
            // same key.
            if (selectedLibrary != null) {
                savedInstanceState.putString("library", selectedLibrary.id);
            }
        }

        @Override
        protected void onStart() {
            super.onStart();


            locationTracker.start();
            // Hier verfügbare Position bereits bekannt?
            Location l = locationTracker.getLocation();
            Log.d("BibliothekActivity", l != null ? "initial location: " + l.toString() : "initial location: null");

            // The automatic pick needs a location that is already known. Otherwise the user has to
            // use the FAB. It runs on the first start only, so a later start keeps the user's pick.
            if (isFirstLaunch) {
                l = locationTracker.getLocation();
                if (l != null) {
                    selectNearestLibrary(l);
                }
                isFirstLaunch = false;
            }

            // A new task is created on every start, since an AsyncTask instance can execute only
            // once. Each return to the foreground therefore downloads today's file again.
            LoadLibraryTask loadTask = new LoadLibraryTask();
            loadTask.execute();
        }

        @Override
        protected void onStop() {
            super.onStop();
            locationTracker.stop();
        }

        // Webseite der gewählten Bibliothek aufrufen
        public void onWebClick(View webButton) {
            Intent visitWeb = new Intent(Intent.ACTION_VIEW);
            // The library's website value is used as the intent data as it is, and a selected
            // library is required.
            visitWeb.setData(selectedLibrary.website);

            if (visitWeb.resolveActivity(getPackageManager()) != null) {
                startActivity(visitWeb);
            }
        }

        @Override
        public void update(Observable observable, Object data) {
            // Only the location tracker's notifications are handled. Non-null data tints the FAB
            // with the accent colour, and null tints it with the inactive colour.
            if (observable == locationTracker) {
                // update location based ui
                int stateID = data != null ? R.color.colorAccent : R.color.colorInactiveFab;
                ColorStateList color;
                // Context.getColorStateList exists from API 23. Older versions go through
                // Resources instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    color = getColorStateList(stateID);
                } else {
                    color = getResources().getColorStateList(stateID);
                }
                fab.setBackgroundTintList(color);
            }
        }

        /**
         * Downloads today's data file into the bibampel cache directory. onPreExecute runs on the
         * UI thread before doInBackground and sets date and outputFile, both of which the download
         * needs. The result is the HTTP status, -2 for a connection failure, or -1 for any other
         * exception. onPostExecute turns that result into either a graph refresh or a toast.
         */
        class LoadLibraryTask extends AsyncTask<Void, Void, Integer> {

            private final String baseUrl = "https://server.studentenschaft.example/app-backend/bibampel/";
            private final File cacheDir = new File(getCacheDir(), "bibampel");
            /**
             * The zero-padded year-month-day string is used both as the URL suffix and as the
             * cache file name, so each day gets its own file.
             */
            private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
            private Date date;
            private File outputFile;

            @Override
            protected Integer doInBackground(Void... voids) {
                int responseCode;
                try {
                    // Netzwerkverbindung aufbauen
                    URL url = new URL(baseUrl + dateFormat.format(date));
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setUseCaches(true);
                    urlConnection.setDoOutput(false);
                    urlConnection.setDoInput(true);
                    urlConnection.connect();

                    // HTTP-Response auswerten
                    responseCode = urlConnection.getResponseCode();
                    // Only 2xx responses write the file. Other codes are still returned, so
                    // onPostExecute can pick a message.
                    if (responseCode >= 200 && responseCode < 300) {
                        // Daten kopieren
                        InputStream input = new BufferedInputStream(url.openStream());
                        OutputStream output = new FileOutputStream(outputFile);

                        // Copies the data in 1024-byte chunks. read returns -1 at the end of the
                        // stream, and it can return fewer bytes than the buffer holds, so only
                        // count bytes are written each time.
                        byte data[] = new byte[1024];
                        int count;

                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }

                        output.flush();
                        output.close();
                        input.close();
                    }

                    // Beenden der Verbindung
                    urlConnection.disconnect();

                } catch (ConnectException e) {
                    Log.d("LoadBibAmpelAsync", "Verbindungsfehler", e);
                    responseCode = -2;
                } catch (Exception e) {
                    Log.d("LoadBibAmpelAsync", "Exception", e);
                    responseCode = -1;
                }
                return responseCode;
            }

            @Override
            protected void onPostExecute(Integer responseCode) {
                // Textviews und Graph aktualisieren
                if (responseCode >= 200 && responseCode < 300) {
                    // Alles okay
                    updateSeries();
                } else {
                    // Fehlerfall
                    Log.d("LoadBibAmpelAsync", "HTTP Error: " + Integer.toString(responseCode));  // Log with HTTP-Error-Code
                    String toastText;
                    switch(responseCode) {
                        case -2:    // Verbindungsfehler
                            toastText = getString(R.string.error_keine_verbindung_bibampel);
                            break;
                        case 500:
                            toastText = getString(R.string.error_serverfehler);
                            break;
                        default:
                            toastText = getString(R.string.error_unbekannter_fehler);
                    }
                    Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
                }
                // Ladeanzeige ausblenden
                findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Heutiges Datum
                date = Calendar.getInstance().getTime();

                // Datei zum beschreiben für AsyncTask laden
                outputFile = new File(cacheDir, dateFormat.format(date) + ".json");

                // Anzeigen der Ladeanzeige
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                // Sicherstellen, dass Cache-Verzeichnis existiert
                if(!cacheDir.exists() && !cacheDir.mkdir() && !cacheDir.isDirectory()) {
                    Log.e("BibliothekActivity", "Cache-Verzeichnis konnte nicht angelegt werden!");
                }
            }
        }

        /**
         * Holds only the names, in the order of libraries, so a spinner position maps back via
         * libraries.get(position). The helper inflates drop-down rows with the theme the spinner
         * sets.
         */
        private static class LibraryAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter {

            private final ThemedSpinnerAdapter.Helper themeHelper;

            public LibraryAdapter(Context context, Collection<Library> libraries) {
                super(context, android.R.layout.simple_list_item_1);
                this.themeHelper = new ThemedSpinnerAdapter.Helper(context);
                for (Library l : libraries) {
                    add(l.name);
                }
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;

                // Reuses a recycled row when one is given; otherwise it inflates
                // simple_list_item_1 with the helper's themed inflater. Either way, text1 gets the
                // name at that position.
                if (convertView == null) {
                    LayoutInflater inflater = themeHelper.getDropDownViewInflater();

                    view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                } else {
                    view = convertView;
                }

                TextView textView = view.findViewById(android.R.id.text1);
                textView.setText(getItem(position));

                return view;
            }

            @Override
            public Resources.Theme getDropDownViewTheme() {
                return themeHelper.getDropDownViewTheme();
            }

            @Override
            public void setDropDownViewTheme(Resources.Theme theme) {
                themeHelper.setDropDownViewTheme(theme);
            }
        }
}
