/*
 * Robolectric tests that the app's screens open. screensStartedByButtons walks the view tree depth
 * first, clicks every Button and records the short class name of each activity started with an
 * explicit component. The expected lists therefore follow the layout order of the buttons. The
 * last test only builds every activity through setup and checks that a window exists.
 */
package de.dorsavex.asta_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Clicks every button of the screen, as a person would, and names the screens that this starts. */
	private static List<String> screensStartedByButtons(Activity activity) {
		// The buttons are collected first, before any clicks, so the list follows the layout
		// order.
		List<Button> buttons = new ArrayList<>();
		collectButtons(activity.getWindow().getDecorView(), buttons);
		List<String> started = new ArrayList<>();
		for (Button button : buttons) {
			button.performClick();
			// Taking the next started intent after each click pairs every button with what it
			// started. A button that starts nothing, or starts an intent without a component, adds
			// no entry.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null && intent.getComponent() != null)
				started.add(intent.getComponent().getShortClassName());
		}
		return started;
	}

	private static void collectButtons(View view, List<Button> buttons) {
		// Visits in pre-order: the view itself first, then its children in index order, so the
		// result matches the order on screen in the layout.
		if (view instanceof Button)
			buttons.add((Button) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectButtons(((ViewGroup) view).getChildAt(i), buttons);
	}

	@Test
	public void mainTilesAndMenuStartTheirScreens() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// There are eight buttons on the home screen, listed in layout order; a mismatch in count
		// or order fails the test.
		assertEquals(Arrays.asList(".AktuellesActivity", ".MensaplanActivity", ".BibliothekActivity",
				".RaumplanActivity", ".TerminActivity", ".AstaDiensteActivity", ".UniDiensteActivity",
				".DerAstaActivity"), screensStartedByButtons(activity));

		// The logo and the "about" menu item both lead to the same screen.
		activity.findViewById(R.id.img_logo).performClick();
		assertEquals(".DerAstaActivity", shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
		shadowOf(activity).clickMenuItem(R.id.action_ueber_asta);
		assertEquals(".DerAstaActivity", shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
		shadowOf(activity).clickMenuItem(R.id.action_ueber_app);
		assertEquals(".DieAppActivity", shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
	}

	@Test
	public void astaDiensteTilesStartTheirScreens() {
		AstaDiensteActivity activity = Robolectric.buildActivity(AstaDiensteActivity.class).setup().get();

		assertEquals(Arrays.asList(".AnwesenheitsmelderActivity", ".BeratungenActivity", ".ReferateActivity",
				".SofafreiActivity", ".SprachtandemActivity"), screensStartedByButtons(activity));
	}

	@Test
	public void everyScreenStarts() {
		for (Class<? extends Activity> cls : Arrays.asList(DerAstaActivity.class, DieAppActivity.class,
				AstaDiensteActivity.class, UniDiensteActivity.class, AktuellesActivity.class,
				AnwesenheitsmelderActivity.class, BeratungenActivity.class, ReferateActivity.class,
				BibliothekActivity.class, MensaplanActivity.class, PreferencesActivity.class, RaumplanActivity.class,
				SofafreiActivity.class, SofafreiFormularActivity.class, SprachtandemActivity.class,
				SprachtandemFormularActivity.class, TerminActivity.class)) {
			// A screen that throws in create, start or resume fails the test, and the class name
			// is given as the assertion message.
			assertNotNull(cls.getSimpleName(), Robolectric.buildActivity(cls).setup().get().getWindow().getDecorView());
		}
	}
}
