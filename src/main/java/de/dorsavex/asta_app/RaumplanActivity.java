/*
 * Shows a spinner of campus buildings from Building.getAll and lists the selected building's room
 * information in a ListView through BuildingInfoAdapter. A LocationChecker, observed by this
 * activity, is started, paused, resumed and stopped along with the activity's lifecycle, and its
 * notifications recolour the floating button. The building shown comes from saved state, from the
 * intent extra "building", or, on a fresh start where no intent building was found, from the
 * building nearest the current fix in onStart. The floating button repeats that nearest-building
 * lookup on demand, and onMapClick and onWebClick hand the selected building to a map or web app.
 */
package de.dorsavex.asta_app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ThemedSpinnerAdapter;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.campus.Building;
import app.campus.BuildingInfoAdapter;

/**
 * Activity für Raumpläne
 */
public class RaumplanActivity extends AppCompatActivity implements Observer {
    /**
     * Metres added to a building's location accuracy to form the radius within which the user
     * counts as being at that building; for example, an accuracy of 40 gives a radius of 65 m.
     */
    private static final float GPS_CHECKROUND_EXTRA_RADIUS = 25;

    /**
     * Loaded once in onCreate; spinner positions index straight into this list, so its order must
     * match the order BuildingAdapter adds names in.
     */
    private List<Building> buildings;
    /**
     * Set only by the spinner listener, so it stays null until a first selection; onMapClick,
     * onWebClick and onSaveInstanceState read it.
     */
    private Building selectedBuilding;
    /**
     * True only for a fresh creation with no found intent building; onStart consumes it once and
     * clears it.
     */
    private boolean scrollToLocation;
    private LocationChecker locationTracker;

    private Spinner buildingSpinner;
    private ListView roomList;
    private FloatingActionButton fab;

