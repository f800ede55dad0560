/*
 * Robolectric tests of the three web-page activities, which are loaded by class name. Each page
 * shows a WebView (R.id.webView1) that loads the index.html in the asset folder named after the
 * page. Most tests drive the page's WebViewClient directly. route feeds it a URL and the test then
 * reads the intent that was started, or the toast that was shown instead. Further tests cover the
 * NAVIGATION_PAGE extra, the refresh item in the toolbar and the back key, which walks the WebView
 * history. The helpers are static and keep no state between calls.
 */
package com.mivorio.dev704511.app851866;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	/**
	 * These are the simple class names of the activities in PKG. Each name is also the name of
	 * that page's asset folder.
	 */
	static final String[] PAGES = { "Custompage719794", "Custompage719796", "Custompage816784" };
	static final String PKG = "com.mivorio.dev704511.app851866.";
	/**
	 * This is the intent extra key for an in-app link. Its value is a path that is appended to the
	 * target page's asset folder.
	 */
	static final String NAVIGATION_PAGE = PKG + "NAVIGATION_PAGE";

	/**
	 * asSubclass throws if the named class is not an Activity. A null intent opens the page as a
	 * launch with no extras.
	 */
	static Activity open(String page, Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(PKG + page).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static WebView webView(Activity page) {
		return page.findViewById(R.id.webView1);
	}

	/**
	 * This calls the client as the WebView would for a navigation. true means the page handled the
	 * URL itself instead of letting the WebView load it.
	 */
	static boolean route(Activity page, String url) {
		WebViewClient client = shadowOf(webView(page)).getWebViewClient();
		return client.shouldOverrideUrlLoading(webView(page), url);
	}

	/**
	 * The \A delimiter matches only at the start of input, so next() returns the whole asset as
	 * one token. Every double-quoted href value is then collected in document order.
	 */
	static List<String> links(Activity page, String asset) throws Exception {
		try (InputStream in = page.getAssets().open(asset)) {
			Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			List<String> links = new ArrayList<>();
			while (m.find())
				links.add(m.group(1));
			return links;
		}
	}

	/** Each page loads its content, an asset page with a heading, a paragraph and its links. */
	@Test
	public void eachPageLoadsItsContent() throws Exception {
		for (String name : PAGES) {
			Activity page = open(name, null);
			String url = shadowOf(webView(page)).getLastLoadedUrl();
			assertEquals("file:///android_asset/" + name + "/index.html", url);
			try (InputStream in = page.getAssets().open(name + "/index.html")) {
				String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				assertTrue(html.contains("<h1>") && html.contains("<p>"));
			}
		}
	}

	/** Every link of each page's content starts the right intent or page; an asset page stays in the WebView. */
	@Test
	public void linksStartTheirIntentsAndPages() throws Exception {
		for (String name : PAGES) {
			Activity page = open(name, null);
			List<String> links = links(page, name + "/index.html");
			// Every page's index.html is expected to hold exactly nine links.
			assertEquals(9, links.size());
			for (String link : links) {
				// The link doubles as the failure message, so a failing assertion names the link
				// that failed.
				assertTrue(link, route(page, link));
				// getNextStartedActivity removes the oldest recorded intent, so each link is
				// checked against its own intent only.
				Intent started = shadowOf(page).getNextStartedActivity();
				// The scheme is the text before the first colon, so a link with no colon makes
				// substring throw.
				String scheme = link.substring(0, link.indexOf(':'));
				if (scheme.equals("mivorio")) {
					String target = link.replaceAll("mivorio://([^/]+).*", "$1");
					assertEquals(PKG + target, started.getComponent().getClassName());
					Activity opened = open(target, started);
					String path = started.getStringExtra(NAVIGATION_PAGE);
					assertEquals(path == null ? opened.getString(opened.getResources().getIdentifier(target + "_webview_content", "string", opened.getPackageName()))
							: "file:///android_asset/" + target + path, shadowOf(webView(opened)).getLastLoadedUrl());
				} else if (scheme.equals("intent")) {
					assertEquals("http://example.com/scan", started.getDataString());
				} else if (scheme.equals("tel")) {
					assertEquals(Intent.ACTION_DIAL, started.getAction());
					assertEquals("tel:+15550100", started.getDataString());
				} else {
					// http, mailto, geo, market, vnd.youtube, and sms (external intents are on) are viewed
					assertEquals(Intent.ACTION_VIEW, started.getAction());
					assertEquals(link, started.getDataString());
				}
			}
			// only the app's own pages stay in the WebView
			assertFalse(route(page, "file:///android_asset/" + name + "/index.html"));
			assertNull(shadowOf(page).getNextStartedActivity());
		}
	}

	/** Without an app for a link, each kind gives its toast; an unknown in-app page too. */
	@Test
	public void missingAppGivesItsToast() throws Exception {
		// With activity checking on, Robolectric throws ActivityNotFoundException when no app can
		// take an intent. That exception is the case the pages answer with a toast.
		shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
		// Each pair holds a link and the toast it should give. vnd.youtube and sms share a generic
		// text, and an unknown in-app page gives "Failed to open" followed by the link.
		String[][] cases = {
				{ "tel:555", "No phone app is available" },
				{ "mailto:a@example.com", "No email app is set up" },
				{ "geo:1,2", "No app found to open the map location" },
				{ "market://details?id=x", "No app found to open the store link" },
				{ "vnd.youtube:x", "No app found to open the link" },
				{ "sms:555", "No app found to open the link" },
				{ "mivorio://NoSuchPage", "Failed to open mivorio://NoSuchPage" } };
		for (String name : PAGES) {
			Activity page = open(name, null);
			for (String[] c : cases) {
				// Resetting the toasts first makes the latest toast belong to this case alone.
				ShadowToast.reset();
				assertTrue(route(page, c[0]));
				assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
			}
		}
	}

	/** An intent: link without a fallback URL opens its app's store page; with neither it gives a toast. */
	@Test
	public void intentLinksOpenTheirFallback() throws Exception {
		for (String name : PAGES) {
			Activity page = open(name, null);
			// With a package but no fallback URL, the page must open the store details page for
			// that package.
			assertTrue(route(page, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
			assertEquals("market://details?id=com.example.scan", shadowOf(page).getNextStartedActivity().getDataString());
			// With neither a package nor a fallback URL, nothing is started and the page shows the
			// failure toast instead.
			assertTrue(route(page, "intent://scan/#Intent;scheme=zxing;end"));
			assertNull(shadowOf(page).getNextStartedActivity());
			assertEquals("Failed to open intent://scan/#Intent;scheme=zxing;end", ShadowToast.getTextOfLatestToast());
		}
	}

	/** An in-app link may only name an asset page of the page: Custompage816784 refuses a path out of the assets. */
	@Test
	public void navigationPageOutOfTheAssetsIsRefused() throws Exception {
		// The ../ segments would climb out of the asset folder, so the page must ignore the extra
		// and load its own index.html.
		Intent intent = new Intent().putExtra(NAVIGATION_PAGE, "/../../data/x");
		Activity page = open("Custompage816784", intent);
		assertEquals("file:///android_asset/Custompage816784/index.html", shadowOf(webView(page)).getLastLoadedUrl());
	}

	/** Refresh reloads the page; its item spins while a page loads. */
	@Test
	public void refreshReloadsAndSpinsWhileLoading() throws Exception {
		for (String name : PAGES) {
			Activity page = open(name, null);
			Toolbar toolbar = page.findViewById(R.id.toolbar);
			MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
			WebViewClient client = shadowOf(webView(page)).getWebViewClient();
			// onPageStarted must expand the refresh item's action view, and onPageFinished must
			// collapse it again.
			client.onPageStarted(webView(page), "file:///android_asset/x", null);
			assertTrue(refresh.isActionViewExpanded());
			client.onPageFinished(webView(page), "file:///android_asset/x");
			assertFalse(refresh.isActionViewExpanded());
			// Running the refresh item must reload the WebView exactly once.
			assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
			assertEquals(1, shadowOf(webView(page)).getReloadInvocations());
		}
	}

	/** Back walks the WebView history first, then leaves the page. */
	@Test
	public void backWalksTheHistory() throws Exception {
		for (String name : PAGES) {
			Activity page = open(name, null);
			// Two history entries let the WebView go back exactly one step.
			shadowOf(webView(page)).pushEntryToHistory("file:///android_asset/a");
			shadowOf(webView(page)).pushEntryToHistory("file:///android_asset/b");
			pressBack(page);
			assertEquals(1, shadowOf(webView(page)).getGoBackInvocations());
			assertFalse(page.isFinishing());
			// The history is now at its first entry, so the goBack count stays at 1 and this
			// second back finishes the activity.
			pressBack(page);
			assertEquals(1, shadowOf(webView(page)).getGoBackInvocations());
			assertTrue(page.isFinishing());
		}
	}

	/**
	 * A full key press is a down event followed by an up event. Idling the main looper then runs
	 * any work they posted, so isFinishing shows the result.
	 */
	static void pressBack(Activity page) {
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
