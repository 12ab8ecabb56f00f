/*
 * Robolectric tests drive the canteen plan screen and its MensaPlan store from the outside. Each
 * test puts a plan in place, either through StubServer or by writing the JSON file the store
 * reads, and sets the local clock by shifting the default time zone. It then builds
 * MensaplanActivity and checks which canteen, day, categories, prices and dimming appear.
 * resetStore clears the store's static singleton before every test so a plan loaded earlier cannot
 * leak in, and restoreZone puts back the zone captured when the test object was built. shownDate,
 * shownList and headings locate the page the pager currently shows and read its group titles.
 */
package de.dorsavex.asta_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MensaplanTest {
	private final TimeZone zone = TimeZone.getDefault();
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The preferences file the tests write settings into directly; mode 0 is private mode.
	 */
	private final SharedPreferences prefs = context.getSharedPreferences("de.dorsavex.asta_app_preferences", 0);

	@Before
	public void resetStore() throws Exception {
		// Reached by reflection because nothing else drops the singleton; without this,
		// getInstance would hand back the plan loaded by an earlier test.
		Field instance = MensaPlan.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Moves the default time zone so that the local clock now shows this hour. */
	private static void clockAt(int hour) {
		// The offset is the target hour minus the current UTC hour, kept in 0..23 by the +24 and
		// modulo. For example, at 07 UTC clockAt(10) gives (10-7+24)%24 = 3, so the zone is
		// GMT+03:00. At 21 UTC clockAt(3) gives 6 rather than -18.
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT+%02d:00", (hour - utc + 24) % 24)));
	}

	/** Midnight of today + offset days. */
	private static Date day(int offset) throws Exception {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		// Formatting and parsing again drops the time of day, giving midnight in the current
		// default zone, so this must run after clockAt because the zone decides which date is
		// today.
		return format.parse(format.format(c.getTime()));
	}

	private static String key(int offset) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(day(offset));
	}

	/**
	 * One day's plan written with single quotes, which writePlan turns into double quotes. It has
	 * three categories: artikel with a three-price dish marked S and a two-price dish marked 46,
	 * abend with one dish without prices, and grill with two dishes without prices.
	 */
	private static final String DAY = "{'artikel':["
			+ "{'id':1,'pk':'M1','text':'Schnitzel','preise':['1 €','2 €','3 €'],'enthaelt':['S'],'dekl':[]},"
			+ "{'id':2,'text':'Suppe','preise':['1 €','2 €'],'enthaelt':[],'dekl':['46']}],"
			+ "'abend':[{'id':3,'text':'Brot','preise':[],'enthaelt':[],'dekl':[]}],"
			+ "'grill':[{'id':4,'text':'Wurst','preise':[],'enthaelt':[],'dekl':[]},"
			+ "{'id':5,'text':'Mais','preise':[],'enthaelt':[],'dekl':[]}]}";

	/** Writes a plan of canteen Nord (yesterday to tomorrow, today's day given) and Süd (today). */
	private void writePlan(String today) throws Exception {
		// Nord gets yesterday, today and tomorrow, and Süd gets only today; only today's Nord
		// entry comes from the argument, so a test can change that one day.
		String json = "{'Nord':{'" + key(-1) + "':" + DAY + ",'" + key(0) + "':" + today + ",'" + key(1) + "':" + DAY
				+ "},'Süd':{'" + key(0) + "':" + DAY + "}}";
		// The quote swap runs on the whole string, so the argument may use single quotes too;
		// UTF-8 is needed for ü and €.
		Files.write(new File(context.getFilesDir(), "mensaplan.json").toPath(),
				json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
	}

	private static Date shownDate(MensaplanActivity activity) {
		ViewPager pager = activity.findViewById(R.id.container);
		// The adapter's getDate maps the current page position to its date.
		return ((MensaplanActivity.MensaplanPagerAdapter) pager.getAdapter()).getDate(pager.getCurrentItem());
	}

	/** The list of the page shown now. */
	private static ExpandableListView shownList(MensaplanActivity activity) {
		// The pager also keeps neighbouring pages with views, so the fragment whose "date"
		// argument matches the shown date is picked; if none matches, an AssertionError is thrown.
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f.getView() != null && shownDate(activity).equals(f.getArguments().getSerializable("date")))
				return (ExpandableListView) f.getView();
		throw new AssertionError("no page shown");
	}

	private static List<String> headings(ExpandableListView list) {
		List<String> names = new ArrayList<>();
		// Each group view is built fresh from the adapter with no convertView, so the titles come
		// from the adapter even for groups not laid out on screen.
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
			names.add(((TextView) list.getExpandableListAdapter().getGroupView(i, false, null, list)
					.findViewById(R.id.group_name)).getText().toString());
		return names;
	}

	@Test
	public void firstStartDownloadsPlanAndShowsTodayOfTheRememberedCanteen() throws Exception {
		// With no plan file present, setup starts a download from StubServer; the progress dialog
		// is checked right away, and waitFor polls until it has closed and the spinner is filled.
		StubServer.start();
		clockAt(10);
		ActivityController<MensaplanActivity> controller = Robolectric.buildActivity(MensaplanActivity.class).setup();
		MensaplanActivity activity = controller.get();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		Spinner spinner = activity.findViewById(R.id.spinner);
		StubServer.waitFor(() -> !progress.isShowing() && spinner.getCount() > 0);

		assertEquals(2, spinner.getCount());
		assertEquals("Mensa Nassestraße", spinner.getSelectedItem());
		assertEquals(8, ((ViewPager) activity.findViewById(R.id.container)).getAdapter().getCount());
		assertEquals(day(0), shownDate(activity));
		ExpandableListView list = shownList(activity);
		// At 10 o'clock the test expects today's page, with the first group open and the dinner
		// group at index 4 closed.
		assertEquals(Arrays.asList("Tagesangebot", "Vegan", "Beilagen", "Dessert", "Abendangebot"), headings(list));
		assertTrue(list.isGroupExpanded(0));
		assertFalse(list.isGroupExpanded(4));

		// tapping the first dish opens its detail
		MensaPlan.Dish dish = (MensaPlan.Dish) list.getExpandableListAdapter().getChild(0, 0);
		// Flat position 0 is the first group header, so position 1 is the first child of group 0,
		// the dish read above.
		list.performItemClick(null, 1, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(MensaDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(dish.id, detail.getIntExtra("produktid", 0));
		assertEquals(dish, detail.getParcelableExtra("produktdata"));

		// the chosen canteen is shown at the next start
		spinner.setSelection(1);
		ShadowLooper.idleMainLooper();
		controller.pause().stop().destroy(); // the store lets the closed screen go
		// Zero observers shows the destroyed activity unregistered itself, so the singleton keeps
		// no reference to it.
		assertEquals(0, MensaPlan.getInstance(context).countObservers());
		// The store is not reset here, so the new activity reuses the loaded plan and must restore
		// the saved canteen from preferences.
		MensaplanActivity again = Robolectric.buildActivity(MensaplanActivity.class).setup().get();
		assertEquals("Mensa Poppelsdorf", ((Spinner) again.findViewById(R.id.spinner)).getSelectedItem());
		assertEquals(Arrays.asList("Tagesangebot", "Vegan", "Buffets", "Dessert"), headings(shownList(again)));
	}

	@Test
	public void eveningShowsTomorrowAndAfternoonOpensTheDinner() throws Exception {
		// At 21 o'clock the test expects tomorrow's page; at 16 o'clock it expects today's page
		// with group 0 closed and group 1, DAY's abend list, open.
		clockAt(21);
		writePlan(DAY);
		MensaplanActivity activity = Robolectric.buildActivity(MensaplanActivity.class).setup().get();
		assertEquals(day(1), shownDate(activity));
		assertTrue(shownList(activity).isGroupExpanded(0));

		clockAt(16);
		writePlan(DAY);
		// Called directly so the second activity reloads the file under the new clock instead of
		// reusing the first store.
		resetStore();
		activity = Robolectric.buildActivity(MensaplanActivity.class).setup().get();
		assertEquals(day(0), shownDate(activity));
		assertFalse(shownList(activity).isGroupExpanded(0));
		assertTrue(shownList(activity).isGroupExpanded(1));
	}

	@Test
	public void failedDownloadOffersRetry() throws Exception {
		StubServer.start();
		// A directory at the temporary file's path makes storing the download fail; mkdirs
		// returning true also proves the path was free beforehand.
		File blocker = new File(context.getCacheDir(), "mensaplan.json.tmp"); // the download cannot be stored
		assertTrue(blocker.mkdirs());
		MensaplanActivity activity = Robolectric.buildActivity(MensaplanActivity.class).setup().get();
		StubServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(failed.isShowing());
		assertTrue(((TextView) failed.findViewById(android.R.id.message)).getText().toString()
				.startsWith("Der Download ist fehlgeschlagen."));

		// Removing the blocker before retry lets the second download succeed, which the spinner
		// count of 2 confirms.
		assertTrue(blocker.delete());
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Spinner spinner = activity.findViewById(R.id.spinner);
		StubServer.waitFor(() -> spinner.getCount() == 2);
	}

	@Test
	public void settingsExcludeDishesAndMenuChoosesThePrice() throws Exception {
		clockAt(10);
		writePlan(DAY);
		MensaplanActivity activity = Robolectric.buildActivity(MensaplanActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The settings screen is built from the very intent the menu item started.
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
		assertEquals("ausgrauen", fragment.findPreference("mensaplan_filtermode").getSummary().toString());
		// Clicking toggles the exclusion for dishes listing S; the default mode shown above is to
		// grey them out rather than hide them.
		fragment.findPreference("mensaplan_excl_S").performClick(fragment.getPreferenceScreen());

		// Selects the third price; idling lets the list rebind before its rows are read.
		shadowOf(activity).clickMenuItem(R.id.action_preis_3);
		ShadowLooper.idleMainLooper();
		ExpandableListView list = shownList(activity);
		// Child 0 is the group header, so 1 and 2 are the first group's dishes. The schnitzel
		// lists S and dims to 0.4, the soup stays opaque, and the schnitzel shows its third price.
		View schnitzel = list.getChildAt(1), suppe = list.getChildAt(2);
		assertEquals(0.4f, schnitzel.getAlpha(), 0.001);
		assertEquals(1f, suppe.getAlpha(), 0.001);
		assertEquals("3 €", ((TextView) schnitzel.findViewById(R.id.mensaplan_preis)).getText().toString());
	}

	@Test
	public void listShowsChosenPriceDimsExcludedLabelsAndNamesCategories() throws Exception {
		writePlan(DAY);
		// Built directly for Nord and today without an activity, so it reads the file written just
		// before through the store.
		MensaplanActivity.MensaplanListAdapter adapter = new MensaplanActivity.MensaplanListAdapter(context, "Nord", day(0));
		FrameLayout parent = new FrameLayout(context);
		// commit writes synchronously, so the adapter sees the values when it binds. Index 1 picks
		// the second price, "2 €" for the schnitzel, and excluding 46 dims the soup. The test
		// expects the soup to show both its prices on separate lines.
		prefs.edit().putInt("anzeigepreis", 1).putBoolean("mensaplan_excl_46", true).commit();
		View schnitzel = adapter.getChildView(0, 0, false, null, parent);
		View suppe = adapter.getChildView(0, 1, true, null, parent);
		assertEquals("2 €", ((TextView) schnitzel.findViewById(R.id.mensaplan_preis)).getText().toString());
		assertEquals("1 €\n2 €", ((TextView) suppe.findViewById(R.id.mensaplan_preis)).getText().toString());
		assertEquals(1f, schnitzel.getAlpha(), 0.001);
		assertEquals(0.4f, suppe.getAlpha(), 0.001);
		// a lone dish without prices cannot be tapped; in a longer category it can
		assertFalse(adapter.isChildSelectable(1, 0));
		assertTrue(adapter.isChildSelectable(2, 0));
		// The grill group's heading shows its key unchanged.
		assertEquals("grill", ((TextView) adapter.getGroupView(2, false, null, parent).findViewById(R.id.group_name)).getText().toString());
	}

	@Test
	public void planLooksUpDaysAndCanteensAndKeepsItOnBadData() throws Exception {
		writePlan(DAY);
		MensaPlan plan = MensaPlan.getInstance(context);
		// Only yesterday to tomorrow exist, so day(2) has no meals. Süd has only today, so its
		// tomorrow is null. indexOf follows the file's canteen order and gives -1 for an unknown
		// name.
		assertTrue(plan.hasMeals(day(0)));
		assertFalse(plan.hasMeals(day(2)));
		assertEquals("artikel", plan.getMenu("Süd", day(0)).get(0).name);
		assertNull(plan.getMenu("Süd", day(1)));
		assertEquals(1, plan.indexOf("Süd"));
		assertEquals(-1, plan.indexOf("Ost"));

		int[] told = {0};
		// The counter sits in an array so the lambda can change it.
		plan.addObserver((o, arg) -> told[0]++);
		// Reloading an unchanged file must notify no one.
		plan.load();
		assertEquals(0, told[0]);
		// Today now holds only an abend dish, so the reload notifies once and today's first
		// category starts with it.
		writePlan("{'abend':[{'id':9,'text':'Neu','preise':[],'enthaelt':[],'dekl':[]}]}");
		plan.load();
		assertEquals(1, told[0]);
		assertEquals("Neu", plan.getMenu("Nord", day(0)).get(0).get(0).text);
		writePlan("{'abend':[{'id':9,'text':'Neu','extra':'mit Salat','preise':[],'enthaelt':[],'dekl':[]}]}");
		plan.load(); // a change of the extra info alone is news too
		assertEquals(2, told[0]);
		assertEquals("mit Salat", plan.getMenu("Nord", day(0)).get(0).get(0).extra);

		// First a day key that is not a date, then a dish without text. Neither load notifies, and
		// the earlier plan stays, so the count remains 2 and the dish is still "Neu".
		Files.write(new File(context.getFilesDir(), "mensaplan.json").toPath(), "{\"Nord\":{\"morgen\":{}}}".getBytes());
		plan.load();
		writePlan("{'abend':[{'id':9,'preise':[],'enthaelt':[],'dekl':[]}]}");
		plan.load();
		assertEquals(2, told[0]);
		assertEquals("Neu", plan.getMenu("Nord", day(0)).get(0).get(0).text);
	}
}
