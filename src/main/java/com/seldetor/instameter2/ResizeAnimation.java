/*
 * Each frame rewrites the view's layout params and asks for a new layout. setParams must be called
 * before the animation starts, or all four sizes stay zero and the view collapses.
 */
package com.seldetor.instameter2;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's width and height from one size to another through its layout params.
 */
public class ResizeAnimation extends Animation {
	private final View view;
	private int fromWidth, toWidth, fromHeight, toHeight;

	public ResizeAnimation(View v) {
		view = v;
	}

	public void setParams(int fromWidth, int toWidth, int fromHeight, int toHeight) {
		this.fromWidth = fromWidth;
		this.toWidth = toWidth;
		this.fromHeight = fromHeight;
		this.toHeight = toHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// This is a linear step between the bounds: from 100 to 300 at interpolatedTime 0.25 gives
		// 100 + 200 * 0.25 = 150. The int cast truncates toward zero.
		view.getLayoutParams().width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
		view.getLayoutParams().height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
