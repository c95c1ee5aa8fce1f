/*
 * Pages one CalendarView per month from a list of DateTime values, with all pages sharing one
 * CalendarDaySquare.
 */
package imc.gui.graphs.calendarwidget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import imc.gui.R;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class CalendarViewPagerAdapter extends PagerAdapter {

    private LayoutInflater mLayoutInflater;

    private ArrayList<DateTime> mCalendarPages;

    private CalendarDaySquare mCalendarDaySquare;

    private CalendarViewPager mCalendarViewPager;

    public CalendarViewPagerAdapter(Context context, CalendarDaySquare calendarDaySquare, ArrayList<DateTime> calendarPages, CalendarViewPager calendarViewPager) {

        mLayoutInflater = LayoutInflater.from(context);
        mCalendarPages = calendarPages;
        mCalendarDaySquare = calendarDaySquare;
        mCalendarViewPager = calendarViewPager;
    }

    /**
     * Inflates the calendarview layout and sets its month from the list when the root is a
     * CalendarView. It adds the page to the container and returns the view itself as the page key,
     * which isViewFromObject compares by identity.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View objectView = mLayoutInflater.inflate(R.layout.calendarview,container, false);

        DateTime month = mCalendarPages.get(position);

        if (objectView instanceof CalendarView) {
            ((CalendarView)objectView).setMonth(month, mCalendarDaySquare);
        }
        container.addView(objectView);

        return objectView;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }
    @Override
    public int getCount() {
        return mCalendarPages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Joda pattern giving the year, a slash and the two-digit month.
        return mCalendarPages.get(position).toString("YYYY/MM");
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager recreate every page on notifyDataSetChanged, so changed
        // months are inflated again.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }
}
