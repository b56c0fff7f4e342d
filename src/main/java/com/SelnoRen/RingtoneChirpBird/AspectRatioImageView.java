/*
 * Sizes an image view from its drawable's intrinsic aspect ratio, optionally capped by a fraction
 * of an ancestor view's size. The constructor reads the mode bits, the reference ancestor id and
 * two ratio multipliers from XML attributes once. onMeasure first shrinks the available content
 * size against the reference ancestor, then picks a sizing branch from the mode bits. It passes an
 * EXACTLY spec for each derived dimension to ImageView's own measurement. With no drawable,
 * neither bit set, or a non-positive intrinsic dimension, the incoming specs go through unchanged.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean useWidthRatio, useHeightRatio;
	private final double widthRatio, heightRatio;
	private final int referenceViewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);
		// arMode is a bit set: 1 sizes from width, 2 from height, 3 fits both.
		useWidthRatio = (ta.getInt(R.styleable.AspectRatioImageView_arMode, 0) & 1) == 1;
		useHeightRatio = (ta.getInt(R.styleable.AspectRatioImageView_arMode, 0) & 2) == 2;
		// -1 means no reference ancestor, which skips the whole cap block in onMeasure.
		referenceViewId = ta.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		// Both ratios default to 1, and the cap block only runs when at least one differs from 1.
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		ta.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Include padding (subtract)
		int paddingWidth = getPaddingLeft()+getPaddingRight();
		int paddingHeight = getPaddingTop()+getPaddingBottom();
		// The desired sizes are content sizes: spec size minus padding. Each derived spec adds the
		// padding back.
		double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		// Constrain to reference view
		if (referenceViewId != -1 && !(widthRatio == 1 && heightRatio == 1)) {
			ViewParent parent = getParent();
			// Walks up the parents until it finds one with the reference id or reaches a non-View
			// parent such as the view root; the break means only the nearest match is used.
			while (parent instanceof View) {
				View ancestor = (View)parent;
				if (ancestor.getId() == referenceViewId) {
					ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
					if (lp != null) {
						// MATCH_PARENT and WRAP_CONTENT are negative constants, so those layouts
						// fall back to the ancestor's last measured size. For example, refWidth
						// 400, widthRatio 0.5 and padding 20 give capWidth 180.
						int refWidth = lp.width > 0? lp.width : ancestor.getMeasuredWidth();
						double capWidth = refWidth * widthRatio - paddingWidth;
						double capHeight;
						if (lp.height > 0)
							capHeight = lp.height * heightRatio - paddingHeight;
						else
							capHeight = ancestor.getMeasuredHeight() * heightRatio -
									paddingHeight;
						// Caps only ever shrink the desired size, and a cap of zero or less is
						// ignored.
						if (capWidth > 0 && desiredWidth > capWidth)
							desiredWidth = capWidth;
						if (capHeight > 0 && desiredHeight > capHeight)
							desiredHeight = capHeight;
					}
					break;
				}
				parent = ancestor.getParent();
			}
		}
		Drawable d = getDrawable();
		if (d != null) {
			if (useWidthRatio && useHeightRatio) {
				// Use intrinsic dimensions
				double intrW = d.getIntrinsicWidth();
				double intrH = d.getIntrinsicHeight();
				if (intrW <= 0 || intrH <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// Scale to fit within the desired size
				double factor = Math.min(
						Math.abs(desiredWidth/intrW), Math.abs(desiredHeight/intrH));
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(
								(int)((intrW*factor) + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
								(int)((intrH*factor) + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
			} else if (useWidthRatio) {
				double intrW = d.getIntrinsicWidth();
				if (intrW <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				double intrH = d.getIntrinsicHeight();
				// Width mode keeps the width spec and derives the height. For example,
				// desiredWidth 300 with intrinsic 100x50 gives height 150 plus paddingHeight.
				super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(
								(int)((desiredWidth*intrH/intrW) + 0.5) + paddingHeight,
								MeasureSpec.EXACTLY));
			} else if (useHeightRatio) {
				double intrH = d.getIntrinsicHeight();
				if (intrH <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				double intrW = d.getIntrinsicWidth();
				// Height mode mirrors width mode: it keeps the height spec and derives the width
				// as desiredHeight * intrW / intrH plus padding.
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(
								(int)((desiredHeight*intrW/intrH) + 0.5) + paddingWidth,
								MeasureSpec.EXACTLY),
						heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
