/*
 * Turns link URIs from web pages into the URIs their intents start with. adjustUri lower-cases the
 * scheme for every kind of link. toExternalUri unwraps intent: URIs into a fallback address or a
 * store page, and throws URISyntaxException when neither exists.
 */
package com.mivorio.dev704511.app851866;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * The URIs of the intents the web pages start for their links.
 */
public class IntentFactory {

	/**
	 * The URI a routed link starts its intent with. The code names the kind of link (5432 dial,
	 * message or store, 5418 email or map, 5383 video); every kind takes its URI with the scheme in
	 * lower case, the form the other apps' intent filters match.
	 */
	public static Uri adjustUri(Uri uri, int code) {
		// code is not read, so "TEL:123" becomes "tel:123" for every kind.
		return uri.normalizeScheme();
	}

	/**
	 * The URI to open outside the WebView. An intent: URI becomes its browser_fallback_url, or else
	 * the store page of its package; any other URI is opened as it is.
	 */
	public static Uri toExternalUri(Uri uri) throws URISyntaxException {
		if (!"intent".equalsIgnoreCase(uri.getScheme()))
			return uri;
		// parseUri throws URISyntaxException itself for a malformed intent: URI, which reaches the
		// caller like the one below.
		Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
		String fallback = intent.getStringExtra("browser_fallback_url");
		if (fallback != null)
			return Uri.parse(fallback);
		if (intent.getPackage() != null)
			return Uri.parse("market://details?id=" + intent.getPackage());
		throw new URISyntaxException(uri.toString(), "no fallback URL and no package");
	}
}
