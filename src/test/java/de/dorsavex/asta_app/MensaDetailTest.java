/*
 * Robolectric tests for the dish detail screen and its helpers. The screen is built from a
 * MensaPlan.Dish passed as an intent extra, loads ratings through StubServer, and sends a vote
 * with an optional comment. That vote is then stored in RatingDatabase. MensaRatingStore is
 * checked against cache files under "mensabewertungen", including trimming them to the 30 newest.
 * Hashcash is checked for the required leading zero bits, and the header text is checked against
 * ingredient codes. resetDatabase clears the singleton of RatingDatabase before each test, so no
 * stored vote leaks between tests.
 */
package de.dorsavex.asta_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import app.campus.RatingDatabase;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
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
public class MensaDetailTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void resetDatabase() throws Exception {
		// Sets the static field through reflection, so the next getInstance builds a new database
		// for this test's application.
		Field instance = RatingDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private ActivityController<MensaDetailActivity> detail(String json) throws Exception {
		// Single quotes in the test JSON are swapped for double quotes. The controller is returned
		// unstarted, so callers choose setup() for the full lifecycle or create() alone.
		MensaPlan.Dish dish = new MensaPlan.Dish(new JSONObject(json.replace('\'', '"')));
		Intent intent = new Intent(context, MensaDetailActivity.class).putExtra("produktid", dish.id)
				.putExtra("produktdata", dish);
		return Robolectric.buildActivity(MensaDetailActivity.class, intent);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void waitForRatings(MensaDetailActivity activity) throws InterruptedException {
		View progress = activity.findViewById(R.id.progressBar);
		StubServer.waitFor(() -> progress.getVisibility() == View.INVISIBLE);
	}

	/** The comment rows of the list by their text. */
	private static Map<String, View> comments(MensaDetailActivity activity) {
		ListView list = activity.findViewById(R.id.container);
		Map<String, View> rows = new HashMap<>();
		// Starts at 1 because position 0 is the header; rows with the same text overwrite each
		// other in the map.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.put(text(row, R.id.text_comment), row);
		}
		return rows;
	}

