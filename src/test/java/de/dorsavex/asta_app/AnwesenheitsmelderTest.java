/*
 * Drives AnwesenheitsmelderActivity under Robolectric against StubServer by filling the report
 * form, clicking send and reading the toast that results. The helpers build on each other: fill
 * types the five fields, send finds the button by its label, sendAndWait waits until the progress
 * dialog closes, and sendWithoutConnection routes every connection through a proxy on a closed
 * port. The tests cover a successful send whose sender fields return on the next start, validation
 * messages for empty fields, and the message for each answer code through
 * SendReportTask.onPostExecute.
 */
package de.dorsavex.asta_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.widget.SwitchCompat;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnwesenheitsmelderTest {

	@Before
	public void startStandIn() throws Exception {
		// Runs before each test, so every send reaches a running StubServer.
		StubServer.start();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/** Clicks the form's send button, as a person would. */
	static void send(Activity activity) {
		ArrayList<View> found = new ArrayList<>();
		// Searches by the visible send label rather than by id. The first match is clicked, so an
		// earlier view in the tree with the same text would be clicked instead.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.form_senden),
				View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** Sends the form and waits for the post to end; returns its message (null: none). */
	static String sendAndWait(Activity activity) throws InterruptedException {
		// Clearing old toasts first means a null result can only mean that this send gave no
		// message.
		ShadowToast.reset();
		send(activity);
		// Taken right after the click, this is the progress dialog the send shows; its closing
		// marks the end of the post.
		Dialog progress = ShadowDialog.getLatestDialog();
		StubServer.waitFor(() -> !progress.isShowing());
		return ShadowToast.getTextOfLatestToast();
	}

	/** Sends with every connection going through a proxy that refuses it (no connection). */
	static String sendWithoutConnection(Activity activity) throws Exception {
		int port;
		// Binding to port 0 picks a free port, and closing the socket leaves nothing listening
		// there, so connections through the proxy are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ProxySelector old = ProxySelector.getDefault();
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", port)));
		try {
			return sendAndWait(activity);
		} finally {
			// Restored in finally because the default selector is global and would otherwise
			// affect later tests.
			ProxySelector.setDefault(old);
		}
	}

	private static void fill(Activity a, String mail) {
		type(a, R.id.edit_studiengang, "Informatik");
		type(a, R.id.edit_name_dozent, "Prof. Lange");
		type(a, R.id.edit_modultitel, "Algorithmen");
		type(a, R.id.edit_name, "Erika");
		type(a, R.id.edit_email, mail);
	}

	@Test
	public void completeReportIsAcceptedAndSenderFieldsAreRemembered() throws Exception {
		ActivityController<AnwesenheitsmelderActivity> controller = Robolectric.buildActivity(AnwesenheitsmelderActivity.class).setup();
		AnwesenheitsmelderActivity activity = controller.get();
		fill(activity, "erika@uni.example");
		((SwitchCompat) activity.findViewById(R.id.switch_ccmail)).setChecked(false);
		// the stand-in checks the fields, the address and the Hashcash stamp; only a 2xx answer gives no message
		assertNull(sendAndWait(activity));

		// A new activity instance is built after destroy, so the check covers fields stored across
		// instances, not only the views' state.
		controller.pause().stop().destroy();
		AnwesenheitsmelderActivity again = Robolectric.buildActivity(AnwesenheitsmelderActivity.class).setup().get();
		assertEquals("Informatik", text(again, R.id.edit_studiengang));
		assertEquals("Erika", text(again, R.id.edit_name));
		assertEquals("erika@uni.example", text(again, R.id.edit_email));
		// Course fields such as the lecturer are not remembered; only the sender fields and the
		// switch state are.
		assertEquals("", text(again, R.id.edit_name_dozent));
		assertFalse(((SwitchCompat) again.findViewById(R.id.switch_ccmail)).isChecked());
	}

	@Test
	public void emptyRequiredFieldsAreNamedAndNothingIsSent() {
		AnwesenheitsmelderActivity activity = Robolectric.buildActivity(AnwesenheitsmelderActivity.class).setup().get();
		// With every field empty, the toast names all five required fields.
		send(activity);
		assertEquals("Bitte fülle die Felder Studiengang, Name der Dozentin / des Dozenten, Titel der Veranstaltung, "
				+ "Dein Name und Deine E-Mail-Adresse aus.", ShadowToast.getTextOfLatestToast());
		fill(activity, "");
		send(activity);
		// When only the e-mail address is missing, the singular message names that one field.
		assertEquals("Bitte fülle das Feld „Deine E-Mail-Adresse“ aus.", ShadowToast.getTextOfLatestToast());
		// No progress dialog ever appeared, which shows validation stopped before any post.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void answersGiveTheirMessages() throws Exception {
		AnwesenheitsmelderActivity activity = Robolectric.buildActivity(AnwesenheitsmelderActivity.class).setup().get();
		fill(activity, "keine-adresse");
		// StubServer answers the malformed address with 422, which maps to the check-email
		// message.
		assertEquals(activity.getString(R.string.error_check_email), sendAndWait(activity)); // the stand-in's 422
		fill(activity, "erika@uni.example");
		// This send uses a valid address, so the refused connection is the only failure left.
		assertEquals(activity.getString(R.string.error_keine_verbindung_senden), sendWithoutConnection(activity));

		// The stand-in gives 403 only for a bad stamp and 500 only when it fails itself: fed to the task's handling.
		int[][] codes = {{403, R.string.error_berechtigung}, {500, R.string.error_serverfehler},
				{0, R.string.error_abgebrochen}, {404, R.string.error_unbekannter_fehler}, {204, 0}};
		for (int[] code : codes) {
			ShadowToast.reset();
			// Calls the task's result handler directly with each status; a 0 in the second column
			// means no toast is expected, as for 204.
			activity.new SendReportTask().onPostExecute(code[0]);
			assertEquals(code[1] == 0 ? null : activity.getString(code[1]), ShadowToast.getTextOfLatestToast());
		}
	}
}
