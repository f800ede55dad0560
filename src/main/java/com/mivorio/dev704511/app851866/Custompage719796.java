/*
 * Hosts a configurable WebView page inside the app's activity framework: onCreate sets up the
 * WebView (JavaScript, DOM storage, zoom, cookies, downloads) and picks what to load from an
 * intent extra, saved state or a string resource. PageClient sends each navigation through
 * handleUrl, which hands internal URIs and special schemes to other apps by intent and either
 * keeps other links in the WebView or passes them to an external opener, recording lastUrl so an
 * about:blank navigation can replay or reload it. ChromeClient answers geolocation prompts,
 * parking the WebView callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult settles it under request code 1. Page start and finish toggle
 * pageLoading and the refresh item's action view, while onPause and onResume forward to the
 * WebView and the cookie sync manager.
 */
package com.mivorio.dev704511.app851866;

import android.annotation.SuppressLint;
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

import java.lang.reflect.InvocationTargetException;

public class Custompage719796 extends MivorioActivity {
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() { return true; }

    protected boolean isDetailActivity() { return false; }

    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    /**
     * Delegates to the ParentChecker held in a static field and shared by every instance, passing
     * this activity and the fixed key "material".
     */
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }
    /**
     * Reads the string-array resource on each call; nothing is cached here.
     */
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    private static ParentChecker helper = new ParentChecker();

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage719796_activity_title);
    }

    int themeColor = -1;

    WebView webView;
	MenuItem refreshItem;

    private int position = -1;

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

	@SuppressLint("InlinedApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks the value as unset, so ThemeColors.resolve runs only on the first onCreate of this
        // instance.
        if (themeColor == -1) themeColor = ThemeColors.resolve(this);

        setToolbarTitle(R.string.Custompage719796_activity_title);

		// Creating the sync manager here is required because onPageFinished, onPause and onResume
		// call CookieSyncManager.getInstance, which throws if no instance was created first.
		CookieSyncManager.createInstance(this);
		
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// Geolocation is enabled in WebView settings only when geolocationEnabled is set; the same
		// flag makes ChromeClient deny every location prompt otherwise.
		if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, giving the app's own databases
        // directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance exist only from API 21, so older
        // devices skip both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

        // All four zoom-related settings follow zoomEnabled together, while the on-screen zoom
        // buttons stay hidden, so zooming happens by gesture only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download is offered to any activity that can view the URL with its MIME type; if none
		// exists, the URL goes to UrlOpener instead.
		webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					Custompage719796.this.startActivity(i);
				} catch (ActivityNotFoundException ex) {
					UrlOpener.openUrl(webView.getContext(), url);
				}
			}
		});

		// Load order is navigation extra first, then saved WebView state, then the default page
		// resource; getStringExtra can return null, hence the null check below.
		String navUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            navUrl = intent.getStringExtra("com.mivorio.dev704511.app851866.NAVIGATION_PAGE");
        }
        if (navUrl != null && !navUrl.equals("")) {
            String page = "file:///android_asset/Custompage719796" + navUrl;
            webView.loadUrl(page);
        } else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Custompage719796_webview_content));
		}

        // The same content ad placement is requested again in onDelayedAdLoad.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}

    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving WebView state here is what lets onCreate restore the page history when no
		// navigation extra is present.
		webView.saveState(outState);
	}

    /**
     * Both location permissions are requested together with request code 1, the code
     * onRequestPermissionsResult looks for.
     */
    private static String[] locationPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Set by onGeolocationPermissionsShowPrompt while permission is being asked; a second prompt
     * before the result arrives overwrites the first pair.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending callback is handled here; any other result goes to
        // the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // Access is allowed only if the result array is non-empty and every entry is granted;
            // for example {GRANTED, DENIED} breaks on the second entry with allow false, and an
            // empty array leaves allow false.
            boolean allow = false;
            if (grantResults.length > 0) {
                for (final int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    } else {
                        allow = true;
                    }
                }
            }
            // The last argument false tells the WebView not to remember the decision, so the
            // origin is asked again next time; the pending pair is then cleared so a later code-1
            // result falls through to the superclass.
            pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem, which is why that method
     * re-checks pageLoading.
     */
    protected final void startRefreshAnimation() {
		if (refreshItem != null) { android.support.v4.view.MenuItemCompat.expandActionView(refreshItem); }
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and only reaches the superclass once there is no
        // page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be created after a page has already started loading, so the loading
		// indicator is started here to catch up.
		if (pageLoading) {
            startRefreshAnimation();
        }
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
				return true;
				
			default:
                return super.onOptionsItemSelected(item);
		}
	}

    private final class PageClient extends WebViewClient {

        /**
         * Holds the most recent URL handled or launched; the about:blank branch of handleUrl
         * replays or reloads it.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed (returning true stops the WebView from loading it)
            // and recorded as lastUrl.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        /**
         * On API 24 and above the WebView calls this overload; both overloads end in handleUrl, so
         * routing rules live in one place.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * Records the URI first, then starts an activity for it; any exception shows errorStringId
         * unless it is 0, and the method returns false. Callers in handleUrl ignore the return
         * value and report the link as handled anyway.
         */
        private boolean launchIntent(String action, Uri uri, int errorStringId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorStringId != 0) {
                    Toast.makeText(Custompage719796.this.getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like launchIntent but builds the intent through UrlOpener.createIntent and, on any
         * failure, always shows the no-app toast.
         */
        private boolean launchSchemeIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = UrlOpener.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage719796.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the link was dealt with outside the WebView and false when the WebView
         * should load it; branches are tried in order, so internal URIs win over every scheme
         * check.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriChecks.isInternalUri(uri)) {
                if (!UrlOpener.openInternalUri(Custompage719796.this, uri)) {
                    Toast.makeText(Custompage719796.this.getApplicationContext(), Custompage719796.this.getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Phone URIs are normalised before being opened in the dialer, not called
                // directly.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.adjustUri(UriChecks.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchSchemeIntent(IntentFactory.adjustUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.adjustUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.adjustUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.adjustUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.adjustUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinks) {
                Uri externalUri = null;
                try {
                    if (UriChecks.loadsInWebView(uri)) {
                        lastUrl = url;
                        return false;  // Let the WebView show this link itself
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    String externalUrl = externalUri.toString();
                    try {
                        UrlOpener.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Custompage719796.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                } catch (Exception ex) {
                    if (UriChecks.loadsInWebView(uri)) {
                        Toast.makeText(Custompage719796.this.getApplicationContext(), Custompage719796.this.getString(R.string.failed_to_open_url, UriChecks.shortenDisplayString(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else {
                        if (externalUri != null) {
                            Toast.makeText(Custompage719796.this.getApplicationContext(), Custompage719796.this.getString(R.string.failed_to_open_url, UriChecks.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = externalUri.toString();
                        } else {
                            Toast.makeText(Custompage719796.this.getApplicationContext(), Custompage719796.this.getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                        }
                    }
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        handleUrl(view, lastUri);
                        return true;
                    }
                }
                view.loadUrl(lastUrl);
                return true;
            }
            // Every remaining URL is remembered and left for the WebView to load.
            lastUrl = url;
            return false;
        }
    }

    /**
     * Chooses between the external-links branch and the plain-scheme branches of handleUrl; it
     * starts true and nothing in this class changes it.
     */
    private boolean externalLinks = true;

    private final class ChromeClient extends WebChromeClient {

		@Override
	    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	        // Grants twice the size the page estimated, so an estimate of 5 MB raises the quota to
	        // 10 MB.
	        quotaUpdater.updateQuota(estimatedSize * 2);
	    }

		@Override
	    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
	        if (geolocationEnabled) {
                // With both location permissions already granted the origin is allowed at once,
                // without any dialog and without retaining the decision.
                if (ContextCompat.checkSelfPermission(Custompage719796.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Custompage719796.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so onRequestPermissionsResult or the dialog listeners can answer this
                    // prompt later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // When the system suggests a rationale, a dialog is shown first: OK requests
                    // the permissions, while Cancel or dismissing the dialog denies the origin
                    // through the pending callback.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage719796.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage719796.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener permissionDialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage719796.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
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

                        new android.support.v7.app.AlertDialog.Builder(Custompage719796.this).setMessage(message).
                            setPositiveButton(android.R.string.ok, permissionDialogListener).setNegativeButton(android.R.string.cancel, permissionDialogListener).
                            setOnCancelListener(cancelListener).create().show();
                    } else {
                        // Without a rationale the permissions are requested directly and the
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Custompage719796.this, locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation turned off, every prompt is denied immediately.
                callback.invoke(origin, false, false);
            }
	    }

	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView pause and resume are called by name through callWebViewMethod rather than
        // directly.
        callWebViewMethod("onPause");
        // Cookie syncing stops while the activity is paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it on webView; a missing
     * method, access failure or exception thrown by the method is silently ignored, and nothing
     * happens before webView is set.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.
                    getMethod(name).
                    invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }
}
