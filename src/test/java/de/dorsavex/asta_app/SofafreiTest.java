/*
 * Exercises the free-room screens under Robolectric: the offer list fed from the local server, the
 * offer form, and FreeRoomStore's parsing of its cached JSON. Before each test the server is
 * started through StubServer and FreeRoomStore's static instance is cleared by reflection, so the
 * next getInstance builds a new store. Helpers find an offer's list position by its public e-mail,
 * lay the ListView out so real row views exist, and register handler apps for call and mail
 * intents. The tests drive the screens with clicks and typing (AnwesenheitsmelderTest's helpers)
 * and use StubServer.waitFor to run the main looper until background downloads have posted their
 * results.
 */
package de.dorsavex.asta_app;

import static de.dorsavex.asta_app.AnwesenheitsmelderTest.send;
import static de.dorsavex.asta_app.AnwesenheitsmelderTest.sendAndWait;
import static de.dorsavex.asta_app.AnwesenheitsmelderTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SofafreiTest {
	/**
	 * The Robolectric application, used for its package manager (to register handler apps) and its
	 * cache directory (where the store's JSON file lives).
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void resetStore() throws Exception {
		// The server has to be listening before any activity starts a download; start returns at
		// once when a server is already up, so calling it before every test costs little.
		StubServer.start();
		// Clearing the singleton makes the next getInstance build a new store that reads its file
		// again; otherwise entries and observers from an earlier test could carry over into this
		// one.
		Field instance = FreeRoomStore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** List position of the first offer with this public e-mail address, -1 if none. */
	private static int position(ListView list, String email) {
		// Starts at 1 because position 0 is the description row (the first test reads it as a
		// TextView), which is not a FreeRoom and would fail the cast.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			if (email.equals(((FreeRoomStore.FreeRoom) list.getAdapter().getItem(i)).email))
				return i;
		return -1;
	}

	/** Lays the list out with this position on top and returns its row. */
	private static View row(ListView list, int position) {
		// setSelection alone creates no child views; the fixed measure and layout of 1080 x 4000
		// px make the ListView attach rows from the selected position downwards.
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		// getChildAt counts only attached rows, so the first visible position is subtracted:
		// selecting position 5 with 5 on top gives child 0.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Registers a ResolveInfo for exactly this intent, so resolving it yields a handler; the
	 * package is named after the scheme, e.g. "app.for.tel".
	 */
	private void addApp(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "app.for." + intent.getScheme();
		info.activityInfo.name = "Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void listShowsDownloadedOffersRowsExpandAndContactButtonsWork() throws Exception {
		// Both intents use the same action and data as the row's buttons, so the handlers
		// registered for them are the ones the buttons find.
		Intent call = new Intent(Intent.ACTION_VIEW).setData(Uri.fromParts("tel", "0176 0000001", null));
		Intent mail = new Intent(Intent.ACTION_SENDTO).setData(Uri.fromParts("mailto", "anna.sofa@mail.example", null));
		addApp(call);
		addApp(mail);
		ActivityController<SofafreiActivity> controller = Robolectric.buildActivity(SofafreiActivity.class).setup();
		SofafreiActivity activity = controller.get();
		ListView list = activity.findViewById(R.id.container);
		// Waits for the download to reach the adapter; "> 0" because position 0 is the description
		// row and -1 means not yet listed.
		StubServer.waitFor(() -> position(list, "anna.sofa@mail.example") > 0);
		assertEquals(activity.getString(R.string.sofafrei_beschreibung), ((TextView) row(list, 0)).getText().toString());

		int anna = position(list, "anna.sofa@mail.example");
		View row = row(list, anna);
		// Dates are formatted for the device locale, so only their presence is checked.
		assertFalse(text(row, R.id.sofafrei_posted_entry).isEmpty());
		assertEquals("Bonn", text(row, R.id.sofafrei_city_entry));
		assertFalse(text(row, R.id.sofafrei_availfrom_entry).isEmpty());
		assertFalse(text(row, R.id.sofafrei_availtill_entry).isEmpty());
		assertEquals("Ja", text(row, R.id.sofafrei_separateroom_entry));
		assertEquals("Gästezimmer", text(row, R.id.sofafrei_sleepingplace_entry));
		assertEquals("1", text(row, R.id.sofafrei_space_entry));
		assertTrue(text(row, R.id.sofafrei_comment_entry).startsWith("Kleines Gästezimmer"));
		// The gender line appears because this offer admits only women; the second offer below
		// admits both and hides it.
		assertEquals("Nur für weibliche Gäste", text(row, R.id.sofafrei_geschlecht));

		// Details start collapsed. A click on the row shows them and hides the "more" hint, and
		// the collapse control reverses both.
		assertEquals(View.GONE, row.findViewById(R.id.sofafrei_details).getVisibility());
		list.performItemClick(row, anna, list.getItemIdAtPosition(anna));
		assertEquals(View.VISIBLE, row.findViewById(R.id.sofafrei_details).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.sofafrei_more).getVisibility());
		// Each contact button starts the handler registered above; comparing the data shows the
		// number and address were taken from the offer.
		row.findViewById(R.id.btn_call).performClick();
		assertEquals(call.getData(), shadowOf(activity).getNextStartedActivity().getData());
		row.findViewById(R.id.btn_mail).performClick();
		assertEquals(mail.getData(), shadowOf(activity).getNextStartedActivity().getData());
		ArrayList<View> less = new ArrayList<>();
		// The collapse control is found by its text, so its label must stay sofafrei_weniger.
		row.findViewsWithText(less, activity.getString(R.string.sofafrei_weniger), View.FIND_VIEWS_WITH_TEXT);
		less.get(0).performClick();
		assertEquals(View.GONE, row.findViewById(R.id.sofafrei_details).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.sofafrei_more).getVisibility());

		// Tim und Mo: no phone number, both genders welcome, no own room
		row = row(list, position(list, "wg-rheinaue@mail.example"));
		// Without a phone number the call button stays disabled instead of starting an intent with
		// an empty number.
		assertFalse(row.findViewById(R.id.btn_call).isEnabled());
		assertEquals(View.GONE, row.findViewById(R.id.sofafrei_geschlecht).getVisibility());
		assertEquals("Nein", text(row, R.id.sofafrei_separateroom_entry));

		// The FAB opens the form for a new offer.
		activity.findViewById(R.id.fab).performClick();
		assertEquals(SofafreiFormularActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The store singleton outlives the activity; zero observers after destroy shows the list
		// removed itself from the store when it was destroyed.
		controller.destroy(); // the store outlives the screen and lets its list go
		assertEquals(0, FreeRoomStore.getInstance(app).countObservers());
	}

	/**
	 * Clicks a button on the latest dialog (the notice shown when the form opens), then idles the
	 * main looper so work posted by the click runs before the caller checks anything.
	 */
	private static void answerNotice(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fills the nine fields the form requires, as named in the toast of the last test. The public
	 * address is a parameter, so a test can leave it empty or make it unique.
	 */
	private static void fill(SofafreiFormularActivity form, String publicMail) {
		type(form, R.id.edit_strasse, "Testweg 1");
		type(form, R.id.edit_plz, "53111");
		type(form, R.id.edit_stadt, "Bonn");
		type(form, R.id.edit_verfugbarab, "2030-10-01");
		type(form, R.id.edit_platz, "2");
		type(form, R.id.edit_name, "Jana Test");
		type(form, R.id.edit_email, "jana@uni.example");
		type(form, R.id.edit_nameoffen, "Jana");
		type(form, R.id.edit_emailoffen, publicMail);
	}

	@Test
	public void postedOfferAppearsInTheListAfterItsNextDownload() throws Exception {
		SofafreiActivity listActivity = Robolectric.buildActivity(SofafreiActivity.class).setup().get();
		ListView list = listActivity.findViewById(R.id.container);
		StubServer.waitFor(() -> position(list, "anna.sofa@mail.example") > 0);
		// nanoTime makes the address unique, so an offer from an earlier run cannot already be on
		// the server; the next line checks that it is absent.
		String mail = "jana" + System.nanoTime() + "@uni.example";
		assertEquals(-1, position(list, mail));

		SofafreiFormularActivity form = Robolectric.buildActivity(SofafreiFormularActivity.class).setup().get();
		// The notice has to be accepted first, or the form finishes.
		answerNotice(DialogInterface.BUTTON_POSITIVE);
		fill(form, mail);
		((Switch) form.findViewById(R.id.switch_check)).setChecked(true);
		// sendAndWait returns the error message the form showed, null when the post succeeded.
		assertNull(sendAndWait(form)); // the stand-in checks fields, addresses and stamp

		// The update menu item starts a new download; waiting until the new address is listed
		// proves the posted offer came back from the server.
		shadowOf(listActivity).clickMenuItem(R.id.action_update);
		StubServer.waitFor(() -> position(list, mail) > 0);
	}

	@Test
	public void formAsksForTheNoticeRequiredFieldsAndConsentBeforeSending() {
		SofafreiFormularActivity form = Robolectric.buildActivity(SofafreiFormularActivity.class).setup().get();
		// Declining the notice finishes the form at once.
		answerNotice(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(form.isFinishing());

		// Declining stored no acceptance, so a new form shows the notice again.
		ActivityController<SofafreiFormularActivity> controller = Robolectric.buildActivity(SofafreiFormularActivity.class).setup();
		form = controller.get();
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing()); // not accepted yet: shown again
		answerNotice(DialogInterface.BUTTON_POSITIVE);
		// After acceptance a restart shows no new dialog: the latest dialog is still the same
		// object.
		controller.pause().stop().restart().start().resume();
		assertSame(notice, ShadowDialog.getLatestDialog()); // accepted: not shown again

		// An empty form names every missing field in one sentence, in form order.
		send(form);
		assertEquals("Bitte fülle die Felder Straße und Hausnummer, Postleitzahl, Stadt, Verfügbar ab, Anzahl der Plätze, "
				+ "Name, E-Mail-Adresse, Öffentlicher Name und Öffentliche E-Mail-Adresse aus.", ShadowToast.getTextOfLatestToast());
		// With a single field missing the wording changes to the singular and quotes the label.
		fill(form, "");
		send(form);
		assertEquals("Bitte fülle das Feld „Öffentliche E-Mail-Adresse“ aus.", ShadowToast.getTextOfLatestToast());
		// All fields are filled but consent is off, so the consent toast appears. No newer dialog
		// means nothing was sent.
		fill(form, "jana@uni.example");
		send(form);
		assertEquals(form.getString(R.string.zustimmen_veroeffentlichung), ShadowToast.getTextOfLatestToast());
		assertSame(notice, ShadowDialog.getLatestDialog()); // nothing sent
	}

	/**
	 * Writes the cache file the store reads when it is created, so getInstance below already sees
	 * these entries without a download.
	 */
	private void write(String json) throws Exception {
		Files.write(new File(app.getCacheDir(), "sofafrei.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void storeReadsGenderRulesCoordinatesAndDates() throws Exception {
		// Four entries: male only, with dates in two formats and a null latitude; an unreadable
		// date with female only; an empty gender string; an empty object.
		write("[{\"datum\":\"2030-09-01\",\"von\":\"01.10.2030\",\"bis\":\"2030-10-15\",\"erlaubte_geschlechter\":\"m\","
				+ "\"longitude\":7.1,\"latitude\":null},"
				+ "{\"datum\":\"gestern\",\"erlaubte_geschlechter\":\"w\"},"
				+ "{\"erlaubte_geschlechter\":\"\"}, {}]");
		FreeRoomStore store = FreeRoomStore.getInstance(app);
		List<FreeRoomStore.FreeRoom> entries = store.getEntries();
		FreeRoomStore.FreeRoom male = entries.get(0), female = entries.get(1), both = entries.get(2), none = entries.get(3);
		// "m" admits only men, "w" only women, "" both, and a missing key neither.
		assertTrue(male.maleAllowed && !male.femaleAllowed);
		assertTrue(female.femaleAllowed && !female.maleAllowed);
		assertTrue(both.maleAllowed && both.femaleAllowed);
		assertFalse(none.maleAllowed || none.femaleAllowed);

		// Missing or null coordinates become 0.0.
		assertEquals("7.1 0.0 0.0 0.0", male.longitude + " " + male.latitude + " " + none.longitude + " " + none.latitude);
		// datum and bis use yyyy-MM-dd and are parsed, while von in dd.MM.yyyy is not and stays
		// null.
		assertTrue(male.date != null && male.from == null && male.until != null); // von is not yyyy-MM-dd
		assertTrue(female.date == null && none.from == null);
		// A set size of 4 shows that equals and hashCode work on entries with null fields and that
		// the four entries count as different.
		assertEquals(4, new HashSet<>(entries).size()); // entries without date, name or e-mail hash too

		// After a broken file, load keeps the very same list object, so the offers already shown
		// stay.
		write("[{kaputt");
		store.load();
		assertSame(entries, store.getEntries()); // a broken file keeps the offers shown
	}
}
