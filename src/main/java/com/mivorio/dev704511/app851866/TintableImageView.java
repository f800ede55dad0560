/*
 * An ImageView that takes a tintColor attribute from XML, resolving it either as a color resource
 * through AppCompatResources or as an inline color. The color is applied as a color filter using
 * the current tint mode. When the color list depends on state, the filter is applied again each
 * time the drawable state changes. setTintList replaces both the list and the mode at runtime.
 */
package com.mivorio.dev704511.app851866;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

//Makes you able to control the tint color of the image in an xml layout
public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the image's alpha shape and replaces its colors with the tint.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTint(context, attrs, 0);
	}
	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTint(context, attrs, defStyle);
	}

	private void initTint(Context context, AttributeSet attrs, int defStyle) {
		// A missing context leaves the view untinted. A missing resource is caught below, which
		// likewise leaves no tint.
		if(context == null) return;
		try {
			TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, AppResources.StyleableIds.TintableImageView, defStyle, 0);
			int resourceId = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
			// A nonzero id means the attribute points at a resource. That resource is resolved
			// through AppCompatResources so color state list files load; otherwise the inline
			// color is read directly.
			if(resourceId != 0) {
				tintList = AppCompatResources.getColorStateList(context, resourceId);
			} else {
				tintList = a.getColorStateList(R.styleable.TintableImageView_tintColor);
			}
			a.recycle();
			applyTint();
		} catch(Resources.NotFoundException e) {
			//ignore
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only stateful lists are re-applied; for example, a list with a pressed color switches
		// the filter when the view is pressed.
		if(tintList != null && tintList.isStateful()) applyTint();
	}

	public final void setTintList(ColorStateList value, PorterDuff.Mode mode) {
		tintList = value;
		tintMode = mode;
		if(tintList != null) {
			// If no state in the list matches, getColorForState returns 0, which is transparent.
			// Passing a null list clears the filter instead.
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	private void applyTint() {
		if(tintList != null) setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
	}
}
