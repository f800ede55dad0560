/*
 * Checks the home screen end to end, with the audio and cache services bound through Host.
 * HomeActivity shows one row per class in home_page_classes, and each click starts that page. The
 * page's toolbar title must equal the row's item, and its Up button must start HomeActivity with
 * CLEAR_TOP and finish the page.
 */
package com.mivorio.dev704511.app851866;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void homeListsThePagesOpensEachAndUpReturnsToIt() throws Exception {
		Host.bindAudioService(RuntimeEnvironment.getApplication());
		ServiceController<AudioCacheService> cache = Host.bindCacheService(RuntimeEnvironment.getApplication());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Home is the root screen, so its action bar must not show the Up arrow.
		assertEquals(0, home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		ListView list = home.findViewById(R.id.home_list);
		String[] classes = home.getResources().getStringArray(R.array.home_page_classes);
		assertEquals(classes.length, list.getAdapter().getCount());
		for (int i = 0; i < classes.length; i++) {
			shadowOf(list).performItemClick(i);
			Intent open = shadowOf(home).getNextStartedActivity();
			assertEquals(classes[i], open.getComponent().getClassName());
			// Built from the intent the click started, so the page receives the same component and
			// extras it would on a device.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(classes[i]).asSubclass(Activity.class), open).setup();
			Activity page = controller.get();
			Toolbar toolbar = page.findViewById(R.id.toolbar);
			// The adapter's item for a row is its displayed title, and the page's toolbar must
			// show the same text.
			assertEquals(list.getAdapter().getItem(i), toolbar.getTitle().toString());

			upButton(toolbar).performClick();
			Intent up = shadowOf(page).getNextStartedActivity();
			assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
			assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			assertTrue(page.isFinishing());
			// Ended as the system ends a finished page, so an audio page lets go of its receivers.
			controller.pause().stop().destroy();
		}
		// Host leaves destroying the cache service to the test.
		cache.destroy();
	}

	/**
	 * Returns the first ImageButton child of the toolbar, which this test takes as its navigation
	 * button, and fails when the page shows none.
	 */
	static View upButton(Toolbar toolbar) {
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof ImageButton)
				return toolbar.getChildAt(i);
		throw new AssertionError("no Up button");
	}
}
