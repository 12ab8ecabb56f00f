/*
 * Exercises the two list screens, BeratungenActivity and ReferateActivity, with their singleton
 * stores BeratungStore and DepartmentStore. Before each test the stores' static instances are
 * cleared, so the next screen or getInstance reads the files anew. write puts the same JSON into
 * both screens' files with a chosen age. Other helpers render rows straight from the list adapter,
 * click row buttons or toolbar items and return the intent that was started, and wait for alert
 * dialogs. StubServer supplies the downloads, and installApps registers handlers so that view,
 * dial and mail intents resolve.
 */
package de.dorsavex.asta_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Beratungen and Referate: download from the stand-in, rows and buttons, the stores' parsing and change rules. */
@RunWith(RobolectricTestRunner.class)
public class BeratungenTest {
	/** Entries carry "beratung" and "referat", so both stores read the same file. */
	private static final String ONE = "[{\"id\":7,\"beratung\":\"Alt\",\"referat\":\"Alt\",\"ort\":\"Raum 0\"}]";
	/**
	 * Both screens share the helpers and rules, so most tests loop over this list and repeat their
	 * steps for each screen.
	 */
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(BeratungenActivity.class,
			ReferateActivity.class);

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void resetStores() throws Exception {
		// Clearing the static instance makes getInstance build a new store that reads its file
		// again; otherwise a store from an earlier step would keep its old list and observers.
		for (Class<?> store : new Class<?>[] {BeratungStore.class, DepartmentStore.class}) {
			Field instance = store.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/**
	 * Maps each screen to the file in the app's files directory that its store reads and its
	 * download writes.
	 */
	private static String file(Class<?> screen) {
		return screen == BeratungenActivity.class ? "beratungen.json" : "referate.json";
	}

	private void write(String json, long ageMillis) throws Exception {
		for (Class<?> screen : SCREENS) {
			File f = new File(app.getFilesDir(), file(screen));
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(json.getBytes("UTF-8"));
			}
			// Backdating the modification time is what makes a list old; an age of 0 counts as
			// fresh.
			f.setLastModified(System.currentTimeMillis() - ageMillis);
		}
	}

	private static ListView list(Activity a) {
		return a.findViewById(R.id.beratungen_container);
	}

	private static View row(Activity a, int i) {
		// Builds a row with no recycled view, so the result reflects the adapter's current data.
		return list(a).getAdapter().getView(i, null, list(a));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Intent clicked(Activity a, View row, int button) {
		row.findViewById(button).performClick();
		// getNextStartedActivity consumes the intent it returns, so the next call sees only later
		// starts, or null.
		return shadowOf(a).getNextStartedActivity();
	}

	private static Intent menu(Activity a, int id) {
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the toolbar fills its menu on the next frame
		Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		// Fails early when the item is missing, instead of letting the action silently do nothing.
		assertNotNull(menu.findItem(id));
		// Runs the item's handler as a tap would.
		menu.performIdentifierAction(id, 0);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Runs the app until a dialog other than {@code previous} shows, and checks its message. */
	private static AlertDialog alert(String message, Dialog previous) throws InterruptedException {
		// Passing the previously found dialog makes the wait skip it, because the latest dialog
		// can still be that earlier one.
		StubServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
		return (AlertDialog) d;
	}

	private static AlertDialog click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling the main looper lets the click handler and the dismissal run before the caller
		// checks what happened.
		ShadowLooper.idleMainLooper();
		return d;
	}

	/** A browser and dialer, and a mail app. */
	private void installApps() {
		// One filter takes https and tel views and one takes mailto sends; each gets its own
		// component, named after the filter's action.
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW), mail = new IntentFilter(Intent.ACTION_SENDTO);
		view.addDataScheme("https");
		view.addDataScheme("tel");
		mail.addDataScheme("mailto");
		for (IntentFilter filter : Arrays.asList(view, mail)) {
			ComponentName c = new ComponentName("org.example.app", "org.example.app." + filter.getAction(0));
			// Implicit intents started with startActivity match only filters that declare
			// CATEGORY_DEFAULT.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
		}
	}

	private static String uri(Intent intent) {
		// Joins the scheme and the scheme-specific part, so tel and mailto intents compare as
		// plain text.
		return intent.getScheme() + ":" + intent.getData().getSchemeSpecificPart();
	}

	private void network(int type) {
		// Makes the given type the active, connected network; the screens use it to decide whether
		// an old list downloads without asking.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
						NetworkInfo.State.CONNECTED));
	}

	@Test
	public void beratungenDownloadAndShowEntriesWithTheirButtons() throws Exception {
		StubServer.start();
		installApps();
		ActivityController<BeratungenActivity> controller = Robolectric.buildActivity(BeratungenActivity.class).setup();
		BeratungenActivity a = controller.get();
		// Waits until the downloaded list of three entries has replaced the empty one.
		StubServer.waitFor(() -> list(a).getAdapter().getCount() == 3);

		View row = row(a, 0);
		assertEquals("Sozialberatung", text(row, R.id.beratung_name));
		assertEquals("BAföG, Wohngeld, Studienfinanzierung \u2013 AStA-Flur, Nassestraße 11, Raum 102",
				text(row, R.id.beratung_untertitel));
		assertEquals("Ansprechpartner/-innen:", text(row, R.id.beratung_personen_titel));
		assertEquals("Lena Hofmann\t Sozialreferentin\nJonas Becker\t BAföG-Beratung", text(row, R.id.beratung_personen));
		assertEquals("Offene Sprechstunde ohne Anmeldung:\nMo:\t10–13 Uhr\nMi:\t14–16 Uhr\nDo:\t10–13 Uhr\n"
				+ "Termine außerhalb der Sprechzeiten gibt es nach Absprache per E-Mail.", text(row, R.id.beratung_awds));
		assertEquals("https://www.studierendenvertretung.example/Sozialberatung#main",
				clicked(a, row, R.id.btn_info).getDataString());
		Intent sent = clicked(a, row, R.id.btn_mail);
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals("mailto:sozialberatung@studierendenvertretung.example", uri(sent));
		// "0228 0000-103 oder 0228 0000-100": the dialer gets the first number
		Intent call = clicked(a, row(a, 2), R.id.btn_call);
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		// The number is cut before the word that follows it, without trimming, which leaves the
		// trailing space.
		assertEquals("tel:0228 0000-103 ", uri(call));

		assertEquals("https://www.studierendenvertretung.example/Beratungen#main", menu(a, R.id.action_website).getDataString());
		// The update item starts a new download, shown by a progress dialog.
		menu(a, R.id.action_update);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// The dialog closes when the download ends.
		StubServer.waitFor(() -> !progress.isShowing());
		assertSame(progress, ShadowDialog.getLatestDialog()); // no error
		controller.pause().stop().destroy(); // the store lets the closed screen's list go
		assertEquals(0, BeratungStore.getInstance(app).countObservers());
	}

	@Test
	public void referateDownloadAndShowEntries() throws Exception {
		StubServer.start();
		installApps();
		ActivityController<ReferateActivity> controller = Robolectric.buildActivity(ReferateActivity.class).setup();
		ReferateActivity a = controller.get();
		StubServer.waitFor(() -> list(a).getAdapter().getCount() == 3);

		View row = row(a, 0);
		assertEquals("Finanzreferat", text(row, R.id.beratung_name));
		assertEquals("AStA-Flur, Nassestraße 11, Raum 110", text(row, R.id.beratung_untertitel));
		assertEquals("Felix Wagner\t Finanzreferent\nSarah Klein\t Stellvertretende Finanzreferentin",
				text(row, R.id.beratung_personen));
		assertEquals("https://www.studentunion.example/Finanzreferat#main", clicked(a, row, R.id.btn_info).getDataString());
		assertEquals("tel:0228 0000-110", uri(clicked(a, row, R.id.btn_call)));
		assertEquals("mailto:finanzen@referate.example", uri(clicked(a, row, R.id.btn_mail)));
		assertEquals("https://studentunion.example/Referate#main", menu(a, R.id.action_website).getDataString());
		assertEquals("Team:", text(row(a, 2), R.id.beratung_personen_titel));
		assertFalse(row(a, 2).findViewById(R.id.btn_call).isEnabled()); // Kulturreferat has no phone
		controller.pause().stop().destroy();
		// As with BeratungStore, the closed screen no longer observes DepartmentStore.
		assertEquals(0, DepartmentStore.getInstance(app).countObservers());
	}

	@Test
	public void oldListDownloadsAtOnceOnWifiAndAsksFirstOnMeteredNetwork() throws Exception {
		StubServer.start();
		// Three days counts as old, so the stores' age limit lies between zero and this value.
		long threeDays = TimeUnit.DAYS.toMillis(3);
		String question = app.getString(R.string.beratungsliste_alt);
		for (Class<? extends Activity> screen : SCREENS) {
			// Mobile is the metered case, so an old list asks before downloading.
			network(ConnectivityManager.TYPE_MOBILE);
			write(ONE, 0); // a fresh list: nothing happens
			// The reset comes after the write, so the next screen's store reads the file just
			// written.
			resetStores();
			Dialog before = ShadowDialog.getLatestDialog();
			Robolectric.buildActivity(screen).setup();
			// The latest dialog is unchanged, so the fresh list opened no dialog at all.
			assertSame(screen.getSimpleName(), before, ShadowDialog.getLatestDialog());

			write(ONE, threeDays); // an old list, metered: "Nein" keeps the old list, "Ja" downloads
			resetStores();
			Activity a = Robolectric.buildActivity(screen).setup().get();
			Dialog no = click(alert(question, before), DialogInterface.BUTTON_NEGATIVE);
			assertFalse(a.isFinishing());
			assertEquals("Alt", text(row(a, 0), R.id.beratung_name));
			// A second screen on the same old list asks again, because declining left the file as
			// it was.
			Activity b = Robolectric.buildActivity(screen).setup().get();
			click(alert(question, no), DialogInterface.BUTTON_POSITIVE);
			// After the positive answer, the three downloaded entries replace the single old one.
			StubServer.waitFor(() -> list(b).getAdapter().getCount() == 3);

			network(ConnectivityManager.TYPE_WIFI); // an old list on Wi-Fi downloads without asking
			write(ONE, threeDays);
			resetStores();
			Activity c = Robolectric.buildActivity(screen).setup().get();
			// On Wi-Fi the first dialog is the download's progress dialog, not the question.
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			StubServer.waitFor(() -> list(c).getAdapter().getCount() == 3);
		}
	}

	@Test
	public void failedDownloadOffersRetryAndCancelClosesOnlyAnEmptyScreen() throws Exception {
		StubServer.start();
		String error = app.getString(R.string.beratungen_download_fehler);
		AlertDialog last = null;
		for (Class<? extends Activity> screen : SCREENS) {
			// A directory with a file inside stands where the list file would go.
			File target = new File(app.getFilesDir(), file(screen)), blocker = new File(target, "x");
			// the download can't replace a directory, so it fails after reading from the stand-in
			target.delete();
			target.mkdir();
			// File.delete can't remove a non-empty directory, so the file inside keeps it in
			// place.
			blocker.createNewFile();
			Activity a = Robolectric.buildActivity(screen).setup().get();
			AlertDialog first = click(alert(error, last), DialogInterface.BUTTON_POSITIVE); // retry fails again
			last = click(alert(error, first), DialogInterface.BUTTON_NEGATIVE);
			// Cancelling with no list to show finishes the screen.
			assertTrue(screen.getSimpleName(), a.isFinishing());

			blocker.delete(); // with a list shown, cancel keeps the screen and the list
			target.delete();
			// A valid one-entry file lets the next screen start with a list.
			write(ONE, 0);
			resetStores();
			Activity b = Robolectric.buildActivity(screen).setup().get();
			// The directory returns only after the screen has loaded its list, so the manual
			// update fails while the entry stays.
			target.delete();
			target.mkdir();
			blocker.createNewFile();
			menu(b, R.id.action_update);
			last = click(alert(error, last), DialogInterface.BUTTON_NEGATIVE);
			assertFalse(b.isFinishing());
			// The single old entry survives the failed update.
			assertEquals(1, list(b).getAdapter().getCount());
			// Removes the blocker so later writes to this file succeed.
			blocker.delete();
			target.delete();
		}
	}

	@Test
	public void storesFillDefaultsAndRowsTakeTheFirstNumberDimMissingButtonsAndListOnlyGivenHours() throws Exception {
		// The first entry has no contacts, a dash for email2, one empty day and a closing text.
		// The second has a contact without a name, a gap before name4, a short mail name, text
		// before the hours and only a Friday hour.
		write("[{\"id\":1,\"beratung\":\"Eins\",\"referat\":\"Eins\",\"ort\":\"Raum 1\",\"tel\":\"111, 222\","
				+ "\"email2\":\"-\",\"awdmo\":\"9-10 Uhr\",\"awddi\":\"-\",\"textnachawd\":\"Ende\"},"
				+ "{\"id\":2,\"beratung\":\"Zwei\",\"referat\":\"Zwei\",\"tel\":\"333;444\",\"emailkuerzel\":\"k\","
				+ "\"email2\":\"z@example.org\",\"name1\":\"\",\"pos1\":\"ohne Namen\",\"name2\":\"Eva\",\"name4\":\"X\","
				+ "\"textvorawd\":\"Vor:\",\"awdfr\":\"8-9 Uhr\"}]", 0);
		for (Class<? extends Activity> screen : SCREENS) {
			Activity a = Robolectric.buildActivity(screen).setup().get();
			View first = row(a, 0), second = row(a, 1);
			assertEquals("Raum 1", text(first, R.id.beratung_untertitel));
			// The call button's tag holds the number to dial: the part before the comma.
			assertEquals("111", first.findViewById(R.id.btn_call).getTag());
			assertTrue(first.findViewById(R.id.btn_call).isEnabled());
			assertFalse(first.findViewById(R.id.btn_mail).isEnabled());
			// A missing address, here a dash in email2, disables the mail button and dims it to
			// 0.6 alpha.
			assertEquals(0.6f, first.findViewById(R.id.btn_mail).getAlpha(), 0.001f);
			// Without contacts, both the list and its heading are hidden.
			assertEquals(View.GONE, first.findViewById(R.id.beratung_personen).getVisibility());
			assertEquals(View.GONE, first.findViewById(R.id.beratung_personen_titel).getVisibility());
			// Only days with hours appear, so the day given as a dash is left out, and the closing
			// text follows on its own line.
			assertEquals("Mo:\t9-10 Uhr\nEnde", text(first, R.id.beratung_awds));

			assertEquals("333", second.findViewById(R.id.btn_call).getTag());
			assertEquals(1f, second.findViewById(R.id.btn_mail).getAlpha(), 0.001f);
			assertEquals("Eva", text(second, R.id.beratung_personen)); // a contact without a name is left out
			// The text before the hours comes first, and without a closing text the block still
			// ends with a newline.
			assertEquals("Vor:\nFr:\t8-9 Uhr\n", text(second, R.id.beratung_awds));
		}
		// counting contacts stops at the gap before name4; the short mail name wins over email2
		List<Pair<String, String>> contacts = Arrays.asList(Pair.create("", "ohne Namen"), Pair.create("Eva", ""));
		BeratungStore.Beratung b = BeratungStore.getInstance(app).get(0), b2 = BeratungStore.getInstance(app).get(1);
		// Missing fields default to empty strings, and the contact heading falls back to its
		// default text.
		assertEquals(Arrays.asList("", "", "", "Ansprechpartner/-innen"),
				Arrays.asList(b.link, b.untertitel, b.textVorAwd, b.personenueberschrift));
		assertTrue(b2.email.startsWith("k@"));
		assertEquals(contacts, b2.ansprechpartner);
		DepartmentStore.Department r = DepartmentStore.getInstance(app).getDepartment(0);
		DepartmentStore.Department r2 = DepartmentStore.getInstance(app).getDepartment(1);
		assertEquals(Arrays.asList("", "", "ReferatsmitarbeiterInnen"), Arrays.asList(r.link, r.textBeforeHours,
				r.peopleHeading));
		// DepartmentStore turns the short name k into an address on its own domain.
		assertEquals("k@referate.example", r2.email);
		assertEquals(contacts, r2.staff);
		for (Parcelable entry : Arrays.<Parcelable>asList(b2, r2)) { // entries with contacts go through a parcel
			Parcel parcel = Parcel.obtain();
			parcel.writeParcelable(entry, 0);
			parcel.setDataPosition(0);
			// Equality after the round trip shows that writing and reading the parcel keep every
			// field, the contacts included.
			assertEquals(entry, parcel.readParcelable(entry.getClass().getClassLoader()));
			parcel.recycle();
		}
	}

	@Test
	public void aBadFileKeepsTheListAndObserversHearOnlyOfChanges() throws Exception {
		write(ONE, 0);
		BeratungStore beratungen = BeratungStore.getInstance(app);
		DepartmentStore referate = DepartmentStore.getInstance(app);
		int[] heard = new int[2];
		beratungen.addObserver((o, arg) -> heard[0]++);
		referate.addObserver((o, arg) -> heard[1]++);
		// Both calls reread the file, and neither notifies when the parsed list equals the current
		// one.
		beratungen.reload();
		referate.load();
		assertArrayEquals(new int[] {0, 0}, heard); // same content: no news

		write("[{\"id\":7,\"beratung\":\"Alt\",\"referat\":\"Alt\",\"ort\":\"Raum 0\"},"
				+ "{\"id\":8,\"beratung\":\"Neu\",\"referat\":\"Neu\"}]", 0);
		beratungen.reload();
		referate.load();
		// The added entry makes each store notify exactly once.
		assertArrayEquals(new int[] {1, 1}, heard);

		// an entry without name, a non-numeric id, no id, cut short, empty
		for (String bad : Arrays.asList("[{\"id\":9,\"beratung\":\"B\",\"referat\":\"R\"},{\"id\":10,\"ort\":\"O\"}]",
				"[{\"id\":\"neun\",\"beratung\":\"B\",\"referat\":\"R\"}]", "[{\"beratung\":\"B\",\"referat\":\"R\"}]",
				"[{\"id\":9,\"beratung\":\"B\",\"referat\":\"R\"", "")) {
			write(bad, 0);
			beratungen.reload();
			referate.load();
			// Every bad file leaves the previous two-entry list in place and notifies nobody.
			assertEquals(bad, "Neu", beratungen.get(1).beratung);
			assertEquals(bad, "Neu", referate.getDepartment(1).name);
			assertArrayEquals(bad, new int[] {1, 1}, heard);
		}
	}
}
