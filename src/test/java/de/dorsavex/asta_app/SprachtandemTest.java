/*
 * Drives the language tandem list, a page in a WebView, through AktuellesTest's page-load helper.
 * It covers the styling injected after a load, the error view and retry button for failing loads,
 * links opening outside the app, a reload only on return from the form, and Back stepping through
 * the WebView history before it closes the screen.
 */
package de.dorsavex.asta_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SprachtandemTest {

	@Test
	public void pageIsStyledFormOpensReloadOnReturnAndBackStepsThroughHistory() {
		ActivityController<SprachtandemActivity> controller = Robolectric.buildActivity(SprachtandemActivity.class).setup();
		SprachtandemActivity activity = controller.get();
		WebView webView = activity.findViewById(R.id.webView);
		ShadowWebView shadow = shadowOf(webView);
		String page = "https://www.student-union.example/Sprachtandem";
		// The page is requested as soon as the activity is set up, while the WebView is still
		// transparent.
		assertEquals(page, shadow.getLastLoadedUrl());

		AktuellesTest.load(webView, page, null);
		// After a finished load the client runs a javascript: URL that adds a style element, here
		// beginning with the page's own rules.
		assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().startsWith("javascript:")
				&& shadow.getLastLoadedUrl().contains("createTextNode('html,body {background-color:white;} h1, #sidebar"));
		assertEquals(1f, webView.getAlpha(), 0f);
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
		// An error for an image is not a main-frame error, so the page stays visible.
		AktuellesTest.load(webView, page, WebViewClient.ERROR_HOST_LOOKUP, "https://cdn.example/bild.png"); // a part fails: the page shows
		assertEquals(View.GONE, activity.findViewById(R.id.error_no_internet).getVisibility());
		assertEquals(1f, webView.getAlpha(), 0f);
		// A connection error for the page itself hides the WebView (alpha 0) and shows the error
		// view.
		AktuellesTest.load(webView, page, WebViewClient.ERROR_CONNECT);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.error_no_internet).getVisibility());
		assertEquals(0f, webView.getAlpha(), 0f);
		activity.findViewById(R.id.btn_retry).performClick();
		// Retry reloads the WebView: the first reload in this test.
		assertEquals(1, shadow.getReloadInvocations());
		AktuellesTest.load(webView, page, null);
		assertEquals(View.GONE, activity.findViewById(R.id.error_no_internet).getVisibility());

		// links leave the app
		AktuellesTest.installBrowser();
		String link = "https://www.student-union.example/Sprachtandem/Hinweise";
		// true means the WebView does not load the link itself; the installed browser receives it
		// instead.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, AktuellesTest.request(link, false)));
		assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());

		// only a return from the form reloads the list
		controller.pause().resume();
		assertEquals(1, shadow.getReloadInvocations());
		activity.findViewById(R.id.fab).performClick();
		assertEquals(SprachtandemFormularActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Coming back after the FAB started the form reloads once, to 2. The pause and resume
		// after that reload nothing.
		controller.pause().stop().restart().start().resume();
		assertEquals(2, shadow.getReloadInvocations());
		controller.pause().resume();
		assertEquals(2, shadow.getReloadInvocations());

		// Back goes back in the page first, then leaves
		shadow.pushEntryToHistory(page);
		shadow.pushEntryToHistory(page + "#Eintrag");
		activity.onBackPressed();
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		// With one entry left nothing remains to go back to, and Back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
