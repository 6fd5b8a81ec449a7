/*
 * RelativeLayout whose children may be sized by percent: children inflated from XML get params
 * holding their percent info, and each onMeasure has the helper set their sizes before
 * RelativeLayout measures them.
 */
package com.solrodor.percentlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 子view可按百分比设置宽高的RelativeLayout
 */
public class PercentRelativeLayout extends RelativeLayout {
	private final PercentLayoutHelper helper = new PercentLayoutHelper(this);

	public PercentRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This has to come first, since super.onMeasure lays out the children with the sizes the
		// helper writes.
		helper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	public static class LayoutParams extends RelativeLayout.LayoutParams
			implements PercentLayoutHelper.PercentLayoutParams {
		private final PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			// Read once from the child's XML attributes and kept for every later measure pass.
			percentLayoutInfo = PercentLayoutHelper.getPercentLayoutInfo(c, attrs);
		}

		@Override
		public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
			return percentLayoutInfo;
		}
	}
}
