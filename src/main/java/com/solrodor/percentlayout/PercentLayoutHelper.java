/*
 * Shared core of the percent layouts: each child's layout_widthPercent and layout_heightPercent
 * are read once from its XML attributes into a PercentLayoutInfo. On every measure pass the host
 * calls adjustChildren before its own measuring, and that call overwrites each marked child's
 * width and height with that fraction of the host's space inside its padding. Children whose
 * params don't implement PercentLayoutParams, or whose percent is negative, keep their own sizes.
 */
package com.solrodor.percentlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.solrodor.pmp.R;

/**
 * 百分比布局的公共部分：读取子view的layout_widthPercent/layout_heightPercent，
 * 测量前按父布局宽高的比例设置子view的宽高
 */
public class PercentLayoutHelper {
	private final ViewGroup host;

	public PercentLayoutHelper(ViewGroup host) {
		this.host = host;
	}

	public interface PercentLayoutParams {
		PercentLayoutInfo getPercentLayoutInfo();
	}

	/**
	 * 比例为0到1之间的小数，小于0表示不按比例
	 */
	public static class PercentLayoutInfo {
		public float widthPercent = -1f;
		public float heightPercent = -1f;
	}

	public static PercentLayoutInfo getPercentLayoutInfo(Context context, AttributeSet attrs) {
		PercentLayoutInfo info = new PercentLayoutInfo();
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PercentLayout_Layout);
		// With base and parent base both 1 the result is the plain fraction, so 50% gives 0.5; an
		// absent attribute gives -1, which means unused.
		info.widthPercent = array.getFraction(R.styleable.PercentLayout_Layout_layout_widthPercent, 1, 1, -1f);
		info.heightPercent = array.getFraction(R.styleable.PercentLayout_Layout_layout_heightPercent, 1, 1, -1f);
		array.recycle();
		return info;
	}

	public void adjustChildren(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure mode is ignored and only the size is used; e.g. a size of 1080 with 20
		// padding on each side leaves 1040, so a widthPercent of 0.5 sets width to 520.
		int width = View.MeasureSpec.getSize(widthMeasureSpec) - host.getPaddingLeft() - host.getPaddingRight();
		int height = View.MeasureSpec.getSize(heightMeasureSpec) - host.getPaddingTop() - host.getPaddingBottom();
		for (int i = 0; i < host.getChildCount(); i++) {
			ViewGroup.LayoutParams params = host.getChildAt(i).getLayoutParams();
			if (params instanceof PercentLayoutParams) {
				PercentLayoutInfo info = ((PercentLayoutParams) params).getPercentLayoutInfo();
				if (info.widthPercent >= 0) {
					// The value is written into the child's own params, so it stays there until
					// the next pass overwrites it.
					params.width = Math.round(width * info.widthPercent);
				}
				if (info.heightPercent >= 0) {
					params.height = Math.round(height * info.heightPercent);
				}
			}
		}
	}
}
