/*
 * Shows a web page in a WebView on a MivorioActivity screen. The page comes from an asset path
 * named in an intent extra, from saved state, or from a URL in a string resource. PageViewClient
 * sends each navigation through handleUrl, which hands known schemes and external links to other
 * apps and lets the rest load in place. PageChromeClient answers storage-quota and geolocation
 * prompts. A geolocation prompt can wait on a runtime permission request, so its callback and
 * origin are kept in fields until onRequestPermissionsResult answers them.
 */
package com.mivorio.dev704511.app851866;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class Custompage816784 extends MivorioActivity {
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 means not yet resolved; onCreate calls ThemeColors.resolve only while the value is still
	 * -1.
	 */
	int themeColor = -1;

	private int requestIndex = -1;

	/**
	 * When true, handleUrl opens URLs that UriChecks.loadsInWebView rejects in other apps, and
	 * sms/smsto links skip their own branch. When false, those URLs load in place and about:blank
	 * replays lastUrl.
	 */
	private boolean useSystemHandler = true;
	/**
	 * Set by onPageStarted and onPageFinished so that onCreateOptionsMenu can start the refresh
	 * animation if the menu is built after a load has begun.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both setGeolocationEnabled in onCreate and whether PageChromeClient asks for
	 * permission or denies the page at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives four settings in onCreate: built-in zoom, zoom support, overview mode and
	 * wide viewport.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Both permissions are requested together with request code 1. onRequestPermissionsResult
	 * treats the pair as granted only if every result is granted.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * A single static checker is shared by all instances; isParentReachable queries it with the
	 * key "material".
	 */
	private static ParentChecker navigator = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return navigator.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage816784_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(themeColor == -1) {
			themeColor = ThemeColors.resolve(this);
		}

		// Set the title
		setToolbarTitle(R.string.Custompage816784_activity_title);

		// CookieSyncManager.getInstance is called later in onPageFinished, onPause and onResume,
		// so the instance has to exist before the WebView starts loading.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Keeps WebView databases under this app's own data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies exist only from API 21, so older devices keep
		// the WebView defaults.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(  WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE  );
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Allow the user to zoom, and double-tap to zoom
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Hides the on-screen zoom buttons; pinch zoom still follows zoomEnabled.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Each download is handed to an app registered for its URL and MIME type. If no app
		// matches, the URL goes to UrlOpener instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					UrlOpener.openUrl(webView.getContext(), url);
				}
			}
		});

		// getStringExtra gives null when the extra is absent, which the check below also covers.
		String pageString = "";
		Intent intent = getIntent();
		if(intent != null) {
			pageString = intent.getStringExtra("com.mivorio.dev704511.app851866.NAVIGATION_PAGE");
		}

		if(pageString != null && !pageString.equals("") && isAssetPage(pageString)) {
			String pageUrl = "file:///android_asset/Custompage816784" + pageString;
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Custompage816784_webview_content));
		}

		AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used only when no asset page was
		// requested.
		webView.saveState(outState);
	}

	/**
	 * Builds the same URL as onCreate, changes backslashes to slashes and canonicalises the path
	 * so ".." segments are resolved. Only a result still under /android_asset/ is accepted. For
	 * example, "/../../data/x" resolves to "/data/x" and is rejected; a null path or an
	 * IOException also rejects.
	 */
	private static boolean isAssetPage(String pageString) {
		String path = Uri.parse("file:///android_asset/Custompage816784" + pageString).getPath();
		if(path == null) {
			return false;
		}
		try {
			String canonical = new File(path.replace('\\', '/')).getCanonicalPath();
			return canonical.startsWith("/android_asset/");
		} catch (IOException e) {
			return false;
		}
	}

	private final class PageViewClient extends WebViewClient {
		/**
		 * The last URL routed or loaded; the about:blank branch of handleUrl uses it to replay the
		 * previous target.
		 */
		String lastUrl = "";

		PageViewClient() {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				// Collapsing the action view ends the refresh animation that onPageStarted began.
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			// Pushes cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String  description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed and nothing loads; lastUrl takes that value as it
			// is.
			if(url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * The API 24 overload. Both overloads end in handleUrl, but only the String overload
		 * screens out empty URLs first.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * lastUrl is recorded before the launch is tried. Any exception gives false and, if
		 * errorResId is nonzero, a toast. handleUrl ignores this result and returns true for these
		 * schemes anyway.
		 */
		private boolean launchIntent(String action, Uri uri, int errorResId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if(errorResId != 0) {
					Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Same as launchIntent, but UrlOpener builds the intent and any failure always shows the
		 * generic no-app toast.
		 */
		private boolean launchSchemeIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = UrlOpener.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returning true stops the WebView from loading the URL; returning false lets it load in
		 * place. Branches are tested in order, so internal URIs are matched before any scheme, and
		 * sms/smsto reach launchSchemeIntent only while useSystemHandler is false.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			// Internal URIs are always consumed, whether UrlOpener opens them or only a failure
			// toast appears.
			if(UriChecks.isInternalUri(uri)) {
				if(!UrlOpener.openInternalUri(Custompage816784.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				// The phone URI is normalised before IntentFactory adjusts it, and it opens the
				// dialer rather than placing a call.
				Uri telUri = IntentFactory.adjustUri(UriChecks.normalizePhoneUri(uri), 5432);
				launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
			} else if (!useSystemHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = IntentFactory.adjustUri(uri, 5432);
				launchSchemeIntent(smsUri, scheme);
			} else if ("mailto".equals(scheme)) {
				Uri mailtoUri = IntentFactory.adjustUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				Uri geoUri = IntentFactory.adjustUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				Uri marketUri = IntentFactory.adjustUri(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = IntentFactory.adjustUri(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
			} else if (useSystemHandler) {
				Uri externalUri = null;
				String externalUrl = null;
				try {
					if (UriChecks.loadsInWebView(uri)) {
						lastUrl = urlString;
						return false;
					}

					externalUri = IntentFactory.toExternalUri(uri);
					externalUrl = externalUri.toString();

					try {
						// A missing handler only shows a toast here; the method still returns
						// true, so the WebView never loads the link itself.
						UrlOpener.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = externalUrl;
					return true;

				} catch (Exception e) {
					// The toast text depends on how far the attempt got: a non-null externalUri
					// means conversion worked and the open failed, so the converted address is
					// shown.
					if(UriChecks.loadsInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shortenDisplayString(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					} else if(externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = externalUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
					return true;
				}
			} else {
				// This exact asset URL always loads in place and does not change lastUrl.
				if("file:///android_asset/webkit/".equals(urlString)) {
					return false;
				}

				// about:blank itself never becomes lastUrl, so repeated blank loads keep replaying
				// the same earlier target.
				if("about:blank".equalsIgnoreCase(urlString)) {
					// Reload the last URL instead of the blank page.
					Uri lastUri = Uri.parse(lastUrl);
					boolean hasConditionalScheme = false;
					if(lastUri != null) {
						String lastScheme = lastUri.getScheme();

						// Schemes that handleUrl deals with are passed back to it
						// instead of being loaded into the page.
						if("mivorio".equals(lastScheme)) hasConditionalScheme = true;
						if("tel".equals(lastScheme)) hasConditionalScheme = true;
						if("mailto".equals(lastScheme)) hasConditionalScheme = true;
						if("geo".equals(lastScheme)) hasConditionalScheme = true;
						if("market".equals(lastScheme)) hasConditionalScheme = true;
						if("vnd.youtube".equals(lastScheme)) hasConditionalScheme = true;
						if("sms".equals(lastScheme)) hasConditionalScheme = true;
						if("smsto".equals(lastScheme)) hasConditionalScheme = true;
					}

					// For example, if lastUrl was "mailto:a@b", handleUrl launches the mail app
					// again rather than loading a mailto page into the WebView.
					if(hasConditionalScheme) {
						handleUrl(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}

					return true;
				}

				// Any other URL loads in place and becomes the replay target.
				lastUrl = urlString;
				return false;
			}

			// Every scheme branch reaches here, so the WebView never loads those URLs itself.
			return true;
		}
	}

	private final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
											long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB sets a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if(geolocationEnabled) {
				int fine = ContextCompat.checkSelfPermission(Custompage816784.this, Manifest.permission.ACCESS_FINE_LOCATION);
				int coarse = ContextCompat.checkSelfPermission(Custompage816784.this, Manifest.permission.ACCESS_COARSE_LOCATION);
				// With both permissions already held, the origin is allowed at once and the
				// decision is not retained (third argument false).
				if (fine == PackageManager.PERMISSION_GRANTED && coarse == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
					return;
				}

				// Stored before asking, so a second prompt before the result arrives replaces the
				// earlier callback, and that earlier callback is never answered.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;

				// If a rationale should be shown, explain the request in a dialog first;
				// otherwise request the permissions directly.
				boolean fineAlreadyRequestedButNotGranted = ActivityCompat.shouldShowRequestPermissionRationale(Custompage816784.this, Manifest.permission.ACCESS_FINE_LOCATION);
				boolean coarseAlreadyRequestedButNotGranted = ActivityCompat.shouldShowRequestPermissionRationale(Custompage816784.this, Manifest.permission.ACCESS_COARSE_LOCATION);
				// If either permission was refused before, a dialog explains the request first. OK
				// then asks for permission with code 1, while Cancel or dismissing the dialog
				// denies the origin.
				if (fineAlreadyRequestedButNotGranted || coarseAlreadyRequestedButNotGranted) {
					String msg = getString(R.string.location_permission_request);

					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							switch(which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Custompage816784.this, locationPermissions, 1);
									break;
							}
						}
					};

					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};

					new android.support.v7.app.AlertDialog.Builder(Custompage816784.this)
							.setMessage(msg)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(cancelListener)
							.create().show();
				} else {
					ActivityCompat.requestPermissions(Custompage816784.this, locationPermissions, 1);
				}
			} else {
				// With geolocation disabled, every origin is denied immediately and the denial is
				// not retained.
				callback.invoke(origin, false, false);
			}
		}
	}

	protected final void startRefreshAnimation() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

    /**
     * Set by the geolocation prompt and cleared only after onRequestPermissionsResult answers it;
     * the dialog's deny paths invoke it without clearing.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or with nothing pending, go to the superclass.
        if(requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean granted = false;
        // An empty result array, as from an interrupted request, counts as a denial.
        if(grantResults.length > 0) {
            boolean allGranted = true;
            for(int grantResult : grantResults) {
                if(grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            granted = allGranted;
        }

        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        // Clearing both fields sends a later code-1 result to the superclass rather than to a
        // callback that has already been answered.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first and leaves the screen only when there is
		// none.
		if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);

		// Catches up with a load that began before the menu existed.
		if(pageLoading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if(webView != null) {
					webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection, then stops cookie syncing until onResume starts
		// it again.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads a content ad again into the same layout used in onCreate.
		super.onDelayedAdLoad();
		// Check for new ad
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}

	private void invokeWebViewMethod(String methodName) {
		if(webView != null) {
			try {
				// Looks up a public no-argument WebView method by name. A missing method or a
				// failed call is silently ignored, so lifecycle forwarding is best effort.
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException ne) {
			} catch (IllegalAccessException ae) {
			} catch (InvocationTargetException te) {
			}
		}
	}
}
