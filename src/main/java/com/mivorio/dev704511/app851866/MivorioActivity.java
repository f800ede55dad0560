/*
 * Gives every page a shared frame: subclasses supply their layout, analytics names and candidate
 * parents, and the base wires the toolbar, Up handling and ad reloading into the lifecycle. Order
 * matters here. super.onCreate calls the page's setContentView hook, which installs the frame and
 * toolbar before the page's own onCreate code runs. Pages can therefore use the action bar right
 * after calling super. onRestart sets a flag that the next onResume consumes, so ads reload when
 * the page is returned to but not on first launch.
 */
package com.mivorio.dev704511.app851866;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's pages. onCreate lets the page set its layout through the setContentView() hook;
 * when the page has a toolbar, the layout goes under a Toolbar that serves as the action bar. Up
 * leads to the page's parent, the first class of getParentClassNamesArray() that is an activity of
 * this app. Once the page is built its toolbar colour goes to onToolbarSwatchReady, and each time
 * the page comes back into view onDelayedAdLoad lets it load its ads again.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether a page has a parent page it can go Up to.
	 */
	public static class ParentChecker {

		/**
		 * The key names the kind of Up navigation: "material", the Up arrow in the Toolbar, is the one
		 * the base offers.
		 */
		public boolean isReachable(Activity activity, String key) {
			// The instanceof check keeps findParent to this hierarchy; any other key or activity
			// gives false.
			return "material".equals(key) && activity instanceof MivorioActivity && findParent((MivorioActivity) activity) != null;
		}
	}

	/** Set when the page is restarted, so that onResume loads its ads again. */
	private boolean restarted = false;

	protected abstract boolean isParentReachable();

	/** Fully qualified class names of the pages that may be this page's parent, in order of preference. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Sets the page's layout; onCreate calls it before it returns. */
	protected abstract void setContentView();

	/** A detail page goes Up by closing, back to the page that opened it. */
	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** True when a page asks for a status bar in a darker shade of the toolbar colour; no page does. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// Up is only offered here; the parent is looked up when Up is tapped.
		if (actionBar != null && isParentReachable())
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * With a toolbar, the layout is put under it and the Toolbar becomes the action bar.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Without a toolbar the layout is set directly and no Toolbar is installed as the action
		// bar.
		if (!isToolbarEnabled()) {
			super.setContentView(layoutResID);
			return;
		}
		super.setContentView(R.layout.mivorio_frame);
		// With attachToRoot true, the page layout is added as children of page_content inside the
		// frame.
		getLayoutInflater().inflate(layoutResID, findViewById(R.id.page_content), true);
		// This must come after the frame is set, because the Toolbar lives in mivorio_frame and
		// not in the page layout.
		setSupportActionBar(findViewById(R.id.toolbar));
	}

	/**
	 * The title goes to the window and from there to the toolbar, so a later setTitle still shows.
	 */
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Called after the page's onCreate, when its views exist.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar == null)
			return;
		int background = -1;
		// Only a ColorDrawable has a single colour to pass; any other background leaves -1.
		if (toolbar.getBackground() instanceof ColorDrawable)
			background = ((ColorDrawable) toolbar.getBackground()).getColor();
		// The foreground is always passed as -1, so receivers take the theme's colour.
		onToolbarSwatchReady(background, -1);
	}

	/**
	 * The toolbar's colours once the page is built: backgroundColor is -1 when the toolbar has no
	 * plain colour, foregroundColor -1 when the page should take the one of its toolbar theme.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	/**
	 * Called when the page comes back into view, so that it can load its ads again. Pages that
	 * override it call super.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		restarted = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first onResume after onCreate finds the flag unset; only a return through onRestart
		// reloads ads.
		if (restarted) {
			// The flag is cleared first, so a later resume without a restart doesn't reload again.
			restarted = false;
			onDelayedAdLoad();
		}
	}

	/**
	 * Ends a page's onCreateOptionsMenu(Menu) once the page has added its own items. The base adds
	 * no items of its own, whatever the flag (every page passes false); true shows the menu.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		// The inflater is not used; the framework gets the menu as the page left it.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When the page reports no reachable parent, the Home item falls through to the
		// superclass.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			if (!isDetailActivity()) {
				Intent intent = new Intent().setClassName(this, findParent(this));
				// With CLEAR_TOP and SINGLE_TOP, an existing parent instance in the task is
				// brought forward and gets the intent in onNewIntent, and the pages above it are
				// dropped.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			// finish runs in both branches, so this page leaves the back stack.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first of the page's parent class names, other than its own, that is an activity of this
	 * app; null when there is none.
	 */
	private static String findParent(MivorioActivity activity) {
		for (String name : activity.getParentClassNamesArray()) {
			// Skipping its own name keeps a page from going Up to itself.
			if (name.equals(activity.getClass().getName()))
				continue;
			// resolveActivityInfo gives null for a class that is not an activity declared in this
			// package, so such names are passed over.
			if (new Intent().setClassName(activity, name).resolveActivityInfo(activity.getPackageManager(), 0) != null)
				return name;
		}
		return null;
	}
}
