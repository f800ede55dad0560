/*
 * Static helpers on android.net.Uri that route a link by scheme or prefix, rewrite a tel: link and
 * shorten text for display; none of them keeps state.
 */
package com.mivorio.dev704511.app851866;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and forms of the URIs the web pages route.
 */
public class UriChecks {

	/** Display texts longer than this are cut. */
	private static final int MAX_DISPLAY_LENGTH = 60;

	/** An in-app link, mivorio:, that opens one of the app's pages. */
	public static boolean isInternalUri(Uri uri) {
		// Calling equalsIgnoreCase on the literal accepts a null scheme, so a relative URI gives
		// false; "MIVORIO:" matches as well.
		return "mivorio".equalsIgnoreCase(uri.getScheme());
	}

	/** The URI as a person reads it, with its escapes decoded. */
	public static String toDisplayString(Uri uri) {
		// Example: "%20" in the URI shows as a space.
		return Uri.decode(uri.toString());
	}

	/** The text cut to MAX_DISPLAY_LENGTH characters, with an ellipsis. */
	public static String shortenDisplayString(String text) {
		if (text.length() <= MAX_DISPLAY_LENGTH)
			return text;
		// 59 characters plus the ellipsis make exactly 60, so a 75-character text becomes 60.
		return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}

	/** tel: with just the number to dial: no "//", spaces or other separators. */
	public static Uri normalizePhoneUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		while (number.startsWith("/"))
			number = number.substring(1);
		// Uri.encode leaves + and * as they are and escapes other reserved characters, e.g. #
		// becomes %23.
		return Uri.parse("tel:" + Uri.encode(PhoneNumberUtils.stripSeparators(number), "+*"));
	}

	/** In external mode the WebView loads only the app's own pages, file:///android_asset/...; every other link goes outside the app. */
	public static boolean loadsInWebView(Uri uri) {
		// The prefix check is case-sensitive and ignores the scheme's case.
		return uri.toString().startsWith("file:///android_asset/");
	}
}
