/*
 * Robolectric tests for the room plan screen and the location pieces behind it. They cover
 * RaumplanActivity choosing a building from the location, LocationImageView keeping its marker
 * point, Building mapping coordinates to image pixels and naming floors, and LocationChecker
 * choosing between GPS and network fixes and notifying observers. Fine location permission is
 * granted before every test, and fixes are fed through the shadow LocationManager and followed by
 * idle so callbacks posted for them run. The text, click and registerViewer helpers come from
 * BibliothekTest.
 */
package de.dorsavex.asta_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import app.campus.Building;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RaumplanTest {
	private static final String GPS = LocationManager.GPS_PROVIDER, NETWORK = LocationManager.NETWORK_PROVIDER;
	private final Application app = RuntimeEnvironment.getApplication();
	private LocationManager locationManager;

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The time is in milliseconds; the tests space live fixes 4000 ms apart, above the interval
	 * noted below.
	 */
	private static Location at(String provider, double lat, double lon, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(time);
		l.setElapsedRealtimeNanos(time * 1_000_000); // fixes reach a listener at most every 3 s
		return l;
	}

	private static PointF marker(ListView list, int row) throws Exception {
		// Reads the private point field of the row's floor plan view; rows are indexed by adapter
		// position minus the first visible position.
		Field point = LocationImageView.class.getDeclaredField("point");
		point.setAccessible(true);
		View rowView = list.getChildAt(row - list.getFirstVisiblePosition());
		return (PointF) point.get(rowView.findViewById(R.id.raumplan_floor_plan));
	}

	private void fix(Location location) {
		shadowOf(locationManager).simulateLocation(location);
		idle();
	}

	private static void idle() {
		// Advances the main looper's clock by one second, running every task due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void locationPicksBuildingMarksPlansAndFabScrollsToIt() throws Exception {
		// The location is set before setup so the activity finds it as it starts.
		Location inJuridicum = at(GPS, 50.7297, 7.1084, 1000);
		shadowOf(locationManager).simulateLocation(inJuridicum);
		ActivityController<RaumplanActivity> controller = Robolectric.buildActivity(RaumplanActivity.class).setup();
		RaumplanActivity activity = controller.get();
		idle();
		Spinner spinner = activity.findViewById(R.id.spinner);
		ListView list = activity.findViewById(R.id.raumplan_container);
		Building juridicum = Building.findById("juridicum", app);
		// The test expects two buildings with Juridicum chosen, and five rows: the address row
		// plus one per floor, with the lowest floor in row 1 carrying the marker.
		assertEquals(2, spinner.getCount());
		assertEquals("Juridicum", spinner.getSelectedItem());
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(juridicum.address, BibliothekTest.text(list.getChildAt(0), R.id.raumplan_address));
		assertEquals("1. Untergeschoss", BibliothekTest.text(list.getChildAt(1), R.id.raumplan_floor_label));
		assertEquals(juridicum.toImagePoint(inJuridicum), marker(list, 1));
		LocationImageView plan = list.getChildAt(1).findViewById(R.id.raumplan_floor_plan);
		// waitFor polls until the plan image is loaded; its source size must equal
		// Building.imageSize.
		StubServer.waitFor(plan::isReady); // the floor's plan, as large as Building.imageSize says
		assertEquals(juridicum.imageSize, new Rect(0, 0, plan.getSWidth(), plan.getSHeight()));

		// The marker follows the location.
		Location moved = at(GPS, 50.7299, 7.1080, 5000);
		fix(moved);
		assertEquals(juridicum.toImagePoint(moved), marker(list, 1));

		BibliothekTest.registerViewer(app);
		BibliothekTest.click(list.getChildAt(0), "Karte");
		String geo = shadowOf(activity).getNextStartedActivity().getDataString();
		// The map link is a geo URI at the building's coordinates with zoom 17; the pattern allows
		// any further digits.
		assertTrue(geo, geo.matches("geo:50\\.729\\d*,7\\.108\\d*\\?z=17"));
		BibliothekTest.click(list.getChildAt(0), "Webseite");
		assertEquals("https://www.jura.uni-bonn.de/", shadowOf(activity).getNextStartedActivity().getDataString());

		// The FAB picks the nearest building and scrolls to its first floor.
		fix(at(GPS, 50.7339, 7.1022, 9000));
		activity.findViewById(R.id.fab).performClick();
		idle();
		assertEquals("Hauptgebäude", spinner.getSelectedItem());
		View firstFloor = list.getChildAt(1 - list.getFirstVisiblePosition());
		assertEquals(0, firstFloor.getTop());
		assertEquals("Erdgeschoss", BibliothekTest.text(firstFloor, R.id.raumplan_floor_label));

		// A fix near no building shows a toast and keeps the current selection.
		fix(at(GPS, 50.70, 7.05, 13000));
		activity.findViewById(R.id.fab).performClick();
		assertEquals("Für deinen aktuellen Standort haben wir leider keinen Raumplan.", ShadowToast.getTextOfLatestToast());
		assertEquals("Hauptgebäude", spinner.getSelectedItem());

		// the building picked stays when the user comes back inside another one
		fix(at(GPS, 50.7297, 7.1084, 17000));
		// Even after a restart with a fix inside Juridicum, the building picked with the FAB stays
		// selected.
		controller.pause().stop().restart().start().resume();
		assertEquals("Hauptgebäude", spinner.getSelectedItem());
	}

	@Test
	public void markerKeepsItsPointWhileThePlanIsNotLoaded() {
		// The view has no image loaded; the test expects layout and draw to leave the passed
		// PointF's values untouched.
		LocationImageView plan = new LocationImageView(app, null);
		PointF point = new PointF(120, 80);
		plan.setPointF(point);
		plan.layout(0, 0, 100, 100);
		plan.draw(new Canvas());
		assertEquals(new PointF(120, 80), point);
	}

	/**
	 * Allows one pixel of rounding on each axis.
	 */
	private static void assertNear(float x, float y, PointF p) {
		assertEquals(x, p.x, 1);
		assertEquals(y, p.y, 1);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // Building maps with Matrix.setPolyToPoly
	public void buildingMapsCornersToImageAndNamesFloors() throws Exception {
		Building b = Building.findById("juridicum", app);
		// The four corner coordinates must land on the corners of a 500 by 440 image, clockwise
		// from top left.
		assertNear(0, 0, b.toImagePoint(at(GPS, 50.7302, 7.1075, 0)));
		assertNear(500, 0, b.toImagePoint(at(GPS, 50.7302, 7.1093, 0)));
		assertNear(500, 440, b.toImagePoint(at(GPS, 50.7292, 7.1093, 0)));
		assertNear(0, 440, b.toImagePoint(at(GPS, 50.7292, 7.1075, 0)));

		List<String> labels = new ArrayList<>();
		for (Building.Floor floor : b.floors)
			labels.add(floor.label);
		assertEquals(Arrays.asList("1. Untergeschoss", "Erdgeschoss", "1. Obergeschoss", "2. Obergeschoss"), labels);

		// Centre of the corners; the accuracy reaches the corners.
		assertEquals(50.7297, b.location.getLatitude(), 1e-5);
		assertEquals(7.1084, b.location.getLongitude(), 1e-5);
		float[] diagonal = new float[1];
		Location.distanceBetween(50.7302, 7.1075, 50.7292, 7.1093, diagonal);
		assertEquals(diagonal[0] / 2, b.location.getAccuracy(), 1);
	}

	/** A checker that writes the time of each location it reports (or null) into seen. */
	private LocationChecker checker(List<Object> seen) {
		// The checker gets an activity that is created but not set up; the observer records each
		// reported fix's time, or null.
		LocationChecker checker = new LocationChecker(Robolectric.buildActivity(Activity.class).get());
		checker.addObserver((o, arg) -> seen.add(arg == null ? null : ((Location) arg).getTime()));
		return checker;
	}

	@Test
	public void checkerPrefersGpsUnlessNetworkIsTenSecondsNewer() {
		LocationChecker checker = checker(new ArrayList<>());
		// GPS at 100 s against network at 109 s, 9 s newer, keeps GPS. Network at 110 s, 10 s
		// newer, wins. With no GPS fix at all, network is used.
		shadowOf(locationManager).setLastKnownLocation(GPS, at(GPS, 50.73, 7.10, 100_000));
		shadowOf(locationManager).setLastKnownLocation(NETWORK, at(NETWORK, 50.74, 7.11, 109_000));
		checker.start();
		assertEquals(GPS, checker.getLocation().getProvider());
		checker.stop();

		shadowOf(locationManager).setLastKnownLocation(NETWORK, at(NETWORK, 50.74, 7.11, 110_000));
		checker.start();
		assertEquals(NETWORK, checker.getLocation().getProvider());
		checker.stop();

		shadowOf(locationManager).setLastKnownLocation(GPS, null);
		checker.start();
		assertEquals(NETWORK, checker.getLocation().getProvider());
	}

	@Test
	public void checkerNotifiesOnStartFixResumeAndStop() {
		List<Object> seen = new ArrayList<>();
		LocationChecker checker = checker(seen);
		// Start reports the last known fix (1000), then the live fix (5000). Resume after pause
		// reads the last known fix again (9000). Stop reports null, and a later fix reaches no
		// observer.
		shadowOf(locationManager).setLastKnownLocation(GPS, at(GPS, 50.73, 7.10, 1000));
		checker.start();
		fix(at(GPS, 50.731, 7.10, 5000));
		checker.pause();
		shadowOf(locationManager).setLastKnownLocation(GPS, at(GPS, 50.732, 7.10, 9000));
		checker.resume();
		assertEquals(9000, checker.getLocation().getTime());
		checker.stop();
		assertNull(checker.getLocation());
		fix(at(GPS, 50.733, 7.10, 13000));
		assertEquals("[1000, 5000, 9000, null]", seen.toString());
	}

	@Test
	public void checkerFallsBackToNetworkWhenGpsIsDisabled() {
		List<Object> seen = new ArrayList<>();
		LocationChecker checker = checker(seen);
		shadowOf(locationManager).setLastKnownLocation(GPS, at(GPS, 50.73, 7.10, 1000));
		checker.start();
		assertTrue(checker.isGpsEnabled());

		// Disabling GPS reports null, then the next network fix is reported; re-enabling GPS makes
		// isGpsEnabled true again after idle.
		shadowOf(locationManager).setProviderEnabled(GPS, false);
		idle();
		assertFalse(checker.isGpsEnabled());
		fix(at(NETWORK, 50.74, 7.11, 2000));
		assertEquals("[1000, null, 2000]", seen.toString());

		shadowOf(locationManager).setProviderEnabled(GPS, true);
		idle();
		assertTrue(checker.isGpsEnabled());
	}
}
