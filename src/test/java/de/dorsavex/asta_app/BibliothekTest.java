/*
 * Robolectric tests for the library screen: it picks a library from a GPS fix, fills a graph with
 * three series from a cached day file, and links to a map and a website. setUp starts StubServer
 * and grants fine location, and fixNorthOf pushes simulated fixes through the shadow
 * LocationManager. startAndLoad builds the activity and blocks until the progress bar hides, so
 * each test's asserts run on loaded data. The points helpers turn a graph series or a JSON hour
 * map into the same "x=y" text, so the screen can be compared with the downloaded file. The last
 * test calls Library.loadCachedData directly against hand-written cache files.
 */
package de.dorsavex.asta_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import app.campus.Library;
import app.graph.LineGraphSeries;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BibliothekTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private LocationManager locationManager;
	/**
	 * Grows by five seconds with every fix and is never reset within a test, so each simulated fix
	 * is newer than the one before.
	 */
	private long elapsedNanos;
	private ActivityController<BibliothekActivity> controller;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Without this grant the activity could not receive the fixes that fixNorthOf simulates.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** A GPS fix the given metres north of the library. */
	private void fixNorthOf(String libraryId, double metres) throws Exception {
		Location library = Library.findById(libraryId, app).location;
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// Dividing by 111200 turns metres into degrees of latitude, so 10 m adds about 0.00009
		// degrees; longitude stays put, so the fix lies due north.
		fix.setLatitude(library.getLatitude() + metres / 111_200);
		fix.setLongitude(library.getLongitude());
		fix.setElapsedRealtimeNanos(elapsedNanos += 5_000_000_000L); // fixes reach a listener at most every 3 s
		shadowOf(locationManager).simulateLocation(fix);
		// Idling the main looper delivers the queued fix to listeners before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private BibliothekActivity startAndLoad() throws Exception {
		// setup() runs create, start and resume, which is what starts the download.
		controller = Robolectric.buildActivity(BibliothekActivity.class).setup();
		BibliothekActivity activity = controller.get();
		// The progress bar turning INVISIBLE marks the end of the load, so later asserts see the
		// filled graph and spinner.
		StubServer.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
		return activity;
	}

	private static String points(Series<?> series) {
		StringBuilder s = new StringBuilder();
		// The range from -1e9 to 1e9 covers every hour, so all points are read; for example the
		// maximum line gives "7.0=450.0 24.0=450.0".
		for (Iterator<?> it = series.getValues(-1e9, 1e9); it.hasNext(); ) {
			DataPointInterface p = (DataPointInterface) it.next();
			s.append(' ').append(p.getX()).append('=').append(p.getY());
		}
		return s.toString().trim();
	}

	/** The file's points after the hour {@code after}, as {@link #points} writes them. */
	private static String points(JSONObject hours, double after) throws Exception {
		StringBuilder s = new StringBuilder();
		for (Iterator<String> it = hours.keys(); it.hasNext(); ) {
			String hour = it.next();
			// Only hours strictly after the given hour count, so -1 keeps every key, and 10 drops
			// the point at hour 10 that the WLAN series already supplies.
			if (Integer.parseInt(hour) > after)
				s.append(' ').append((double) Integer.parseInt(hour)).append('=').append(hours.getDouble(hour));
		}
		return s.toString().trim();
	}

	private static int tint(View fab) {
		// Reads the default colour of the button's background tint, which is the colour the
		// activity switches between inactive and accent.
		return ((FloatingActionButton) fab).getBackgroundTintList().getDefaultColor();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Clicks the view showing this text. */
	static void click(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first match, so it throws if no view shows the text.
		found.get(0).performClick();
	}

	/** An app that shows geo: and https: links. */
	static void registerViewer(Application app) throws Exception {
		// The filter takes both schemes, so the geo: map link and the https: website link each
		// find an activity to resolve to.
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("geo");
		filter.addDataScheme("https");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	@Test
	public void locationPicksLibraryAndTodaysFileFillsTheGraph() throws Exception {
		// The fix is placed before the activity starts, so the first load already knows the
		// position.
		fixNorthOf("ulb_mnl", 10);
		BibliothekActivity activity = startAndLoad();
		View screen = activity.getWindow().getDecorView();
		Spinner spinner = activity.findViewById(R.id.spinner);
		assertEquals(2, spinner.getCount());
		assertEquals("ULB Zweigbibliothek MNL", spinner.getSelectedItem());
		assertEquals("Nussallee 15a\n53115 Bonn", text(screen, R.id.buildingaddress_label));
		assertEquals(ContextCompat.getColor(app, R.color.colorAccent), tint(activity.findViewById(R.id.fab)));

		// The maximum, the downloaded WLAN points and the prediction from the last WLAN point to 0 at 24:00 (the
		// stand-in splits today at the current hour).
		File file = new File(activity.getCacheDir(), "bibampel").listFiles()[0];
		// The cache folder is expected to hold just the one file for today; its "ulb_mnl" entry
		// gives the points the graph should show.
		JSONObject day = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getJSONObject("ulb_mnl");
		String wlan = day.has("wlan") ? points(day.getJSONObject("wlan"), -1) : "";
		// The last WLAN point, such as "10.0=30.0", is where the prediction line joins on; with no
		// WLAN points lastIndexOf gives -1 and joint is "".
		String joint = wlan.substring(wlan.lastIndexOf(' ') + 1);
		// For example, WLAN at 8, 9 and 10 with predictions at 10, 11 and 12 gives "10.0=30.0
		// 11.0=40.0 12.0=50.0 24.0=0.0"; with no joint, the trim and the replace remove the stray
		// spaces.
		String pred = !day.has("pred") ? "" : (joint + " " + points(day.getJSONObject("pred"),
				joint.isEmpty() ? -1 : Double.parseDouble(joint.split("=")[0])) + " 24.0=0.0").trim().replace("  ", " ");
		GraphView graph = activity.findViewById(R.id.graph);
		assertEquals(3, graph.getSeries().size());
		assertEquals("7.0=450.0 24.0=450.0", points(graph.getSeries().get(0)));
		assertEquals(wlan, points(graph.getSeries().get(1)));
		assertEquals(pred, points(graph.getSeries().get(2)));

		registerViewer(app);
		click(screen, "Karte");
		click(activity.getWindow().getDecorView(), "Karte");
		String geo = shadowOf(activity).getNextStartedActivity().getDataString();
		// Only the leading digits of the coordinates are pinned, and the zoom must be 17.
		assertTrue(geo, geo.matches("geo:50\\.726\\d*,7\\.085\\d*\\?z=17"));
		click(screen, "Webseite");
		assertEquals("https://www.ulb.uni-bonn.de/", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void fabWithoutFixOrGpsSaysSo() throws Exception {
		BibliothekActivity activity = startAndLoad();
		View fab = activity.findViewById(R.id.fab);
		// Before any fix arrives, the button shows the inactive colour.
		assertEquals(ContextCompat.getColor(app, R.color.colorInactiveFab), tint(fab));
		fab.performClick();
		assertEquals("Standort noch nicht ermittelt.", ShadowToast.getTextOfLatestToast());

		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Idling delivers the provider-disabled change to the activity before the next click.
		shadowOf(Looper.getMainLooper()).idle();
		fab.performClick();
		// The snackbar is waited for because it may appear only after the click has been handled.
		StubServer.waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null);
		assertEquals("GPS ist nicht verfügbar.", text(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text));
		activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		// The snackbar action opens the system location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void fabPicksLibraryOnlyWithinItsAccuracyPlus25m() throws Exception {
		BibliothekActivity activity = startAndLoad();
		Spinner spinner = activity.findViewById(R.id.spinner);
		// With no fix yet, the spinner stays on its first entry.
		assertEquals(0, spinner.getSelectedItemPosition());

		// Being 90 m away lies 5 m outside the 85 m allowed, so the selection stays put, although
		// the button turns to the accent colour because a fix now exists.
		fixNorthOf("ulb_mnl", 90); // radius 60 + 25 m
		activity.findViewById(R.id.fab).performClick();
		assertEquals(0, spinner.getSelectedItemPosition());
		assertEquals(ContextCompat.getColor(app, R.color.colorAccent), tint(activity.findViewById(R.id.fab)));

		// Being 80 m away lies 5 m inside the limit, so the click switches to the second entry.
		fixNorthOf("ulb_mnl", 80);
		activity.findViewById(R.id.fab).performClick();
		assertEquals(1, spinner.getSelectedItemPosition());

		spinner.setSelection(0); // a pick by hand stays when the user comes back
		// The full pause-to-resume cycle mimics the user leaving and coming back.
		controller.pause().stop().restart().start().resume();
		assertEquals(0, spinner.getSelectedItemPosition());
		// Waits for the progress bar to hide again before the test ends.
		StubServer.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
	}

	@Test
	public void downloadThatCannotBeStoredGivesToast() throws Exception {
		// Because a plain file sits where the folder should go, the downloaded data cannot be
		// written under it.
		new File(app.getCacheDir(), "bibampel").createNewFile(); // a file where the cache folder belongs
		BibliothekActivity activity = startAndLoad();
		assertEquals(activity.getString(R.string.error_unbekannter_fehler), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cachedDataTakesOnlyTheLibrarysEntryAndJoinsThePrediction() throws Exception {
		Library zb = Library.findById("ulb_zb", app);
		// The day passed to loadCachedData matches the name of the cache file written below.
		Date day = new GregorianCalendar(2020, 0, 15, 12, 0).getTime();
		File file = new File(app.getCacheDir(), "bibampel/2020-01-15.json");
		file.getParentFile().mkdirs();
		// Both series start with a dummy point, so the empty result shows that loadCachedData
		// clears them when no file exists.
		LineGraphSeries<DataPoint> wlan = new LineGraphSeries<>(new DataPoint[] {new DataPoint(1, 1)});
		LineGraphSeries<DataPoint> pred = new LineGraphSeries<>(new DataPoint[] {new DataPoint(1, 1)});
		zb.loadCachedData(app, day, wlan, pred); // no file
		assertEquals("", points(wlan) + points(pred));

		// The first file has only another library's entry, the second has WLAN and prediction
		// points, and the third has predictions only, so the prediction starts at its own first
		// point with no joint.
		String[] files = {"{'ulb_mnl': {'wlan': {'8': 5}, 'pred': {'9': 6}}}",
				"{'ulb_zb': {'wlan': {'8': 10, '9': 20, '10': 30}, 'pred': {'10': 30, '11': 40, '12': 50}}}",
				"{'ulb_zb': {'pred': {'9': 20, '12': 50}}}"};
		String[] expected = {" | ", "8.0=10.0 9.0=20.0 10.0=30.0 | 10.0=30.0 11.0=40.0 12.0=50.0 24.0=0.0",
				" | 9.0=20.0 12.0=50.0 24.0=0.0"};
		for (int i = 0; i < files.length; i++) {
			try (FileWriter w = new FileWriter(file)) {
				// The single quotes are turned into double quotes to make valid JSON.
				w.write(files[i].replace('\'', '"'));
			}
			zb.loadCachedData(app, day, wlan, pred);
			assertEquals(expected[i], points(wlan) + " | " + points(pred));
		}
	}
}
