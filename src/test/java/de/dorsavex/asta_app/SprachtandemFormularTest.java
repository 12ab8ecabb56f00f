/*
 * Checks the language tandem form against the local server. A complete entry is posted and the
 * form closes, and a new form comes back with name, age, e-mail and phone filled in but the
 * language fields empty. Missing fields, an address the server rejects and a lost connection each
 * leave the form open with a message. Typing and sending go through AnwesenheitsmelderTest's
 * helpers, where sendAndWait returns the error shown, or null on success.
 */
package de.dorsavex.asta_app;

import static de.dorsavex.asta_app.AnwesenheitsmelderTest.send;
import static de.dorsavex.asta_app.AnwesenheitsmelderTest.sendAndWait;
import static de.dorsavex.asta_app.AnwesenheitsmelderTest.sendWithoutConnection;
import static de.dorsavex.asta_app.AnwesenheitsmelderTest.text;
import static de.dorsavex.asta_app.AnwesenheitsmelderTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SprachtandemFormularTest {

	@Before
	public void startStandIn() throws Exception {
		// The post needs a listening server; start returns at once if one is already up.
		StubServer.start();
	}

	/**
	 * Fills all six fields; the e-mail is a parameter so one test can send an address the server
	 * rejects.
	 */
	private static void fill(SprachtandemFormularActivity a, String mail) {
		type(a, R.id.edit_gesucht, "Spanisch");
		type(a, R.id.edit_mutterspache, "Deutsch");
		type(a, R.id.edit_name, "Max");
		type(a, R.id.edit_alter, "22");
		type(a, R.id.edit_email, mail);
		type(a, R.id.edit_telefon, "0228 123");
	}

	@Test
	public void entryIsPostedFormClosesAndPersonalFieldsAreRemembered() throws Exception {
		ActivityController<SprachtandemFormularActivity> controller = Robolectric.buildActivity(SprachtandemFormularActivity.class).setup();
		SprachtandemFormularActivity activity = controller.get();
		fill(activity, "max@uni.example");
		assertNull(sendAndWait(activity));
		// The form finishes only after the post's result reaches the main thread, so the test
		// waits for it.
		StubServer.waitFor(activity::isFinishing);

		controller.pause().stop().destroy();
		// A new activity, built after the first was destroyed, shows that the personal values
		// outlive that instance.
		SprachtandemFormularActivity again = Robolectric.buildActivity(SprachtandemFormularActivity.class).setup().get();
		assertEquals("Max", text(again, R.id.edit_name));
		assertEquals("22", text(again, R.id.edit_alter));
		assertEquals("max@uni.example", text(again, R.id.edit_email));
		assertEquals("0228 123", text(again, R.id.edit_telefon));
		assertEquals("", text(again, R.id.edit_gesucht));
	}

	@Test
	public void missingFieldsAndFailedPostsKeepTheFormOpenWithAMessage() throws Exception {
		SprachtandemFormularActivity activity = Robolectric.buildActivity(SprachtandemFormularActivity.class).setup().get();
		send(activity);
		// The phone number is not named here, so it is optional.
		assertEquals("Bitte fülle die Felder Dein Alter, Gesuchte Sprache(n), Deine Muttersprache(n), Dein Name "
				+ "und Deine E-Mail-Adresse aus.", ShadowToast.getTextOfLatestToast());

		fill(activity, "keine-adresse");
		// The server answers an invalid address with an error, which the form shows as
		// error_check_email.
		assertEquals(activity.getString(R.string.error_check_email), sendAndWait(activity)); // the stand-in's 422
		fill(activity, "max@uni.example");
		assertEquals(activity.getString(R.string.error_keine_verbindung_senden), sendWithoutConnection(activity));
		// After a failed post the form stays open, so the entry can be sent again.
		assertFalse(activity.isFinishing());
	}
}
