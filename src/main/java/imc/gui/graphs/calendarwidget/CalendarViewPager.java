/*
 * Subclasses ViewPager with the two standard constructors, so it can be created in code or
 * inflated; it adds no behavior.
 */
package imc.gui.graphs.calendarwidget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class CalendarViewPager extends ViewPager {
    public CalendarViewPager(Context context) {
        super(context);
    }

    public CalendarViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