	private static int face(View row) {
		// Yields the drawable resource the face image was created from, for example
		// R.drawable.emoji_gut.
		return shadowOf(((ImageView) row.findViewById(R.id.img_stimme)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The header as the list shows it when scrolled back to the top (choosing a face scrolls it out of the small
	 * test screen).
	 */
	private static View shownHeader(MensaDetailActivity activity) {
		ListView list = activity.findViewById(R.id.container);
		// Asks the adapter for a fresh header view rather than the one attached to the list, which
		// may have scrolled away.
		return list.getAdapter().getView(0, null, list);
	}

	/** Taps the comment box's send button. */
	private static void send(View header) {
		((ViewGroup) header.findViewById(R.id.comment_box)).getChildAt(1).performClick();
	}

	private static final String DISH = "{'id':1001,'pk':'M1','text':'Hähnchenbrust','extra':'mit Salat',"
			+ "'preise':['3,20 €','4,90 €','6,10 €'],'enthaelt':['G'],'dekl':['40a','46']}";

	@Test
	public void detailShowsRatingsAndSendsAVoteThatIsCountedAndKept() throws Exception {
		StubServer.start();
		MensaDetailActivity activity = detail(DISH).setup().get();
		waitForRatings(activity);
		View header = activity.findViewById(R.id.fragment_mensa_detail);
		assertEquals("M1 Hähnchenbrust mit Salat", text(header, R.id.mensaplan_pk) + " "
				+ text(header, R.id.mensaplan_text) + " " + text(header, R.id.mensaplan_preisextra));
		// The three prices are joined with spaced slashes.
		assertEquals("3,20 €  /  4,90 €  /  6,10 €", text(header, R.id.mensaplan_preis));
		// The codes G, 40a and 46 give Geflügel, Weizen, and Milch und Laktose.
		assertEquals("Enthält: Geflügel, Weizen, Milch und Laktose.", text(header, R.id.mensaplan_inhaltsstoffe));
		int before = Integer.parseInt(text(header, R.id.text_votes2));
		assertEquals(R.drawable.emoji_lecker, face(comments(activity).get("Sehr lecker, die Currysauce war top!")));
		assertEquals(R.drawable.emoji_schlecht, face(comments(activity).get("Der Reis war etwas trocken.")));

		assertEquals(View.GONE, header.findViewById(R.id.comment_box).getVisibility());
		header.findViewById(R.id.btn_vote2).performClick();
		// Tapping a face reveals the comment box.
		assertEquals(View.VISIBLE, header.findViewById(R.id.comment_box).getVisibility());
		// A random UUID makes the comment unique, so it finds its own row and not one left by an
		// earlier run.
		String mine = "Gut gewürzt " + UUID.randomUUID();
		((EditText) header.findViewById(R.id.edit_comment)).setText(mine);
		send(header);
		// The vote counts as sent once the count under the second face has grown by one.
		StubServer.waitFor(() -> text(shownHeader(activity), R.id.text_votes2).equals(String.valueOf(before + 1)));

		// The second face is stored as vote 2 together with the comment text.
		assertEquals(Pair.create(2, mine), RatingDatabase.getInstance(context).getRating(1001));
		View row = comments(activity).get(mine);
		assertEquals(R.drawable.emoji_gut, face(row));
		// The new row's date reads as "0 minutes ago" or "1 minute ago", so it may cross a minute
		// boundary.
		assertTrue(text(row, R.id.text_datum).matches("[01] minutes? ago"));
		View again = shownHeader(activity);
		assertEquals(mine, text(again, R.id.edit_comment));
		// After voting, the header shows the earlier comment and the "again" label, and greys the
		// chosen face.
		assertEquals(View.VISIBLE, again.findViewById(R.id.text_comment_box_again).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.text_comment_box).getVisibility());
		assertEquals(Color.LTGRAY, ((ColorDrawable) again.findViewById(R.id.btn_vote2).getBackground()).getColor());
	}

	@Test
	public void errorAnswersGiveToasts() throws Exception {
		StubServer.start();
		// The server does not know this dish id, so loading the ratings ends in the general error
		// toast and hides the vote counts.
		MensaDetailActivity activity = detail("{'id':987654321,'text':'Unbekannt','preise':[],'enthaelt':[],'dekl':[]}")
				.setup().get();
		waitForRatings(activity);
		assertEquals(context.getString(R.string.error_unbekannter_fehler), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.text_votes1).getVisibility());

		activity.findViewById(R.id.btn_vote1).performClick();
		send(activity.findViewById(R.id.fragment_mensa_detail));
		String gone = context.getString(R.string.error_existiert_nicht_mensa);
		StubServer.waitFor(() -> gone.equals(ShadowToast.getTextOfLatestToast()));
		// A vote the server rejects is not stored locally.
		assertNull(RatingDatabase.getInstance(context).getRating(987654321));
	}

	@Test
	public void ratingStoreReadsCacheKeepsItOnBadDataAndTrimsTo30Newest() throws Exception {
		File dir = new File(context.getCacheDir(), "mensabewertungen");
		// A store with no cache file reports that it is not yet loaded.
		assertTrue(new MensaRatingStore(context, 7).isUnloaded());
		assertTrue(dir.mkdirs());
		File cache = new File(dir, "7.json");
		Files.write(cache.toPath(), ("{'kommentare':[{'id':3,'stimme':4,'inhalt':'Zu salzig','abgabe':'2024-05-02 12:15'},"
				+ "{'id':4,'stimme':2,'abgabe':'2024-05-02 13:00'}],"
				+ "'stimmen':[1,2,3,4,5]}").replace('\'', '"').getBytes("UTF-8"));
		// Reading happens in the constructor, since no load() call comes before the asserts.
		MensaRatingStore store = new MensaRatingStore(context, 7);
		MensaRatingStore.Comment comment = store.getComments().get(0);
		assertEquals(4, comment.vote);
		assertEquals("Zu salzig", comment.text);
		assertNull(store.getComments().get(1).text); // a vote without text
		Calendar date = Calendar.getInstance();
		date.setTime(comment.date);
		// The submission time is parsed in the default time zone, so its hour reads back as 12.
		assertEquals(12, date.get(Calendar.HOUR_OF_DAY));
		assertEquals(1, store.getVote(1));
		// The stimmen entries equal their 1-based positions, so these asserts show that getVote(n)
		// reads the nth entry.
		assertEquals(5, store.getVote(5));

		Files.write(cache.toPath(), "{\"kommentare\":[]}".getBytes());
		store.load();
		// A file without "stimmen" is rejected, and the two comments loaded earlier stay.
		assertEquals(2, store.getComments().size());

		for (int i = 0; i < 34; i++) {
			File old = new File(dir, (100 + i) + ".json");
			Files.write(old.toPath(), "{}".getBytes());
			// Files 100 to 133 get modification times a minute apart in ascending order, and
			// 7.json, written just now, is newest of all.
			assertTrue(old.setLastModified(1_600_000_000_000L + i * 60_000L));
		}
		// Of the 35 files, the five oldest (100 to 104) go, leaving 7.json and files 105 to 133:
		// thirty in all.
		MensaRatingStore.trimCache(context);
		assertEquals(30, dir.list().length);
		assertFalse(new File(dir, "104.json").exists());
		assertTrue(new File(dir, "105.json").exists());
		assertTrue(cache.exists());
	}

	@Test
	public void ratingDatabaseUpdatesASecondVote() {
		RatingDatabase db = RatingDatabase.getInstance(context);
		assertNull(db.getRating(5));
		db.saveRating(5, 1, "Lecker");
		// A second vote for the same dish replaces the first rather than adding a row.
		db.saveRating(5, 4, "Doch nicht");
		assertEquals(Pair.create(4, "Doch nicht"), db.getRating(5));
	}

	@Test
	public void hashcashStampHasTheBitsAsked() throws Exception {
		String stamp = Hashcash.generate("u,42,2", 15).toString();
		// The stamp has version 1, 15 bits, a 12-digit time, the resource, an empty extension, a
		// 12-character random part and an 8-digit hex counter.
		assertTrue(stamp, stamp.matches("1:15:\\d{12}:u,42,2::[^:]{12}:[0-9A-F]{8}"));
		byte[] sha = MessageDigest.getInstance("SHA-1").digest(stamp.getBytes("UTF-8"));
		assertEquals(0, sha[0]);
		// Fifteen leading zero bits means the whole first byte and the top seven bits of the
		// second; the mask 0xFE ignores only the lowest bit.
		assertEquals(0, sha[1] & 0xFE);
	}

	private String ingredients(String json) throws Exception {
		// Only create() runs and no network answer is awaited; getHeaderView builds the header on
		// its own.
		MensaDetailActivity activity = detail(json).create().get();
		return text(activity.getHeaderView(null, (ViewGroup) activity.findViewById(R.id.container)),
				R.id.mensaplan_inhaltsstoffe);
	}

	@Test
	public void ingredientsTextRules() throws Exception {
		// VEG takes the place of V, so only "Vegan" appears; B adds "Bio", and the unknown code 99
		// is shown in angle brackets.
		assertEquals("Vegan, Bio. Enthält: Knoblauch, Weizen, <99>.",
				ingredients("{'text':'Curry','preise':[],'enthaelt':['V','VEG','B','KNO'],'dekl':['40a','99']}"));
		// Vegetarian with no declared additives still gets an "Enthält" sentence, saying none are
		// marked.
		assertEquals("Vegetarisch. Enthält: keine gekennzeichneten Zusatzstoffe.",
				ingredients("{'text':'Quark','preise':[],'enthaelt':['V'],'dekl':[]}"));
		// With no codes at all, the text is empty.
		assertEquals("", ingredients("{'text':'Tagesangebot','preise':[],'enthaelt':[],'dekl':[]}"));
		assertEquals("Enthält: Schweinefleisch, Alkohol.",
				ingredients("{'text':'Tagesangebot','preise':[],'enthaelt':['S'],'dekl':['m.a']}"));
	}
}
