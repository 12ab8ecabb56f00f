/*
 * Tests the appointment screen and AppointmentStore. It covers the download from the local server
 * grouped by day, row texts, the context menu that hands an appointment to a calendar app or a
 * browser, the title following the day scrolled to, and the store's parsing and change
 * notification. setUp clears the store singleton and sets the default zone to Europe/Berlin, which
 * restoreZone undoes, so a UTC time of 18:00 in May reliably shows as 20:00. Most tests write
 * termine.json before building the activity, and entry() builds one appointment object for it.
 */
package de.dorsavex.asta_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Termine: download from the stand-in, days and rows, the context menu, the title, AppointmentStore's rules. */
@RunWith(RobolectricTestRunner.class)
public class TermineTest {
	/**
	 * 203 and 202 characters: the first description is cut for its row, the second is shown whole.
	 */
	private static final String X203 = new String(new char[203]).replace('\0', 'x');
	private static final String Y202 = new String(new char[202]).replace('\0', 'y');

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The JVM's zone before setUp changes it, put back after each test.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		Field instance = AppointmentStore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Berlin in May is UTC+2, which the times asserted below depend on.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private void write(String json) throws Exception {
		// The file the store reads from the app's files directory.
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "termine.json"))) {
			out.write(json.getBytes("UTF-8"));
		}
	}

	/** An appointment with the given name and start (in UTC), source Bonnboard and no optional fields, plus more. */
	private static String entry(String name, String start, String more) {
		// more goes before dtstart and must end with a comma. A key given in more appears twice;
		// the tests expect the later value to count (B's url and source). The start gets ":00.000"
		// appended, e.g. "2030-05-06 18:00" becomes "2030-05-06 18:00:00.000".
		return "{\"name\":\"" + name + "\",\"url\":\"/" + name + "\",\"organizer\":null,\"is_asta\":false,"
				+ "\"source\":\"Bonnboard\",\"description\":null,\"location\":null," + more
				+ "\"dtstart\":{\"date\":\"" + start + ":00.000\",\"timezone\":\"UTC\"}}";
	}

	/**
	 * Registers an activity with the filter; CATEGORY_DEFAULT is needed because implicit intents
	 * passed to startActivity resolve only to activities in that category.
	 */
	private void install(String name, IntentFilter filter) {
		ComponentName c = new ComponentName("org.example." + name, "org.example." + name + ".Main");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
	}

	private static View child(ExpandableListView list, int group, int child) {
		// Asks the adapter for a new row view without any layout, which is enough to read its
		// texts.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps the entry as a person would, picks an item of the context menu and returns what that started. */
	private static Intent pick(TerminActivity a, ExpandableListView list, int group, int child, int item) {
		// Turns group and child into the flat position, scrolls there and idles so the row is laid
		// out before it is clicked; performItemClick returns true only when a listener handled the
		// click.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.setSelection(flat);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		View row = list.getChildAt(flat - list.getFirstVisiblePosition());
		assertTrue(list.performItemClick(row, flat, list.getItemIdAtPosition(flat)));
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Item 0 adds to the calendar and item 1 opens the link, the indexes pick() callers pass.
		assertEquals(a.getString(R.string.termin_zum_kalender), menu.getAdapter().getItem(0).toString());
		assertEquals(a.getString(R.string.termin_link_oeffnen), menu.getAdapter().getItem(1).toString());
		menu.clickOnItem(item);
		ShadowLooper.idleMainLooper();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void termineDownloadShowByDayAndGoToTheCalendar() throws Exception {
		StubServer.start();
		ActivityController<TerminActivity> controller = Robolectric.buildActivity(TerminActivity.class).setup();
		TerminActivity a = controller.get();
		ExpandableListView list = a.findViewById(R.id.list_termine);
		// Three days come from the server; waiting for them shows the download reached the
		// adapter.
		StubServer.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 3);

		// days today, +1 and +3, all expanded, each headed by its date
		AppointmentStore store = AppointmentStore.getInstance(app);
		// Day headers use the locale's best pattern for weekday and date, so they are compared in
		// the same format.
		SimpleDateFormat day = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(
				Locale.getDefault(), "EEEE, dd.MM.yyyy"), Locale.getDefault());
		for (int i = 0; i < 3; i++) {
			assertTrue(list.isGroupExpanded(i));
			assertEquals(day.format(store.getDay(i).date), text(list.getExpandableListAdapter()
					.getGroupView(i, true, null, list), R.id.group_name));
		}
		// Days 0 and 2 lie three days apart; the one-hour tolerance covers a daylight saving
		// change in between.
		assertEquals(TimeUnit.DAYS.toMillis(3), store.getDay(2).date.getTime() - store.getDay(0).date.getTime(),
				TimeUnit.HOURS.toMillis(1));
		View row = child(list, 0, 0);
		// Start and end are joined by an en dash.
		assertEquals("12:00 \u2013 13:30", text(row, R.id.termin_zeit));
		assertEquals("Offene Sitzung des AStA", text(row, R.id.termin_name));
		assertEquals("AStA", text(row, R.id.termin_veranstalter));
		assertEquals("AStA-Sitzungsraum, Nassestraße 11", text(row, R.id.termin_ort));

		// Without a calendar app nothing starts and a toast explains why.
		assertNull(pick(a, list, 0, 0, 0)); // no calendar app
		assertEquals(a.getString(R.string.error_kein_kalender), ShadowToast.getTextOfLatestToast());
		// A handler for ACTION_EDIT on the event MIME type, the intent the menu builds.
		install("kalender", IntentFilter.create(Intent.ACTION_EDIT, "vnd.android.cursor.item/event"));
		Intent event = pick(a, list, 0, 0, 0);
		AppointmentStore.Appointment sitzung = store.getDay(0).get(0);
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		// The organizer is added to the title in parentheses.
		assertEquals("Offene Sitzung des AStA (AStA)", event.getStringExtra("title"));
		assertEquals(sitzung.start.getTime(), event.getLongExtra("beginTime", 0));
		// The end is 90 minutes after the start, matching the row's 12:00 to 13:30.
		assertEquals(sitzung.start.getTime() + TimeUnit.MINUTES.toMillis(90), event.getLongExtra("endTime", 0));
		assertEquals("AStA-Sitzungsraum, Nassestraße 11", event.getStringExtra("eventLocation"));
		// The description is followed by a blank line and the full link.
		assertEquals(sitzung.description + "\n\nhttps://www.campus-app.example/Termine/AStA-Sitzung",
				event.getStringExtra("description"));
		// the flea market has no organizer and no place, and comes from Bonnboard
		event = pick(a, list, 2, 0, 0);
		// No organizer means a plain title. Appointments from this source get a source note at the
		// end of the description, and absent fields add no extras.
		assertEquals("Flohmarkt auf der Hofgartenwiese", event.getStringExtra("title"));
		assertEquals(store.getDay(2).get(0).description + "\n\nhttps://www.campus-app.example/Termine/Flohmarkt"
				+ "\n\n(via Bonnboard)", event.getStringExtra("description"));
		assertFalse(event.hasExtra("eventLocation") || event.hasExtra("organizer"));

		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addDataScheme("https");
		install("browser", view);
		// Item 1 opens the appointment's link with ACTION_VIEW in the installed browser.
		Intent open = pick(a, list, 1, 0, 1);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("https://www.campus-app.example/Termine/Filmabend", open.getDataString());
		controller.pause().stop().destroy(); // the store lets the closed screen and its list go
		// Zero observers after destroy shows the list removed itself from the store.
		assertEquals(0, store.countObservers());
	}

	@Test
	public void storeReadsDaysWithTheirZonesAndRowsShowThem() throws Exception {
		// Day one holds A (long description), B (organizer, place, a link that is no URL, an end
		// in Berlin time, another source) and C (an unreadable start); day two holds D with a null
		// end.
		write("{\"2030-05-06\":[" + entry("A", "2030-05-06 18:00", "\"description\":\"" + X203 + "\",")
				+ "," + entry("B", "2030-05-06 18:00", "\"url\":\"kein Link\",\"organizer\":\"O\",\"location\":\"L\","
						+ "\"description\":\"" + Y202 + "\",\"dtend\":{\"date\":\"2030-05-06 20:30:00.000\","
						+ "\"timezone\":\"Europe/Berlin\"},\"source\":\"AStA-Wiki\",")
				+ "," + entry("C", "6.5.2030 18:00", "") + "],\"2030-05-07\":[" + entry("D", "2030-05-07 09:00",
						"\"dtend\":null,") + "]}");
		TerminActivity activity = Robolectric.buildActivity(TerminActivity.class).setup().get();
		AppointmentStore store = AppointmentStore.getInstance(app);
		assertEquals(2, store.getDayCount());
		// A day's date is local midnight of its key.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse("2030-05-06"), store.getDay(0).date);
		// C's unreadable start drops only C; A and B stay.
		assertEquals(2, store.getDay(0).size()); // C's unreadable date drops C only
		AppointmentStore.Appointment a = store.getDay(0).get(0);
		assertEquals("https", a.url.getProtocol());
		// A site path such as "/A" becomes a full https link, while B's "kein Link" gives a null
		// url.
		assertEquals("/A", a.url.getPath()); // a site path becomes a full link
		assertArrayEquals(new Object[] {null, null, null, null}, new Object[] {a.organizer, a.location, a.end,
				store.getDay(0).get(1).url});
		assertNull(store.getDay(1).get(0).end);

		ExpandableListView list = activity.findViewById(R.id.list_termine);
		View rowA = child(list, 0, 0), rowB = child(list, 0, 1);
		// 18:00 UTC is 20:00 in Berlin in May.
		assertEquals("20:00", text(rowA, R.id.termin_zeit)); // 18:00 UTC in Bonn
		// A null organizer is shown as "Campus-Verein".
		assertEquals("Campus-Verein", text(rowA, R.id.termin_veranstalter));
		assertEquals(View.GONE, rowA.findViewById(R.id.termin_ort).getVisibility());
		// 203 characters are cut to the first 200 plus an ellipsis, while 202 are shown whole.
		assertEquals(X203.substring(0, 200) + "\u2026", text(rowA, R.id.termin_beschreibung));
		assertEquals(View.VISIBLE, rowA.findViewById(R.id.termin_bonnboard).getVisibility());
		// B's end is already in Berlin time, so 20:30 stays unchanged while its start moves from
		// 18:00 UTC to 20:00.
		assertEquals("20:00 \u2013 20:30", text(rowB, R.id.termin_zeit)); // the end in its own zone
		assertEquals(View.VISIBLE, rowB.findViewById(R.id.termin_ort).getVisibility());
		assertEquals(Y202, text(rowB, R.id.termin_beschreibung));
		// For B's other source the marker is INVISIBLE, not GONE, so the row keeps its layout.
		assertEquals(View.INVISIBLE, rowB.findViewById(R.id.termin_bonnboard).getVisibility());
	}

	@Test
	public void aBadFileKeepsTheListAndObserversHearOnlyOfChanges() throws Exception {
		// one lacks its closing "]}" so entries can be appended before closing it.
		String one = "{\"2030-05-07\":[" + entry("E", "2030-05-07 09:00", "");
		write(one + "]}");
		AppointmentStore store = AppointmentStore.getInstance(app);
		int[] heard = {0};
		store.addObserver((o, arg) -> heard[0]++);
		// Reloading the same content notifies nobody; adding F notifies once.
		store.reload();
		assertEquals(0, heard[0]);
		write(one + "," + entry("F", "2030-05-07 10:00", "") + "]}");
		store.reload();
		assertEquals(1, heard[0]);
		// G instead, but without name, is_asta, source, url or dtstart, with a bad day, cut short
		String g = one.replace("E", "G");
		// The last case, "", writes g without its closing brackets, a file cut short.
		for (String bad : new String[] {g.replace("\"name\":\"G\",", ""), g.replace("\"is_asta\":false,", ""),
				g.replace("\"source\":\"Bonnboard\",", ""), g.replace("\"url\":\"/G\",", ""),
				g.replaceFirst("\"dtstart\":.*", "\"x\":0}"), g.replace("2030-05-07\"", "7.5.2030\""), ""}) {
			// Each bad file must leave the earlier list in place, F still second on the first day,
			// and notify nobody.
			write(bad.isEmpty() ? g : bad + "]}");
			store.reload();
			assertEquals(bad, "F", store.getDay(0).get(1).name);
			assertEquals(bad, 1, heard[0]);
		}
	}

	@Test
	public void titleFollowsTheDayScrolledTo() throws Exception {
		// Three days, 6 to 8 May, with 3, 1 and 8 entries; the i-th entry starts at 1i:00, so the
		// eighth starts at 17:00.
		StringBuilder json = new StringBuilder("{");
		int[] sizes = {3, 1, 8};
		for (int d = 0; d < 3; d++) {
			json.append(d > 0 ? "," : "").append("\"2030-05-0").append(d + 6).append("\":[");
			for (int i = 0; i < sizes[d]; i++)
				json.append(i > 0 ? "," : "").append(entry("T" + i, "2030-05-0" + (d + 6) + " 1" + i + ":00", ""));
			json.append("]");
		}
		write(json.append("}").toString());
		TerminActivity a = Robolectric.buildActivity(TerminActivity.class).setup().get();
		ExpandableListView list = a.findViewById(R.id.list_termine);
		TerminActivity.TerminAdapter adapter = (TerminActivity.TerminAdapter) list.getExpandableListAdapter();
		// A day with more than two entries names the title; one with fewer keeps the screen's title.
		for (int group : new int[] {1, 2}) {
			// Scrolls to a day's first entry and idles so the scroll listener updates the title:
			// the day with one entry keeps the screen's title, the day with eight shows its date.
			list.setSelection(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)));
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			assertEquals(group == 2 ? adapter.formatGroupDate(group) : a.getString(R.string.title_activity_termine),
					a.getSupportActionBar().getTitle().toString());
		}
		// Back at the top the screen's own title returns.
		list.setSelection(0);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(a.getString(R.string.title_activity_termine), a.getSupportActionBar().getTitle());
	}
}
