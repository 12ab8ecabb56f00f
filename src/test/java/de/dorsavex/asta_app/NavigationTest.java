/*
 * Robolectric tests for the main screen and the link screens. They cover the app bar intro
 * animation, how the logo and toolbar take turns as the bar collapses, and which buttons and menu
 * items start which activities. Apps that handle an intent are registered with the shadow package
 * manager, so each link test first runs with no handler and expects nothing started, then again
 * after registerBrowser and reads the started intents' data. pagesOpenedByButtons walks the whole
 * view tree depth-first, clicking every Button, so the expected lists follow layout order.
 */
package de.dorsavex.asta_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import com.google.android.material.appbar.AppBarLayout;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/** Makes an app of the given package handle the action (a browser: "https", a store: "market"). */
	private static void registerApp(String pkg, String action, String category, String scheme) {
		// The component is added if absent, then given a filter of action, category and optional
		// scheme; intent resolution matches against that filter.
		ComponentName component = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(category);
		if (scheme != null)
			filter.addDataScheme(scheme);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	private static void registerBrowser() {
		registerApp("org.example.browser", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https");
	}

	/** Clicks every button of the screen and names the web pages this opens. */
	private static List<String> pagesOpenedByButtons(Activity activity, View view, List<String> pages) {
		// The next started intent is taken after each click; clicks that start nothing, or an
		// intent without data, add no entry.
		if (view instanceof Button) {
			view.performClick();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null && intent.getData() != null)
				pages.add(intent.getData().toString());
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				pagesOpenedByButtons(activity, ((ViewGroup) view).getChildAt(i), pages);
		return pages;
	}

	private static List<String> pagesOpenedByButtons(Activity activity) {
		// Starting at the decor view also reaches buttons outside the content area, such as in the
		// toolbar.
		return pagesOpenedByButtons(activity, activity.getWindow().getDecorView(), new ArrayList<>());
	}

	@Test
	public void introShrinksTheAppBarOncePerProcessWithTheLogoDisabled() throws Exception {
		// FirstRunState is a nested class reached by name; clearing its static instance lets the
		// intro play again in this process.
		Field firstRun = Class.forName(MainActivity.class.getName() + "$FirstRunState").getDeclaredField("instance");
		firstRun.setAccessible(true);
		firstRun.set(null, null);
		// A screen restored from saved state plays no intro and leaves it for the next fresh start.
		MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
		assertTrue(restored.findViewById(R.id.img_logo).isEnabled());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppBarLayout appBar = activity.findViewById(R.id.app_bar);
		View logo = activity.findViewById(R.id.img_logo);
		// At the start the bar is as tall as the window and the logo is disabled. The loop runs
		// one main-looper task at a time, for at most 200 frames, until the layout height reaches
		// the app_bar_height dimension.
		int start = appBar.getHeight();
		int target = activity.getResources().getDimensionPixelSize(R.dimen.app_bar_height);
		assertEquals(activity.getWindow().getDecorView().getHeight(), start);
		assertFalse(logo.isEnabled());
		int frames = 0;
		List<Integer> disabledHeights = new ArrayList<>();
		while (appBar.getLayoutParams().height != target && frames++ < 200) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			int height = appBar.getLayoutParams().height;
			// The logo may only be enabled once 90% of the shrink is done. For example, with start
			// 1000 and target 200 it must not be enabled above 1000 - 720 + 1 = 281; the +1 allows
			// for rounding.
			if (logo.isEnabled())
				assertTrue("enabled at " + height, height <= start - 0.9 * (start - target) + 1);
			else if (height > 0)
				disabledHeights.add(height);
		}
		// More than five disabled frames with a positive height show the height changed in steps
		// rather than jumping.
		assertTrue(disabledHeights.toString(), disabledHeights.size() > 5);
		assertTrue(logo.isEnabled());

		// A second fresh start in the same process gets no intro: the bar already has the target
		// height and the logo is enabled.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(again.findViewById(R.id.img_logo).isEnabled());
		assertEquals(target, again.findViewById(R.id.app_bar).getHeight());
	}

	@Test
	public void logoFillsTheVisibleAppBarAndGivesWayToTheCollapsedToolbar() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
		AppBarLayout appBar = activity.findViewById(R.id.app_bar);
		View logo = activity.findViewById(R.id.img_logo);
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		int statusBar = activity.getResources().getDimensionPixelSize(
				activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
		// Robolectric's window has no status bar: give the screen the insets a device would.
		View coordinator = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Insets with a status-bar-high top are dispatched to the content's first child, then
		// layout and idle let the views react.
		coordinator.dispatchApplyWindowInsets(new WindowInsets.Builder()
				.setSystemWindowInsets(android.graphics.Insets.of(0, statusBar, 0, 0)).build());
		coordinator.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();

		// Expanded, the logo fills the bar below the status bar and the toolbar is hidden.
		assertEquals(appBar.getHeight() - statusBar, logo.getHeight());
		assertEquals(View.VISIBLE, logo.getVisibility());
		assertEquals(View.INVISIBLE, toolbar.getVisibility());

		appBar.setExpanded(false, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Collapsing without animation makes getY negative, so height plus Y is the part still
		// visible. The logo follows that size, and it hides while the toolbar shows.
		assertEquals((int) (appBar.getHeight() + appBar.getY()) - statusBar, logo.getHeight());
		assertEquals(View.INVISIBLE, logo.getVisibility());
		assertEquals(View.VISIBLE, toolbar.getVisibility());
	}

	@Test
	public void datenschutzOpensItsPageOnlyWhereABrowserExists() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
		shadowOf(activity).clickMenuItem(R.id.action_datenschutz);
		// No app handles the link yet, so the menu item starts nothing; after registerBrowser it
		// starts a VIEW intent with the privacy page.
		assertNull(shadowOf(activity).getNextStartedActivity());

		registerBrowser();
		shadowOf(activity).clickMenuItem(R.id.action_datenschutz);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://www.studentenschaft.example/App-Datenschutzerkl\u00e4rung#main", intent.getDataString());
	}

	@Test
	public void infoScreensShowTheirTextAndGoUpToTheMainScreen() {
		DerAstaActivity derAsta = Robolectric.buildActivity(DerAstaActivity.class).setup().get();
		assertEquals(derAsta.getString(R.string.der_asta_text),
				((TextView) derAsta.findViewById(R.id.info_text)).getText().toString());
		// clickMenuItem returns true only if the home item was handled; the parent intent names
		// MainActivity.
		assertTrue(shadowOf(derAsta).clickMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), derAsta.getSupportParentActivityIntent().getComponent().getClassName());

		DieAppActivity dieApp = Robolectric.buildActivity(DieAppActivity.class).setup().get();
		assertTrue(((TextView) dieApp.findViewById(R.id.info_text)).getText().toString().endsWith("Version 1.0"));
		assertTrue(shadowOf(dieApp).clickMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), dieApp.getSupportParentActivityIntent().getComponent().getClassName());
	}

	@Test
	public void astaDiensteWebTilesOpenTheirPagesOnlyWhereABrowserExists() {
		AstaDiensteActivity activity = Robolectric.buildActivity(AstaDiensteActivity.class).setup().get();
		// Without a browser no tile starts anything; afterwards the two web tiles open their pages
		// in layout order.
		assertEquals(Collections.emptyList(), pagesOpenedByButtons(activity));

		registerBrowser();
		assertEquals(Arrays.asList("https://www.studierendenvertretung.example/Leistungen#main",
				"https://studibus.de/city/bonn"), pagesOpenedByButtons(activity));
	}

	@Test
	public void uniDiensteLinksOpenTheirPagesOnlyWhereABrowserExists() {
		UniDiensteActivity activity = Robolectric.buildActivity(UniDiensteActivity.class).setup().get();
		assertEquals(Collections.emptyList(), pagesOpenedByButtons(activity));

		registerBrowser();
		assertEquals(Arrays.asList("https://basis.uni-bonn.de/qisserver/rds?state=user&type=0",
				"https://ecampus.uni-bonn.de/ilias.php?baseClass=ilrepositorygui&reloadpublic=1&cmd=frameset&ref_id=1",
				"https://gosa.gosa.uni-bonn.de/gosa/",
				"https://www.sportangebot.uni-bonn.de/angebote/aktueller_zeitraum/m.html"),
				pagesOpenedByButtons(activity));
	}

	private static void clickSciebo(Activity activity) {
		ArrayList<View> found = new ArrayList<>();
		// Finds views whose text equals the link_sciebo string and clicks the first one.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.link_sciebo),
				View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	@Test
	public void scieboStartsTheInstalledApp() {
		// A launcher activity is registered for the app's package, so the click starts it and no
		// alert dialog is shown.
		registerApp("de.sciebo.android", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
		UniDiensteActivity activity = Robolectric.buildActivity(UniDiensteActivity.class).setup().get();
		clickSciebo(activity);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("de.sciebo.android", intent.getComponent().getPackageName());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Opens the Sciebo dialog (no Sciebo app installed), presses one of its buttons and names the page opened. */
	private static String scieboDialogChoice(UniDiensteActivity activity, int button) {
		clickSciebo(activity);
		// Checks the dialog's title, then presses the button; idle lets the dismissal run. Returns
		// the started intent's data, or null when nothing started.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.sciebo_app_nicht_installiert), shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getDataString();
	}

	@Test
	public void scieboDialogInstallsViaStoreElseWebGuideOrOpensTheWebVersion() {
		UniDiensteActivity activity = Robolectric.buildActivity(UniDiensteActivity.class).setup().get();
		// With no handlers both buttons start nothing. With a browser, positive opens the web
		// guide and negative the web version. Once a handler for the market scheme exists,
		// positive opens the store page instead.
		assertNull(scieboDialogChoice(activity, DialogInterface.BUTTON_POSITIVE));
		assertNull(scieboDialogChoice(activity, DialogInterface.BUTTON_NEGATIVE));

		registerBrowser();
		assertEquals("https://www.sciebo.de/anleitung/android.html",
				scieboDialogChoice(activity, DialogInterface.BUTTON_POSITIVE));
		assertEquals("https://uni-bonn.sciebo.de/", scieboDialogChoice(activity, DialogInterface.BUTTON_NEGATIVE));

		registerApp("org.example.store", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "market");
		assertEquals("market://details?id=de.sciebo.android", scieboDialogChoice(activity, DialogInterface.BUTTON_POSITIVE));
	}
}
