/*
 * Sizes an ImageView from the aspect ratio of its drawable. The constructor reads the styled
 * attributes once into final fields. onMeasure may first shrink the space available to the content
 * to a fraction of an ancestor found by id. Depending on which dimensions are matched, it then
 * hands ImageView.onMeasure an EXACTLY spec for one or both sides, scaled from the drawable's
 * intrinsic size. Any case it cannot compute falls back to the incoming specs unchanged.
 */
package com.Zenrilin.newsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that automatically resizes its height and/or width based
 * on the aspect ratio of the Drawable displayed within it.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Bit flags from the resizeDimensions attribute: bit 0x01 sets matchWidth and bit 0x02 sets
	 * matchHeight, so a value of 3 matches both.
	 */
	private final boolean matchWidth, matchHeight;
	/**
	 * Resource id of the ancestor to size against, or -1 when the attribute is absent, which skips
	 * the ancestor lookup.
	 */
	private final int parentViewId;
	/**
	 * Fractions of the ancestor's size the content may use; both default to 1.0, and when both are
	 * 1.0 the ancestor lookup is skipped even if parentViewId is set.
	 */
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		int resizeDimensions = a.getInt(R.styleable.AspectRatioImageView_resizeDimensions, 0);
		// With no attribute set, resizeDimensions is 0 and neither dimension is matched.
		matchWidth = ((resizeDimensions & 0x01) == 0x01);
		matchHeight = ((resizeDimensions & 0x02) == 0x02);
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();
		// Space left for the drawable after padding; it goes negative when the padding exceeds the
		// spec size.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

		if (parentViewId != -1) {
			if (widthRatio != 1.0f || heightRatio != 1.0f) {
				View view = null;
				ViewGroup.LayoutParams lp;
				ViewParent parent = getParent();
				// Walk up the hierarchy to the configured parent view and limit the available size to its share.
				// The walk ends at the root, whose parent (if any) is not a View.
				while (parent instanceof View) {
					view = (View)parent;
					if (view.getId() == parentViewId) {
						lp = view.getLayoutParams();
						if (lp != null) {
							// Non-positive layout sizes, such as MATCH_PARENT or WRAP_CONTENT,
							// fall back to the ancestor's measured size. Example: an ancestor
							// width of 800, widthRatio 0.5 and 20 px of horizontal padding give
							// pWidth 380, which replaces availableWidth only if availableWidth was
							// larger.
							double width = lp.width > 0 ? lp.width : view.getMeasuredWidth();
							double pWidth = width * widthRatio - paddingH;
							double height;
							if (lp.height > 0) {
								height = lp.height * heightRatio - paddingV;
							} else {
								height = view.getMeasuredHeight() * heightRatio - paddingV;
							}
							if (pWidth > 0.0 && availableWidth > pWidth) {
								availableWidth = pWidth;
							}
							if (height > 0.0 && availableHeight > height) {
								availableHeight = height;
							}
						}
						// The walk stops at the first ancestor with the id, even when that
						// ancestor has no layout params.
						break;
					}
					parent = view.getParent();
				}
			}
		}

		Drawable drawable = getDrawable();

		if (drawable != null) {
			if (matchWidth && matchHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Example: available 300x400 and intrinsic 100x200 give sx 3 and sy 2; the
					// smaller scale, 2, keeps the whole drawable inside and yields 200x400 plus
					// padding. Math.abs keeps the scale non-negative when the available space is
					// negative.
					double sx = Math.abs(availableWidth / intrinsicWidth);
					double sy = Math.abs(availableHeight / intrinsicHeight);
					double ratio = Math.min(sx, sy);
					// Adding 0.5 before the int cast rounds the non-negative result to the nearest
					// pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec( (int)(ratio * intrinsicWidth + 0.5) + paddingH, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec( (int)(ratio * intrinsicHeight + 0.5) + paddingV, MeasureSpec.EXACTLY));
				} else {
					// A non-positive intrinsic size gives nothing to scale from, so normal
					// ImageView measuring is used.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// The width spec is kept as given and only the height is forced. Example: an
					// available width of 300 with a 100x50 drawable gives a height of 150 plus
					// vertical padding.
					double scaledHeight = availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(scaledHeight + 0.5) + paddingV,
							MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// Mirror of the width case: the height spec is kept, and the width is forced
					// to availableHeight times the drawable's width-to-height ratio.
					double scaledWidth = availableHeight * drawable.getIntrinsicWidth() / intrinsicHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(scaledWidth + 0.5) + paddingH, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
