/*
 * Judges each gesture by summed horizontal against vertical travel since the touch went down to
 * decide whether the scroll view may intercept.
 */
package imc.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

// Lets a horizontally scrolling child such as a ViewPager operate without
// interference from this parent ScrollView
public class MedicVerticalScrollViewForCards extends ScrollView {
	private float xDistance, yDistance, lastX, lastY;
	
	public MedicVerticalScrollViewForCards(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDistance = yDistance = 0f;
			lastX = ev.getX();
			lastY = ev.getY();
			break;
			
		case MotionEvent.ACTION_MOVE:
			final float curX = ev.getX();
			final float curY = ev.getY();
			xDistance += Math.abs(curX - lastX);
			yDistance += Math.abs(curY - lastY);
			lastX = curX;
			lastY = curY;
			// While sideways travel leads, say 30 px against 10 px, the event stays with the
			// child; ties and other actions fall to ScrollView.
			if(xDistance > yDistance)
				return false;
		}
		
		return super.onInterceptTouchEvent(ev);
	}
}
