/*
 * Sizes an image view so its drawable keeps its intrinsic proportions inside the space the parent
 * offers. The constructor reads the fit mode, an optional ancestor id and two scale ratios from
 * layout attributes once. onMeasure then caps the available width and height by the scaled size of
 * that ancestor, if one is found, and turns the drawable's aspect ratio into exact measure specs
 * for the superclass. Without a drawable, a fit mode or a positive intrinsic size, measuring falls
 * back to plain ImageView behaviour.
 */
package com.Zalreno.songs.PrincessShahrzad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean adjustToWidth;
	private final boolean adjustToHeight;
	/**
	 * Id of an ancestor whose scaled size caps the space the image may take; View.NO_ID turns the
	 * cap off.
	 */
	private final int referenceViewId;
	/**
	 * Scale factors for the reference view's width and height, both 1.0 by default; if both stay
	 * 1.0 the reference view is ignored.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit set: value 1 fits to width, value 2 fits to height, and
        // both together fit inside both bounds.
        this.adjustToWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        this.adjustToHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// Padding is removed here and added back after scaling, so the aspect ratio applies to the
		// content area only.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		if(referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View referenceView = null;
			ViewParent referenceCandidate = this.getParent();
			double referenceWidth = -1;
			double referenceHeight = -1;
			// Walk up the ancestors, starting with the direct parent, until the reference view is found
			// or the window's root, which is a parent but no view
			while(referenceCandidate instanceof View) {
				if(((View) referenceCandidate).getId() == referenceViewId) {
					referenceView = (View) referenceCandidate;
					break;
				}
				referenceCandidate = referenceCandidate.getParent();
			}
			if(referenceView != null) {
				ViewGroup.LayoutParams layoutParams = referenceView.getLayoutParams();
				if(layoutParams != null) {
					if(layoutParams.width > 0) {
						// An explicit pixel size in the layout params is used before the measured
						// size, which may still be 0; e.g. width 400, ratio 0.5 and padding 20
						// give a cap of 180.
						referenceWidth = layoutParams.width * widthRatio - horizontalPadding;
					}
					else {
						referenceWidth = referenceView.getMeasuredWidth() * widthRatio - horizontalPadding;
					}
					if(layoutParams.height > 0) {
						referenceHeight = layoutParams.height * heightRatio - verticalPadding;
					}
					else {
						referenceHeight = referenceView.getMeasuredHeight() * heightRatio - verticalPadding;
					}
				}
			}
			// The reference can only shrink the bounds; a non-positive result, such as no
			// reference found, leaves them unchanged.
			if(referenceWidth > 0 && maxWidth > referenceWidth) {
				maxWidth = referenceWidth;
			}
			if(referenceHeight > 0 && maxHeight > referenceHeight) {
				maxHeight = referenceHeight;
			}
		}
		
		Drawable d = getDrawable();
		if(d != null) {
			if(adjustToWidth && adjustToHeight) {
				double viewWidth = d.getIntrinsicWidth();
				double viewHeight = d.getIntrinsicHeight();
				if(viewWidth<=0 || viewHeight<=0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// The smaller factor fits both bounds: a 200x100 drawable in 300x300 gives factors
				// 1.5 and 3, so 1.5 yields 300x150 before padding, with +0.5 rounding to nearest.
				double widthFactor = Math.abs(maxWidth/viewWidth);
				double heightFactor = Math.abs(maxHeight/viewHeight);
				double factor = Math.min(widthFactor, heightFactor);
				int width = (int) (viewWidth * factor + 0.5) + horizontalPadding;
				int height = (int) (viewHeight * factor + 0.5) + verticalPadding;
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			else if(adjustToWidth) {
				double viewWidth = d.getIntrinsicWidth();
				if(viewWidth<=0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// Height follows from the available width: maxWidth 300 and a 200x100 drawable
				// give 300*100/200 = 150 plus padding, while the width spec passes through
				// unchanged.
				int height = (int) (0.5 + maxWidth * d.getIntrinsicHeight() / viewWidth) + verticalPadding;
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			else if(adjustToHeight) {
				double viewHeight = d.getIntrinsicHeight();
				if(viewHeight<=0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				int width = (int) (0.5 + maxHeight * d.getIntrinsicWidth() / viewHeight) + horizontalPadding;
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	}
}