    /**
     * Versuche, aus der Liste aller Gebäude das nächstgelegene zu finden.
     *
     * @param location Aktuelle Position
     * @return true, wenn ein nahes Gebäude gefunden wurde, false, wenn kein Gebäude in der Nähe ist.
     */
    private boolean selectNearestBuilding(Location location) {
        // Keeps the building with the smallest distance, then accepts it only if that distance is
        // inside its accuracy plus the extra radius. Example: nearest at 60 m with accuracy 40
        // gives 60 < 65, so it is selected and true returned; at 70 m the selection stays
        // unchanged and false is returned. An empty list leaves nearest null and returns false.
        Building nearest = null;
        float nearestDistance = Float.POSITIVE_INFINITY;

        for (Building building : buildings) {
            float distance = location.distanceTo(building.location);
            if (distance < nearestDistance) {
                nearest = building;
                nearestDistance = distance;
            }

            Log.d(RaumplanActivity.class.getSimpleName(),
                    "Abstand zu " + building.id +
                            ": " + Float.toString(distance) +
                            " Radius: " + Float.toString(building.location.getAccuracy() + GPS_CHECKROUND_EXTRA_RADIUS));
        }

        if (nearest != null) {
            if (nearestDistance < nearest.location.getAccuracy() + GPS_CHECKROUND_EXTRA_RADIUS) {
                Log.d(RaumplanActivity.class.getSimpleName(), "nahe " + nearest.toString());
                // Moving the spinner fires its selection listener when the position changes, which
                // updates selectedBuilding and replaces the room list adapter.
                buildingSpinner.setSelection(buildings.indexOf(nearest));
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raumplan);

        // Nur beim ersten Start (nicht bei Activity-Neustarts) wird zur
        // Position des Standorts gescrollt. Außerdem wird unten geprüft, ob
        // ein Intent vorgibt, welches Gebäude ausgewählt wird.
        scrollToLocation = savedInstanceState == null;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // The toolbar was installed as support action bar just above, so getSupportActionBar is
        // expected to return it here.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        roomList = findViewById(R.id.raumplan_container);
        buildingSpinner = findViewById(R.id.spinner);
        fab = findViewById(R.id.fab);

        // View nested scrolling exists only from Lollipop on, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            roomList.setNestedScrollingEnabled(true);
        }

        // On failure a dialog is shown and the activity finishes; the return keeps the rest of
        // onCreate from using the null list.
        try {
            buildings = Building.getAll(this);
        } catch (IOException e) {
            AlertDialog adb = new AlertDialog.Builder(this).create();
            adb.setTitle("Fehler!");
            adb.setMessage("Gebäudeliste konnte nicht geladen werden.");
            adb.setButton(DialogInterface.BUTTON_NEUTRAL, "Zurück", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            adb.show();
            finish();
            return;
        }

        // Must exist before onStart, onResume and the spinner listener, which all use it.
        locationTracker = new LocationChecker(this);
        locationTracker.addObserver(this);
        // Uses the toolbar's context so the dropdown rows pick up the toolbar's theme.
        buildingSpinner.setAdapter(new BuildingAdapter(toolbar.getContext(), buildings));

        buildingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedBuilding = buildings.get(position);
                // A new adapter per selection, sharing the same location tracker.
                roomList.setAdapter(new BuildingInfoAdapter(RaumplanActivity.this,
                        selectedBuilding, locationTracker));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        String buildingId;

        // der String in savedInstanceState ist der aktuell angezeigte String (und
        // darf übernommen werden). Wenn savedInstanceState == null ist, kommen
        // wir aus einer externen Quelle (hier: Intent)
        if (savedInstanceState != null)
            buildingId = savedInstanceState.getString("building");
        else
            buildingId = getIntent().getStringExtra("building");

        // A building from saved state or intent turns off the location-based pick in onStart, so
        // an explicit building wins over the nearest one; if the lookup throws, the flag keeps its
        // value and only an error is logged.
        if (buildingId != null) {
            try {
                int pos = buildings.indexOf(Building.findById(buildingId, this));

                // Only moves the spinner if the building is not already at that position.
                if (pos != buildingSpinner.getSelectedItemPosition()) {
                    buildingSpinner.setSelection(pos);
                }

                scrollToLocation = false;
            } catch (IOException e) {
                Log.e("RaumplanActivity", "Fehler bei Laden von Gebäude", e);
            }
        }

        // Checks in order: GPS off offers the location settings, no fix yet shows a short hint,
        // otherwise the nearest building is tried.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location loc = locationTracker.getLocation();
                if (!locationTracker.isGpsEnabled()) {
                    Snackbar.make(v, "GPS ist nicht verfügbar.", Snackbar.LENGTH_LONG)
                            .setAction("Aktivieren", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                            .show();
                } else if (loc == null) {
                    Toast.makeText(getApplicationContext(), "Standort noch nicht ermittelt.", Toast.LENGTH_SHORT).show();
                } else if (selectNearestBuilding(loc)) {
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            roomList.smoothScrollToPositionFromTop(1, 0);
                        }
                    }, 100);
                } else {
                    Toast.makeText(getApplicationContext(), "Für deinen aktuellen Standort haben wir leider keinen Raumplan.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Holds only building names, in the order of the given collection, so a spinner position
     * equals the index in buildings; the helper supplies a dropdown theme that may differ from the
     * adapter's context.
     */
    private static class BuildingAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter {
        private final ThemedSpinnerAdapter.Helper themeHelper;

        public BuildingAdapter(Context context, Collection<Building> buildings) {
            super(context, android.R.layout.simple_list_item_1);
            themeHelper = new ThemedSpinnerAdapter.Helper(context);

            for (Building building : buildings) {
                add(building.name);
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Reuses a given row and only inflates a new one, with the themed inflater, when none
            // is passed.
            if (convertView == null) {
                convertView = themeHelper.getDropDownViewInflater()
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position));

            return convertView;
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            return this.themeHelper.getDropDownViewTheme();
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            themeHelper.setDropDownViewTheme(theme);
        }
    }

    public void onMapClick(View view) {
        // Builds an opaque geo URI of the form "lat,lon?z=17", for example "geo:52.5,13.4?z=17",
        // and starts the viewer only if some app can handle it.
        String loc = Double.toString(selectedBuilding.location.getLatitude()) +
                "," +
                Double.toString(selectedBuilding.location.getLongitude());

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("geo");
        uriBuilder.encodedOpaquePart(loc + "?z=17");
        Log.d("URI", uriBuilder.build().toString());

        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        mapIntent.setData(uriBuilder.build());
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationTracker.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        locationTracker.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (selectedBuilding != null)
            outState.putString("building", selectedBuilding.id);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The tracker is started before reading a fix; a null fix here means none is known yet.
        locationTracker.start();

        Location loc = locationTracker.getLocation();
        Log.d(RaumplanActivity.class.getSimpleName(), (loc != null ? "initial location: " + loc.toString() : "initial location: null"));

        // Only on the first start after creation and when no building was given, so a later
        // start keeps the user's pick. Without a fix yet, nothing is selected.
        if (scrollToLocation) {
            loc = locationTracker.getLocation();
            if (loc != null)
                selectNearestBuilding(loc);
            scrollToLocation = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationTracker.stop();
    }

    /**
     * Opens the building's website only if some app can handle it.
     */
    public void onWebClick(View view) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(selectedBuilding.website);

        if (webIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(webIntent);
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // A null argument selects the inactive colour, any other value the accent colour.
        if (observable == locationTracker) {
            // Ändere die Hintergrundfarbe des Floating Action Buttons abhängig von
            // der Verfügbarkeit des GPS-Moduls.
            int resource = (o == null ? R.color.colorInactiveFab : R.color.colorAccent);
            ColorStateList colorStateList;

            // Context.getColorStateList exists only from Marshmallow on; older devices use the
            // Resources variant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                colorStateList = getColorStateList(resource);
            else
                colorStateList = getResources().getColorStateList(resource);

            fab.setBackgroundTintList(colorStateList);
        }
    }
}
