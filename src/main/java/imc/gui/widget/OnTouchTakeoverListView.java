package imc.gui.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class OnTouchTakeoverListView extends ListView {
	private EnabledListner mEnabledListner;
	private PointF mPreviousePoint;

	public boolean mNoScroll = false;
	
	
	public OnTouchTakeoverListView(Context context) {
		super(context);
		onCreate(context, null, null);
	}

	public OnTouchTakeoverListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate(context, attrs, null);
	}

	public OnTouchTakeoverListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		onCreate(context, attrs, defStyleAttr);
	}

	private void onCreate(Context context, AttributeSet attrs, Integer defStyleAttr) {
	}
	
	public void setEnabledState(EnabledListner listner){
		mEnabledListner = listner;
	}

	/**
	 * Hands the gesture back to the parent once the list is at its end in the direction of travel;
	 * until then the parent is kept from intercepting.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		//this is needed to disable the list view entirely.
		if(mEnabledListner!=null && !mEnabledListner.isEnabled()){
			// Returning false leaves the event unconsumed, so the list ignores touches while the
			// listener reports it disabled.
			return false;
		}
		
		// First some error checking. If the list view have no children we let the 
        // default handling take care of it
        if (getChildCount() <= 0) {
            return super.onTouchEvent(ev);
        }
        
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPreviousePoint = new PointF(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // Cleared so the next move starts a fresh comparison.
                mPreviousePoint = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // Get new point info
                PointF newPoint = new PointF(ev.getX(), ev.getY());

                // It might be our first move after down
                if (mPreviousePoint == null) {
                    mPreviousePoint = newPoint;
                } else {
                    // Direction is judged from y alone. A move with unchanged y skips both checks,
                    // and the list keeps the gesture.
                    if (newPoint.y < mPreviousePoint.y) {
                        // Moving up. Check if the bottom of our last child is visible
                        if (getLastVisiblePosition() == getAdapter().getCount() - 1 && getChildAt(getChildCount() - 1).getBottom() <= getHeight()) {
                            // We are done here. Cleanup and let the parent manage this from now on.
                            mPreviousePoint = null;
                            // Allowing interception again lets the parent take over the rest of
                            // this gesture.
                            getParent().requestDisallowInterceptTouchEvent(false);
                            return false;
                        }
                    } else if (newPoint.y > mPreviousePoint.y) {
                        // Moving down. Check if the top of our first child is visible
                        if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0) {
                            // We are done here. Cleanup and let the parent manage this from now on.
                            mPreviousePoint = null;
                            getParent().requestDisallowInterceptTouchEvent(false);
                            return false;
                        }
                    }

                    mPreviousePoint = newPoint;
                }
                break;
		}

        // Keep the parent from intercepting while the list handles the gesture
        getParent().requestDisallowInterceptTouchEvent(true);
		
		return super.onTouchEvent(ev);
	}
	
	public interface EnabledListner{
		public boolean isEnabled();
	}
	
	
	/**
	 * Read in onMeasure, so this takes effect on the next measure pass.
	 */
	public void setNoScroll(boolean noScroll){
		mNoScroll = noScroll;
	}
	
	
	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, because its top two
		// bits store the mode. AT_MOST with that size lets the list grow to fit all its rows.
		if(mNoScroll){
			// Measure at full content height so the list does not scroll itself
			super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
			// This needs the view to already have layout params, which means it must be in a
			// parent.
			getLayoutParams().height = getMeasuredHeight();
		}else{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
    }
	


}
