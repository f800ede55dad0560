/*
 * Robolectric tests of the app's custom views: how AspectRatioImageView sizes itself from its
 * drawable and from an ancestor, how TintableImageView picks its color filter by view state, how
 * SlidingPanel hides, and how DetachingRecyclerView drops its adapter. A last test reads the app
 * manifest for Glide modules. Every test builds its views on the shared activity field. The
 * aspectView and measure helpers give each size test the same 100x50 drawable and AT_MOST bounds.
 */
package com.mivorio.dev704511.app851866;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	/**
	 * JUnit creates a new test instance for every test method, so each test gets its own activity,
	 * already created, started and resumed by setup().
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * The match argument is the aspectMatch flag string as written in XML. The 100x50 bitmap gives
	 * every view built here a 2:1 width-to-height ratio.
	 */
	private AspectRatioImageView aspectView(String match) {
		Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match);
		AspectRatioImageView view = new AspectRatioImageView(activity, b.build());
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		// BitmapDrawable scales by density; keep the intrinsic size 100x50
		((BitmapDrawable) view.getDrawable()).setTargetDensity(activity.getResources().getDisplayMetrics().densityDpi);
		return view;
	}

	/**
	 * AT_MOST on both sides lets the view choose any size up to w by h, so the measured result
	 * shows the size the view picked itself.
	 */
	private static void measure(View view, int w, int h) {
		view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
	}

	@Test
	public void aspectRatioImageViewFitsItsDrawable() {
		// With 300x300 bounds and a 2:1 drawable, the full width of 300 needs a height of 300 * 50
		// / 100 = 150, which fits under 300.
		AspectRatioImageView both = aspectView("width|height");
		measure(both, 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());

		// With only height matched, the 100-pixel height bound sets the size, and the width
		// follows as 100 * 100 / 50 = 200, within the 500 allowed.
		AspectRatioImageView height = aspectView("height");
		measure(height, 500, 100);
		assertEquals(200, height.getMeasuredWidth());
	}

	@Test
	public void aspectRatioImageViewIsCappedByItsAncestor() {
		// parentId names the ancestor to measure against, and widthRatio takes half of its width.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, "width|height")
				.addAttribute(R.attr.parentId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5").build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		((BitmapDrawable) view.getDrawable()).setTargetDensity(activity.getResources().getDisplayMetrics().densityDpi);
		// The parent carries the id named by parentId and a 200-pixel layout width, and it is
		// attached before measure. Half of 200 caps the width at 100 instead of 300, and the 2:1
		// drawable then gives a height of 50.
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(android.R.id.content);
		parent.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
		parent.addView(view);
		measure(view, 300, 300);
		assertEquals(100, view.getMeasuredWidth());
		assertEquals(50, view.getMeasuredHeight());
	}

	@Test
	public void tintableImageViewTintsByState() {
		// The tintColor attribute alone is enough to give the view a color filter at construction.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "#ff0000").build();
		TintableImageView view = new TintableImageView(activity, attrs);
		assertNotNull(view.getColorFilter());

		// ColorStateList picks the first state set the view's state matches, and the empty set
		// matches every state. A view that is not pressed gets GREEN and a pressed one gets BLUE.
		ColorStateList states = new ColorStateList(new int[][] { { android.R.attr.state_pressed }, {} },
				new int[] { Color.BLUE, Color.GREEN });
		view.setTintList(states, PorterDuff.Mode.SRC_IN);
		assertEquals(new android.graphics.PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
		view.setPressed(true);
		assertEquals(new android.graphics.PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
		// A null tint list removes the color filter altogether.
		view.setTintList(null, PorterDuff.Mode.SRC_IN);
		assertNull(view.getColorFilter());
	}

	@Test
	public void slidingPanelInflatesWithItsFade() {
		// The panel's fade duration comes from android:duration.
		SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.duration, "500").build());
		// This calls the hide listener directly, as if the hide animation had ended, with a null
		// animation. The listener must then make the panel GONE.
		panel.hideListener.onAnimationEnd(null);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapter() {
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		// A minimal adapter with three TextView items, so that the list has something to lay out
		// once attached.
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
			}
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
			public int getItemCount() { return 3; }
		});
		// setContentView attaches the list to the activity's window, which has to happen before it
		// can be detached.
		activity.setContentView(list);
		assertNotNull(list.getAdapter());
		((ViewGroup) list.getParent()).removeView(list);
		assertNull(list.getAdapter());
	}

	@Test
	public void glideReadsTheModuleFromTheManifest() {
		// ManifestParser collects the GlideModule classes declared as meta-data in the app
		// manifest. Exactly one is expected, and it must be GlideConfiguration.
		List<GlideModule> modules = new ManifestParser(activity).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
	}
}
