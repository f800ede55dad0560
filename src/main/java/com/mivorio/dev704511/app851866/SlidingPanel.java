/*
 * A LinearLayout that, when built from XML, reads an animation duration attribute (falling back to
 * 300) and loads the fade animation resource. The hide listener and the nested saved-state type
 * are self-contained helpers: one removes the panel from layout once an animation ends, the other
 * carries a single int through a Parcel.
 */
package com.mivorio.dev704511.app851866;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeOutAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The TypedArray comes from a shared pool, so it must be recycled once the duration has
		// been read; an absent attribute yields the default of 300.
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.StyleableIds.SlidingPanel, 0, 0);
		duration = a.getInt(R.styleable.SlidingPanel_android_duration, 300);
		a.recycle();

		fadeOutAnimation =  AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Visibility changes only in onAnimationEnd, so the panel stays drawn while an animation runs
	 * and then drops out of layout as GONE.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
	};

	/**
	 * The int is written after the superclass data and read back in the same order; changing one
	 * side without the other corrupts restored state.
	 */
	static class SavedState extends BaseSavedState {
		int state;

		private SavedState(Parcel in) {
			super(in);
			this.state = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.state);
		}

		//required field that makes Parcelables from a Parcel
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}
					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};
	}
}
