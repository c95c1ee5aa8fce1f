package imc.gui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Bounds a view's measured size by the android:maxWidth and android:maxHeight of its layout
 * attributes. A bound that is not given, or is 0, leaves that side as measured.
 */
public class BoundedViewHelper
{
	/** Sorted by attribute id, as obtainStyledAttributes requires. */
	private static final int[] BOUNDS_ATTRS = { android.R.attr.maxWidth, android.R.attr.maxHeight };

	private final int mBoundedWidth;
	private final int mBoundedHeight;

	public BoundedViewHelper(Context context, AttributeSet attrs)
	{
		TypedArray a = context.obtainStyledAttributes(attrs, BOUNDS_ATTRS);
		mBoundedWidth = a.getDimensionPixelSize(0, 0);
		mBoundedHeight = a.getDimensionPixelSize(1, 0);
		a.recycle();
	}

	public int getBoundedMeasuredWidth(int measuredWidth)
	{
		return (mBoundedWidth > 0 && measuredWidth > mBoundedWidth) ? mBoundedWidth : measuredWidth;
	}

	public int getBoundedMeasuredHeight(int measuredHeight)
	{
		return (mBoundedHeight > 0 && measuredHeight > mBoundedHeight) ? mBoundedHeight : measuredHeight;
	}
}
