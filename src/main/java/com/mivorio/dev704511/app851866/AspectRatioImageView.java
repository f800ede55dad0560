/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, optionally capped by a fraction
 * of a chosen ancestor's size. The constructor reads match flags, an ancestor id and two ratios
 * from XML attributes once and keeps them in final fields. onMeasure first narrows the available
 * content space to the ancestor limit, then derives one or both dimensions from the drawable. It
 * hands EXACTLY specs for those dimensions to ImageView's own measuring.
 */
package com.mivorio.dev704511.app851866;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	/**
	 * Multiplies the ancestor's width to form the width limit; 1.0 when the attribute is absent.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

    	TypedArray attributes = context.obtainStyledAttributes(attrs, AppResources.StyleableIds.AspectRatioImageView, defStyle, 0);

        // index 0 holds the match flags: bit 1 matches the width, bit 2 the height
        matchWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1);
        matchHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2);
        parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Content space: the spec size minus padding, which later gets padding added back.
		double maxWidth = (MeasureSpec.getSize(widthMeasureSpec) - paddingWidth);
		double maxHeight = (MeasureSpec.getSize(heightMeasureSpec) - paddingHeight);

		// The ancestor limit applies only when an id is set and at least one ratio differs from
		// 1.0, so with both ratios at 1.0 the ancestor is never looked up.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// walk up the hierarchy to the ancestor whose size limits this view
			for (ViewParent ancestor = getParent(); ancestor instanceof View; ancestor = ancestor.getParent()) {
				final View parent = (View) ancestor;
				if (parent.getId() == parentId) {
					final ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
					if (parentParams != null) {
						double parentWidth;
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is
						// used, which is 0 before it has been measured. Example: measured 1000,
						// ratio 0.5, padding 20 gives 480.
						if (parentParams.width > 0) {
							parentWidth = (parentParams.width * widthRatio - paddingWidth);
						} else {
							parentWidth = (parent.getMeasuredWidth() * widthRatio - paddingWidth);
						}
						double parentHeight;
						if (parentParams.height > 0) {
							parentHeight = (parentParams.height * heightRatio - paddingHeight);
						} else {
							parentHeight = (parent.getMeasuredHeight() * heightRatio - paddingHeight);
						}
						// The limit can only shrink the space, and a non-positive limit, such as
						// one from an unmeasured ancestor, is ignored.
						if (parentWidth > 0 && maxWidth > parentWidth) {
							maxWidth = parentWidth;
						}
						if (parentHeight > 0 && maxHeight > parentHeight) {
							maxHeight = parentHeight;
						}
					}
					// Stops at the nearest ancestor with the id, whether or not it had layout
					// params.
					break;
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (matchWidth && matchHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Math.abs keeps each scale non-negative when padding exceeds the spec size.
					double widthScale = Math.abs(maxWidth / intrinsicWidth);
					double heightScale = Math.abs(maxHeight / intrinsicHeight);
					// The smaller scale fits the drawable inside both limits. Example: limits
					// 480x800, drawable 200x100: scales 2.4 and 8, so 2.4 gives 480x240 plus
					// padding.
					double scale = Math.min(widthScale, heightScale);
					widthSize = ((int)(intrinsicWidth * scale + 0.5)) + paddingWidth;
					heightSize = ((int)(intrinsicHeight * scale + 0.5)) + paddingHeight;
					widthMode = heightMode = MeasureSpec.EXACTLY;

					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
				}

			} else if (matchWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();

				if (intrinsicWidth > 0) {
					// Width keeps its spec; height follows the ratio, rounded by adding 0.5.
					// Example: maxWidth 480, drawable 200x100 gives 240.
					heightSize = ((int)(0.5 + maxWidth * d.getIntrinsicHeight() / intrinsicWidth)) + paddingHeight;
					heightMode = MeasureSpec.EXACTLY;

					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
				}

			} else if (matchHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicHeight > 0) {
					widthSize = ((int)(0.5 + maxHeight * d.getIntrinsicWidth() / intrinsicHeight)) + paddingWidth;
					widthMode = MeasureSpec.EXACTLY;

					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
				}

			}
		}

		// With no drawable, or a non-positive intrinsic size such as a colour drawable's -1, the
		// specs pass through unchanged.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
