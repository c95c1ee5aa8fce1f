package imc.gui.tablayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import imc.gui.R;
import imc.gui.cardlayout.ImcCardView;
import imc.gui.cardlayout.ImcManagerSelectedInterface;
import imc.gui.graphs.EventDataInterfase;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * A ViewPager whose pages are its own ImcCardView children. The adapter serves those children
 * directly instead of creating views.
 */
public class ImcTabManager extends ViewPager implements EventDataInterfase {

    private ArrayList<ImcCardView> mImcCardLayouts = new ArrayList<ImcCardView>();
    private WizardPagerAdapter mWizardPagerAdapter = new WizardPagerAdapter();

    private ImcManagerSelectedInterface mTagCardActivityInterface;
    private boolean mSwipeable;

    public ImcTabManager(Context context) {
        super(context);
        init(context, null);
    }

    public ImcTabManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Swiping defaults to enabled when there are no attributes or the attribute is absent. The
     * TypedArray is recycled even if reading fails.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ImcTabManager);
            try {
                mSwipeable = array.getBoolean(R.styleable.ImcTabManager_swipeable, true);
            } finally {
                array.recycle();
            }
        } else {
            mSwipeable = true;
        }
    }

    /**
     * Touch events are not intercepted while paging is disabled.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mSwipeable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled makes the pager ignore drags as well as not intercept
        // them.
        return mSwipeable && super.onTouchEvent(event);
    }

    /**
     * Set horizontal scrolling (sliding) pages enable or disabled.
     * @param enabled Horizontal scrolling is enabled if set to TRUE, disabled otherwise.
     */
    public void setPagingEnabled(boolean enabled) {
        // Takes effect from the next touch event.
        mSwipeable = enabled;
    }

    public void updateLayouts() {
        for (int i = 0; i < imcTabViewCount(); i++) {
            getImcTabView(i).update();
        }
    }

    @Override
    public void onViewAdded(View v) {
        // Only ImcCardView children become pages, in the order they are added.
        if (v instanceof ImcCardView) {
            mImcCardLayouts.add((ImcCardView) v);
        }
        /* Force pager adapter to reload */
        mWizardPagerAdapter.notifyDataSetChanged();
        super.onViewAdded(v);
    }

    @Override
    public void onViewRemoved(View v) {
        if (v instanceof ImcCardView) {
            // The adapter is not notified here.
            mImcCardLayouts.remove(v);
        }
        super.onViewRemoved(v);
    }

    public int imcTabViewCount() {
        return mImcCardLayouts.size();
    }

    public ImcCardView getImcTabView(int index) {
        return mImcCardLayouts.get(index);
    }

    public int getImcTabIndex(Object view) {
        return mImcCardLayouts.indexOf(view);
    }

    @Override
    protected void onAttachedToWindow() {
        // The adapter is set on attach, so pages come from the children added during inflation.
        setAdapter(mWizardPagerAdapter);

        // Date selections reach the activity only when the context implements this interface.
        if (getContext() instanceof ImcManagerSelectedInterface) {
            Log.i("medic_debug_data", "---------- getContext() instanceof ImcManagerSelectedInterface!!!!!!!!!!!!!!!!!!");
            mTagCardActivityInterface = (ImcManagerSelectedInterface) getContext();
        } else {
            Log.i("medic_debug_data", "---------- getContext() not an instance of ImcManagerSelectedInterface....................");
        }

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the context reference so it is not held after detach.
        mTagCardActivityInterface = null;
        super.onDetachedFromWindow();
    }

    /**
     * A null sender means no card is treated as the origin. The activity is not notified from this
     * path.
     */
    public final void notifyDateSelectedCards(DateTime selectedDate) {
        for (int i = 0; i < imcTabViewCount(); i++) {
            getImcTabView(i).dateSelected(null, selectedDate);
        }
    }

    /**
     * Implements the EventDataInterfase. This method is called whenever a ImcCardView
     * instance has selected a date and wants other cards to update theirself.
     * @param selectedDate DateTime instance with the selected date and time.
     */
    @Override
    public void notifyDateSelectedCards(ImcCardView sender, DateTime selectedDate) {
        //the Data has been selected, notify to all of the cards linked by date!!
        //iterate through all cards to do the update...
        for (int i = 0; i < imcTabViewCount(); i++) {
            // The sender is passed so each card can tell whether it started the change.
            getImcTabView(i).dateSelected(sender, selectedDate);
        }

        //notify to the main activity
        if (mTagCardActivityInterface != null) {
            mTagCardActivityInterface.imcManagerDateSelected(selectedDate);
        }
    }


    private class WizardPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the existing child without adding it to the container, since it is already a
            // child of this pager.
            return getImcTabView(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page stays a child of this pager, since instantiateItem only hands the existing
            // child back and never adds it again.
        }

        @Override
        public int getCount() {
            return imcTabViewCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Identity comparison, because each item object is the page view itself.
            return view == ((View) o);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getImcTabView(position).getTitle();
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes every notifyDataSetChanged rebuild all pages.
            return POSITION_NONE;
        }
    }
}
