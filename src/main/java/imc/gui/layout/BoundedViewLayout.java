/*
 * LinearLayout that measures itself as usual, then hands its measured width and height to a helper
 * built from the view's attributes and keeps the values it returns.
 */
package imc.gui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BoundedViewLayout extends LinearLayout
{
	/**Helper class for the work of bounding the width and height*/
	private final BoundedViewHelper boundedHelper;
	
	public BoundedViewLayout(Context context)
	{
		super(context);
		boundedHelper = new BoundedViewHelper(context, null);
	}

	public BoundedViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		boundedHelper = new BoundedViewHelper(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent measurement must run first so the getMeasuredWidth and getMeasuredHeight
		// calls below have values to pass to the helper.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(boundedHelper.getBoundedMeasuredWidth(getMeasuredWidth()), 
				boundedHelper.getBoundedMeasuredHeight(getMeasuredHeight()));
	}

	

}
