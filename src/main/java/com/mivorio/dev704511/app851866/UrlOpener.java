/*
 * Turns link URIs into started activities or a ready intent. openUrl and openInternalUri both
 * start an activity and add FLAG_ACTIVITY_NEW_TASK when the context is not an Activity.
 * createIntent only builds the SMS compose intent and leaves starting it to the caller.
 * openInternalUri maps the URI's host to an activity class in the app's package and passes its
 * path along as an extra.
 */
package com.mivorio.dev704511.app851866;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the links of the web pages: in the app that views them, in a messaging app, or in one of
 * the app's own pages.
 */
public class UrlOpener {

	/** The extra that names the asset page a web page opens on, e.g. "/index.html". */
	static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev704511.app851866.NAVIGATION_PAGE";

	/**
	 * Opens the URL in the app that views it, the browser for a web address. Throws
	 * ActivityNotFoundException when no app can.
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Android refuses to start an activity from a non-Activity context, such as a service or
		// the application, unless the intent asks for a new task.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * An intent that writes a message to the address of an sms: or smsto: URI (the scheme is
	 * given), with the text of its body= parameter, if any.
	 */
	public static Intent createIntent(Uri uri, String scheme) {
		// For an opaque URI such as smsto:%2B123?body=Hi%20there, this gives
		// "%2B123?body=Hi%20there", still encoded.
		String address = uri.getEncodedSchemeSpecificPart();
		String body = null;
		int query = address.indexOf('?');
		if (query >= 0) {
			// getQueryParameter throws on opaque URIs such as sms:, so the query is reparsed under
			// a hierarchical URI; the value comes back decoded, "Hi there".
			body = Uri.parse("sms://message?" + address.substring(query + 1)).getQueryParameter("body");
			address = address.substring(0, query);
		}
		// Uri.decode turns "%2B123" into "+123", and fromParts encodes it again as needed.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(address), null));
		if (body != null)
			intent.putExtra("sms_body", body);
		return intent;
	}

	/**
	 * Opens the page an in-app URI names: mivorio://&lt;page class&gt;[/&lt;asset page&gt;], e.g.
	 * mivorio://Custompage719796/index.html opens that page on its asset index.html. Returns false
	 * when the app has no such page.
	 */
	public static boolean openInternalUri(Context context, Uri uri) {
		// The host is taken as the simple class name; a URI with no host returns false before any
		// lookup.
		String page = uri.getHost();
		if (page == null || page.length() == 0)
			return false;
		Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + page);
		// Checking that the class resolves first makes an unknown page return false, where
		// startActivity would throw.
		if (intent.resolveActivityInfo(context.getPackageManager(), 0) == null)
			return false;
		String path = uri.getPath();
		// A lone "/" or an empty path adds no extra; "/index.html" is passed with its leading
		// slash.
		if (path != null && path.length() > 1)
			intent.putExtra(EXTRA_NAVIGATION_PAGE, path);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}
}
