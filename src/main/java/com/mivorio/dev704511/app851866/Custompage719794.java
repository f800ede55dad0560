/*
 * Hosts a toolbar activity whose single WebView shows a bundled asset page chosen by an intent
 * extra, restored history, or a URL from a string resource, with a content ad below it.
 * PageViewClient decides for each navigation whether a URL stays in the WebView or goes to another
 * app through an intent, and remembers the last handled URL so an about:blank load can replay it.
 * ChromeViewClient grows database quotas and routes geolocation prompts through runtime
 * permissions, parking the WebView callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers request code 1. Lifecycle methods pause and resume the
 * WebView by reflection and stop or start cookie syncing, while the refresh menu item is expanded
 * for as long as a page loads.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage719794 extends MivorioActivity
{
	/**
	 * One static helper is shared by every instance of this activity; isParentReachable passes it
	 * this activity and the "material" key.
	 */
	private static ParentChecker activityHelper = new ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate replaces it with ThemeColors.resolve, and since each new
	 * instance starts at -1 the colour is resolved on every creation.
	 */
	int themeColor = -1;
	
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, and page callbacks can arrive before that, so
	 * every use checks for null and pageLoading lets a late menu catch up.
	 */
	MenuItem refreshItem;
	
	private int pendingRequestCode = -1;
	
	/**
	 * While true, handleUrl skips the sms/smsto branch, which requires false, and sends every
	 * scheme not matched earlier to the external-URI branch.
	 */
	private boolean externalIntentsEnabled = true;
	
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
	 * load still shows the indicator.
	 */
	private boolean pageLoading = false;
	
	/**
	 * With geolocation false, onCreate does not enable WebView geolocation and every prompt is
	 * denied at once; zoomEnabled drives the four zoom and viewport settings in onCreate.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
	/**
	 * Hold the WebView's geolocation callback and origin while a permission request or rationale
	 * dialog is open; onRequestPermissionsResult answers through them and then clears both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	/** Activity parent override methods **/
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() { return false; }

	/** Activity content overrides */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Custompage719794_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Custom Page";
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * The inflated layout must contain webView1 and contentAdLayout, which onCreate and
	 * onDelayedAdLoad look up.
	 */
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}
	
	/**
	 * Called when the activity is created
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the theme colour if not otherwise initialized
		if (themeColor == -1)
			themeColor = ThemeColors.resolve(this);
		
		setToolbarTitle(R.string.Custompage719794_activity_title);
		
		// The sync manager instance has to exist before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		 
		webView.setWebChromeClient(new ChromeViewClient());

		if (this.geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, so package "a.b" gives
		// "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Support mixed content SSL with insecure content loaded on secure hosts
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// Both calls exist only from Lollipop on, hence the version check.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// Setup hidden zoom controls by default
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available when zoomEnabled is true, while the on-screen zoom buttons
		// are always hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to any app that views its URL and MIME type; when none exists,
		// UrlOpener.openUrl gets the raw URL instead.
		webView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					UrlOpener.openUrl(webView.getContext(), url);
				}
			}
		});
		
		// Get the navigation page, if any
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			// getStringExtra returns null when the extra is absent, which the next check treats
			// like an empty string.
			navigationPage = intent.getStringExtra("com.mivorio.dev704511.app851866.NAVIGATION_PAGE");
		}

		if ((navigationPage != null) && (!navigationPage.equals("")))
		{
			String webviewContentUrl = "file:///android_asset/" + "Custompage719794" + navigationPage;
			webView.loadUrl(webviewContentUrl);
		}
		else
		{	
			// Without an extra, history saved by onSaveInstanceState is restored; on a fresh start
			// the resource URL is loaded.
			if (savedInstanceState != null)
			{
				webView.restoreState(savedInstanceState);
			}
			else
			{
				webView.loadUrl(getString(R.string.Custompage719794_webview_content));
			}
		}
		
        LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same call into the same layout.
		AdManager.loadAd(this, linearLayout, AdSettings.AdPlacement.CONTENT);
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which only uses it when no navigation extra is
		// given.
		webView.saveState(outState);
	}
	
	/**
	 * Delivers the geolocation permission result to the pending callback.
	 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Code 1 is the only request code ChromeViewClient uses; any other code goes straight to
        // the base class.
        switch (requestCode)
        {
            case 1: {
            	// When nothing is pending, control falls out of this block into default, so the
            	// base class still sees the result.
            	if (pendingGeoCallback != null && pendingGeoOrigin != null)
            	{
	                boolean granted = false;
	                // Access counts as granted only if the array is non-empty and every entry is
	                // granted: {GRANTED, DENIED} gives false, and an empty array also gives false.
	                if (grantResults.length > 0)
	                {
		                granted = true;
		            	for (int grantResult : grantResults)
		            	{
		            		if (grantResult != PackageManager.PERMISSION_GRANTED)
		            		{
		            			granted = false;
		            			break;
		            		}
		            	}
	                }
	                // Passing false for retain makes the WebView ask again on the next prompt;
	                // clearing both fields afterwards keeps a later result from reusing this
	                // callback.
	                pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
	                pendingGeoCallback = null;
	                pendingGeoOrigin = null;
		            break;
            	}
            	// Fall through when there is no pending request
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
	
	/**
	 * Shortcut method to update the icon for the refresh menu item.
	 */
	final protected void startRefreshIndicator()
	{
		// Expanding the refresh item's action view serves as the loading indicator; onPageFinished
		// collapses it again.
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}
	
	/**
	 * The back key navigates back in the web view history.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first, and only when no earlier page exists does the base
		// activity handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
        // Create the options menu from an inflated xml resource.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);

		// A page that started loading before the menu existed gets its indicator here.
		if (pageLoading)
			startRefreshIndicator();

		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
            case R.id.refresh:
            {
            	if (webView != null)
            		webView.reload();
            	return true;
            }

            default:
            {
            	// Chain back to parent class for result.
                return super.onOptionsItemSelected(item);
            }
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Runs after super.onPause; cookie syncing stops here and onResume starts it again.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	/**
	 * Handles database quota and geolocation permission requests.
	 */
	private final class ChromeViewClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants double the estimate, so an estimated 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
	  			// The prompt is allowed at once only when fine and coarse location are both
	  			// already granted.
	  			if ((ContextCompat.checkSelfPermission(Custompage719794.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
	  					(ContextCompat.checkSelfPermission(Custompage719794.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
				{
					callback.invoke(origin, true, false);
				}
	  			else
				{
					// Stored so the dialog listeners or onRequestPermissionsResult can answer the
					// WebView later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					
					// If the system asks for a rationale on either permission, a dialog explains
					// first: OK requests the permissions, while Cancel or dismissing denies the
					// origin.
					if ((ActivityCompat.shouldShowRequestPermissionRationale(Custompage719794.this, Manifest.permission.ACCESS_FINE_LOCATION)) ||
							(ActivityCompat.shouldShowRequestPermissionRationale(Custompage719794.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
					{
						String requestString = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener permissionDialogListener = new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 matches the only case handled in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Custompage719794.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(Custompage719794.this)
							.setMessage(requestString)
							.setPositiveButton(android.R.string.ok, permissionDialogListener)
							.setNegativeButton(android.R.string.cancel, permissionDialogListener)
							.setOnCancelListener(cancelListener);
						builder.create().show();
					}
					else
					{
						ActivityCompat.requestPermissions(Custompage719794.this, locationPermissions, 1);
					}
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Fine and coarse location are requested together, and both must be granted for the origin to
	 * be allowed.
	 */
	private static String[] locationPermissions = new String [] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	
	/**
	 * Handles external applications.
	 */
	private final class PageViewClient extends WebViewClient
	{
		/** Last URL loaded: used for about:blank. */
		String lastUrl = "";
		
		/**
		 * Shows the refresh indicator while a page loads.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Recorded so that onCreateOptionsMenu can show the indicator if the menu appears
			// later.
			pageLoading = true;
			startRefreshIndicator();
		}

		/**
		 * Overrides default page finished handling.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
			// Flushes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}
		
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}
		
		@Override
		public void onLoadResource(WebView view, String url)
		{
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Override any user-defined URLs to allow handoff to another activity
		 * or application.
		 *
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed without loading and recorded as lastUrl.
			if ((url != null) && (!url.equals("")))
				return handleUrl(view, Uri.parse(url));
			else
			{
				lastUrl = url;
				return true;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// Request-based variant used from Android N on; it passes the request URL straight to
			// handleUrl without the empty check.
			return handleUrl(view, request.getUrl());
		}
		
		/**
		 * Launches an action intent for a URL.
		 * @param action
		 * @param uri
		 * @param toastResId Error string resource to display in toast if intent failed to launch
		 * @return true if the intent was started
		 */
		private boolean launchActionIntent(String action, Uri uri, int toastResId)
		{
			// Recorded before the launch, even if it fails, so a following about:blank replays
			// this URI.
			lastUrl = uri.toString();

			try
			{
				Intent intent = new Intent(action, uri);
				
				startActivity(intent);

				return true;
			}
			catch (Exception e)
			{
				// A resource id of 0 suppresses the toast on failure.
				if (toastResId != 0)
					Toast.makeText(getApplicationContext(), toastResId, Toast.LENGTH_SHORT).show();

				return false;
			}			
		}
		
		/**
		 * Launches a URI intent for a URL.
		 * @param uri
		 * @param scheme URI scheme used to build the intent
		 * @return true if the intent was started
		 */
		private boolean launchSchemeIntent(Uri uri, String scheme)
		{
			lastUrl = uri.toString();

			try
			{
				// Any exception from building or starting the intent, including no matching app,
				// shows the same toast.
				Intent intent = UrlOpener.createIntent(uri, scheme);
				
				startActivity(intent);

				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				
				return false;
			}			
		}
		
		/**
		 * Returns true when the URL is consumed here and false when the WebView should load it.
		 * Branch order matters: because the externalIntentsEnabled branch catches everything left,
		 * the asset and about:blank branches are reached only when external intents are disabled.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			
			if (UriChecks.isInternalUri(uri))
			{
				if (!UrlOpener.openInternalUri(Custompage719794.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// ACTION_DIAL opens the dialer with the number filled in, without placing the
				// call.
				launchActionIntent(Intent.ACTION_DIAL,
						IntentFactory.adjustUri(UriChecks.normalizePhoneUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			}
			else if ((!externalIntentsEnabled) && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchSchemeIntent(IntentFactory.adjustUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchActionIntent(Intent.ACTION_VIEW,
						IntentFactory.adjustUri(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchActionIntent(Intent.ACTION_VIEW,
						IntentFactory.adjustUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchActionIntent(Intent.ACTION_VIEW,
						IntentFactory.adjustUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchActionIntent(Intent.ACTION_VIEW,
						IntentFactory.adjustUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalIntentsEnabled)
			{
				// Both stay null until conversion succeeds, which lets the failure path below tell
				// how far it got.
				Uri providedUri = null;
				String providedUrl = null;
				
				try
				{
					// URIs that stay in the web view
					if (UriChecks.loadsInWebView(uri))
					{
						// URIs accepted by loadsInWebView return false so the WebView loads them
						// itself.
						lastUrl = urlString;
						return false;
					}
	
					providedUri = IntentFactory.toExternalUri(uri);
					providedUrl = providedUri.toString();
	
					try
					{
						// Otherwise open it externally.
						UrlOpener.openUrl(view.getContext(), providedUrl);
					}
					catch (ActivityNotFoundException e)
					{
						// A missing app shows a toast, but the URL still counts as handled and the
						// WebView does not load it.
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
	
					lastUrl = providedUrl;
	
					return true;
				}
				catch (Exception e)
				{
				}

				// Reached only when a step above threw; the toast names the shortened original
				// URI, the converted URI if one was built, or otherwise the original.
				if (UriChecks.loadsInWebView(uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shortenDisplayString(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
				}
				else if (providedUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(providedUri)), Toast.LENGTH_SHORT).show();
					lastUrl = providedUrl;
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
				}
				
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(urlString))
			{
				// This asset URL is left for the WebView to load.
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(urlString))
			{
				// Special handling: if the last URI was one of our conditionally supported ones, handle it again.
				// Otherwise, load the lastUrl.
				Uri lastUri = Uri.parse(lastUrl);
				
				// about:blank replays lastUrl: a listed scheme such as "tel:123" goes through
				// handleUrl again and reopens the dialer, while any other URL is loaded in the
				// WebView.
				boolean hasConditionalScheme = false;
				if (lastUri != null)
				{
					String uriScheme = lastUri.getScheme();
					if ("mivorio".equals(uriScheme) ||
						"tel".equals(uriScheme) ||
						"mailto".equals(uriScheme) ||
						"geo".equals(uriScheme) ||
						"market".equals(uriScheme) ||
						"vnd.youtube".equals(uriScheme) ||
						"sms".equals(uriScheme) ||
						"smsto".equals(uriScheme))
					{
						hasConditionalScheme = true;
					}
				}
				
				if (hasConditionalScheme)
				{
					handleUrl(view, lastUri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}
				return true;
			}
			
			// Anything not matched above loads in the WebView and becomes the new lastUrl.
			lastUrl = urlString;

			return false;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
        LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
		// Same ad call as in onCreate, into the same layout.
		AdManager.loadAd(this, linearLayout, AdSettings.AdPlacement.CONTENT);
	}
	
	/**
	 * Calls a no-argument WebView method by name via reflection.
	 * @param methodName
	 */
	private void callWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				// getMethod finds only public no-argument methods; a missing or failing method is
				// ignored, so the call then does nothing.
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}
}
