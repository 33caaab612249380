/*
 * Each frame rewrites only the width in the view's layout params, leaving the height as it is.
 * setParams must come before the start, or both widths are zero.
 */
package com.seldetor.instameter2;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates only a view's width from one size to another through its layout params.
 */
public class ResizeAnimationWidth extends Animation {
	private final View view;
	private int fromWidth, toWidth;

	public ResizeAnimationWidth(View v) {
		view = v;
	}

	public void setParams(int fromWidth, int toWidth) {
		this.fromWidth = fromWidth;
		this.toWidth = toWidth;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// At interpolatedTime 0.5, going from 40 to 10 gives 40 + (-30) * 0.5 = 25.
		view.getLayoutParams().width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
