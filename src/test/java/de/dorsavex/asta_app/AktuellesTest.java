package de.dorsavex.asta_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.fragment.app.Fragment;
import app.util.CssStringEscaper;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import de.dorsavex.asta_app.AktuellesActivity.Newspaper;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class AktuellesTest {
	private static final String PDF = "https://www.student-union.example/images/akut/akut-ausgabe-12.pdf";

	@Before
	public void resetNewspaper() throws Exception {
		java.lang.reflect.Field instance = Newspaper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Lets the package manager know a browser for https links. */
	static void installBrowser() {
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
	}

	static WebResourceError error(int code) {
		return new WebResourceError() {
			@Override public int getErrorCode() { return code; }
			@Override public CharSequence getDescription() { return "Fehler"; }
		};
	}

	static WebResourceRequest request(String url, boolean redirect) {
		return request(url, redirect, true);
	}

	static WebResourceRequest request(String url, boolean redirect, boolean mainFrame) {
		return new WebResourceRequest() {
			@Override public Uri getUrl() { return Uri.parse(url); }
			@Override public boolean isForMainFrame() { return mainFrame; }
			@Override public boolean isRedirect() { return redirect; }
			@Override public boolean hasGesture() { return !redirect; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	/** Runs a page load through the client as the WebView does: started, an optional error, finished. */
	static void load(WebView webView, String url, Integer errorCode) {
		load(webView, url, errorCode, url);
	}

	/** The same, with the error for {@code failing}: the page itself or a part of it such as an image. */
	static void load(WebView webView, String url, Integer errorCode, String failing) {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, url, null);
		if (errorCode != null)
			client.onReceivedError(webView, request(failing, false, failing.equals(url)), error(errorCode));
		client.onPageFinished(webView, url);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the fade
	}

	@Test
	public void nachrichtenTabStylesThePageShowsErrorsAndOpensLinksOutside() {
		AktuellesActivity activity = Robolectric.buildActivity(AktuellesActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webView);
		View parent = (View) webView.getParent();
		String page = "https://www.student-union.example/Hauptseite";
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());
		assertEquals(0f, webView.getAlpha(), 0f);

		load(webView, page, null);
		String script = shadowOf(webView).getLastLoadedUrl();
		assertTrue(script, script.startsWith("javascript:") && script.contains("createTextNode('html,body {background-color:white;} #content > h1"));
		assertEquals(1f, webView.getAlpha(), 0f);
		assertEquals(View.GONE, parent.findViewById(R.id.progressBar).getVisibility());
		load(webView, page, WebViewClient.ERROR_HOST_LOOKUP, "https://cdn.example/bild.png"); // a part fails: the page shows
		assertEquals(View.GONE, parent.findViewById(R.id.error_no_internet).getVisibility());
		assertEquals(1f, webView.getAlpha(), 0f);

		for (int code : new int[] {WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT}) {
			load(webView, page, code);
			assertEquals(View.VISIBLE, parent.findViewById(R.id.error_no_internet).getVisibility());
			assertEquals(View.GONE, parent.findViewById(R.id.progressBar).getVisibility());
			assertEquals(0f, webView.getAlpha(), 0f);
			int reloads = shadowOf(webView).getReloadInvocations();
			parent.findViewById(R.id.btn_retry).performClick();
			assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());
		}
		// the reload starts again: the error view goes, and a page with another error is still shown
		load(webView, page, WebViewClient.ERROR_TIMEOUT);
		assertEquals(View.GONE, parent.findViewById(R.id.error_no_internet).getVisibility());
		assertEquals(1f, webView.getAlpha(), 0f);

		// a clicked link opens in the browser, never in the WebView; a redirect is followed in place
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String link = "https://www.student-union.example/Neuigkeit";
		assertTrue(client.shouldOverrideUrlLoading(webView, request(link, false)));
		assertNull(shadowOf(activity).getNextStartedActivity());
		installBrowser();
		assertTrue(client.shouldOverrideUrlLoading(webView, request(link, false)));
		assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(client.shouldOverrideUrlLoading(webView, request(link, true)));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private static View zeitungView(AktuellesActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
			if (fragment instanceof AktuellesActivity.ZeitungFragment)
				return fragment.getView();
		throw new AssertionError("no Zeitung tab");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the image as the device does
	public void zeitungTabDownloadsNewspaperAndThumbnailAndOpensThePdf() throws Exception {
		StubServer.start();
		installBrowser();
		ActivityController<AktuellesActivity> controller = Robolectric.buildActivity(AktuellesActivity.class).setup();
		AktuellesActivity activity = controller.get();
		assertEquals("Friedrichs Wilhelm", ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).getText());
		View tab = zeitungView(activity);
		SubsamplingScaleImageView image = tab.findViewById(R.id.img_zeitung);
		View fab = tab.findViewById(R.id.fab);
		Canvas canvas = new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888));
		StubServer.waitFor(() -> { // drawn as the screen draws it, until the image itself is loaded, not only its size
			image.draw(canvas);
			return image.isReady();
		});
		assertEquals(120, image.getSWidth()); // the stand-in's thumbnail is 120 x 170
		assertEquals(170, image.getSHeight());
		assertEquals(View.VISIBLE, fab.getVisibility());
		fab.performClick();
		assertEquals(PDF, shadowOf(activity).getNextStartedActivity().getDataString());

		// the image is fetched again only when older than last_change; without it the FAB hides
		Newspaper newspaper = Newspaper.getInstance(activity);
		AtomicInteger loads = new AtomicInteger();
		newspaper.addObserver((o, arg) -> loads.incrementAndGet());
		File imageFile = newspaper.imageFile;
		long stale = newspaper.lastChange.getTime() - 1000;
		assertTrue(imageFile.setLastModified(stale));
		controller.pause().stop().restart().start().resume();
		StubServer.waitFor(() -> loads.get() == 1);
		long fresh = imageFile.lastModified();
		assertTrue(fresh > stale);
		controller.pause().stop().restart().start().resume();
		StubServer.waitFor(() -> loads.get() == 2);
		assertEquals(fresh, imageFile.lastModified());
		assertTrue(imageFile.delete());
		newspaper.load(true);
		assertEquals(View.INVISIBLE, fab.getVisibility());
		controller.pause().stop().destroy(); // the newspaper lets the closed tab go; the counter above stays
		assertEquals(1, newspaper.countObservers());
	}

	@Test
	public void archiveMenuOpensTheArchives() {
		AktuellesActivity activity = Robolectric.buildActivity(AktuellesActivity.class).setup().get();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_nachrichtenarchiv)); // no browser: nothing opens
		assertNull(shadowOf(activity).getNextStartedActivity());
		installBrowser();
		shadowOf(activity).clickMenuItem(R.id.action_nachrichtenarchiv);
		assertEquals("https://www.student-union.example/Nachrichtenarchiv#main", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(R.id.action_zeitschriftenarchiv);
		assertEquals("https://www.student-union.example/Zeitschriften-Archiv#main", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void cssEscaperKeepsTheTextInsideOneJavascriptString() {
		assertEquals("a:b {x:y;}", CssStringEscaper.escape("a:b {x:y;}"));
		assertEquals("p:after{content:\\'\\\\\\'\\\"}", CssStringEscaper.escape("p:after{content:'\\'\"}"));
		assertEquals("a\\nb\\r\\nc\\td\\u2028e\\u0001", CssStringEscaper.escape("a\nb\r\nc\td\u2028e\u0001"));
		assertEquals("width:50\\x25", CssStringEscaper.escape("width:50%")); // javascript: URLs are percent-decoded
	}

	@Test
	public void badNewspaperFileNotifiesNobody() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File json = new File(context.getFilesDir(), "zeitung.json");
		Newspaper newspaper = Newspaper.getInstance(context); // no file yet
		AtomicInteger notified = new AtomicInteger();
		newspaper.addObserver((o, arg) -> notified.incrementAndGet());
		String good = "{\"url\":\"" + PDF + "\",\"thumb\":\"https://www.student-union.example/t.jpg\",\"last_change\":\"2026-01-02 10:00:00\"}";
		for (String bad : new String[] {"{\"url\":", good.replace("2026-01-02", "gestern"), good.replace("thumb", "bild")}) {
			Files.write(json.toPath(), bad.getBytes(StandardCharsets.UTF_8));
			newspaper.load(true);
			assertEquals(bad, 0, notified.get());
		}
		Files.write(json.toPath(), good.getBytes(StandardCharsets.UTF_8));
		newspaper.load(true);
		assertEquals(1, notified.get());
		assertEquals(PDF, newspaper.pdfUrl.toString());
	}
}
