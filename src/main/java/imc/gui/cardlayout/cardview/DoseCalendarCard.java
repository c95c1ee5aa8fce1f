/*
 * Shows one calendar page per month across the span of dose events and keeps one selected day in
 * step with the rest of the screen. update() refills the page list that the pager adapter shares,
 * then jumps to the adapter's last page. The inner day square draws every cell from
 * mCurrentSelectedDate and that day's events. dateSelected, dateSelectedAll and cell clicks all go
 * through updateSelectedDate. A page listener, registered only while a day is selected, clears the
 * selection once the user pages to a month whose weeks no longer hold that day.
 */
package imc.gui.cardlayout.cardview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import imc.gui.R;
import imc.gui.cardlayout.ImcCardView;
import imc.gui.cardlayout.TagCardActivityInterface;
import imc.gui.graphs.calendarwidget.CalendarDaySquare;
import imc.gui.graphs.calendarwidget.CalendarViewPager;
import imc.gui.graphs.calendarwidget.CalendarViewPagerAdapter;
import imc.gui.util.CanvasPaintBrushFactory;
import imc.gui.util.MedicationUnitHelper;
import imc.tag.MedicDoseEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Months;

/**
 * Card showing the dose events of each day in a month calendar
 */

public class DoseCalendarCard extends ImcCardView{

    private CalendarViewPager mCalendarView;
    private TextView mNoDataIndicator;
    /**
     * First-of-month dates, one per pager page, in ascending order; the adapter is given this same
     * list object, so it is cleared and refilled in place and the adapter is notified afterwards.
     */
    private ArrayList<DateTime> mCalendarPages = new ArrayList<>();
    private CalendarViewPagerAdapter mSectionsPagerAdapter;
    /**
     * One renderer shared by every month page; its paints are built once, while the card itself is
     * constructed.
     */
    private DoseCalendarCardCalendarDaySquare mCalendarDaySquare = new DoseCalendarCardCalendarDaySquare();
    /**
     * Selected day, or null for none; the day square reads it while drawing, and a null value
     * keeps the page listener unregistered.
     */
    private DateTime mCurrentSelectedDate;
    /**
     * Created on attach and nulled on detach, so no selection check can be posted while the card
     * is off the window.
     */
    private Handler mHandler;

    /**
     * Taken off during updateSelectedDate, so the page change that method makes does not schedule
     * a clearing check.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener(){

        // Milliseconds to wait after a page is selected before the selection is checked.
        private static final int CHECK_SELECTED_DATE_DELAY = 200;
        // Clears the selection once the shown month no longer contains the selected date
        private Runnable mCheckSelectedDay = new Runnable() {
            @Override
            public void run() {
                if (mCurrentSelectedDate != null && !mCalendarPages.isEmpty()){
                    // Bounds of the shown month: its first day at midnight, and the last
                    // millisecond before the next month starts.
                    DateTime fistDayOfNewMonth = mCalendarPages.get(mCalendarView.getCurrentItem()).withDayOfMonth(1).withTimeAtStartOfDay();
                    DateTime lastDateOfNewMonth = fistDayOfNewMonth.plusMonths(1).withTimeAtStartOfDay().minusMillis(1);
                    // Only the selection's month is compared here, so a day inside the shown month
                    // never clears it.
                    DateTime selectedDate = mCurrentSelectedDate.withDayOfMonth(1).withTimeAtStartOfDay();
                    if (selectedDate.isBefore(fistDayOfNewMonth)){
                        // Selected month is earlier, and days are kept from the Sunday that starts
                        // the first week. Example: the 1st is a Wednesday, Joda day 3, and
                        // toWeekend gives 4. Going 3 days back lands on Sunday, and one
                        // millisecond earlier is the Saturday before. A selection on that Saturday
                        // or earlier is cleared, while one from Sunday to Tuesday is kept.
                        int firstDayOfNewMonthAtWeekend = toWeekend(fistDayOfNewMonth.getDayOfWeek());
                        DateTime firtsDateInNewMonthWeekend = fistDayOfNewMonth.minusDays(firstDayOfNewMonthAtWeekend - 1).withTimeAtStartOfDay().minusMillis(1);
                        if (!mCurrentSelectedDate.isAfter(firtsDateInNewMonthWeekend)){
                            // Clearing leaves the page listener off, and null is then passed to
                            // selectDate.
                            updateSelectedDate(null, true, true);
                            selectDate(null);
                        }
                    } else if (selectedDate.isAfter(lastDateOfNewMonth)){
                        // Selected month is later, and days up to the Saturday that ends the last
                        // week are kept. Example: the last day is a Friday, Joda day 5, and
                        // toWeekend gives 6. The last millisecond plus 2 days falls on Sunday, and
                        // that Sunday's midnight is the first cleared instant. A Sunday last day
                        // gives 1 and adds a full 7 days.
                        int lastDayOfNewMonthAtWeekend = toWeekend(lastDateOfNewMonth.getDayOfWeek());
                        DateTime firstClearedDateAfterNewMonth = lastDateOfNewMonth.plusDays(DAYS_IN_WEEK - lastDayOfNewMonthAtWeekend + 1).withTimeAtStartOfDay();
                        if (!mCurrentSelectedDate.isBefore(firstClearedDateAfterNewMonth)){
                            updateSelectedDate(null, true, true);
                            selectDate(null);
                        }
                    }
                }
            }

            // Maps a Joda day of week (Monday 1 to Sunday 7) to its place in a week that starts on
            // Sunday (Sunday 1 to Saturday 7); any value outside 1 to 7 gives 0.
            private int toWeekend(int i) {
                int weekendDay = 0;
                switch (i){
                    case 1:
                        weekendDay = 2;
                        break;
                    case 2:
                        weekendDay = 3;
                        break;
                    case 3:
                        weekendDay = 4;
                        break;
                    case 4:
                        weekendDay = 5;
                        break;
                    case 5:
                        weekendDay = 6;
                        break;
                    case 6:
                        weekendDay = 7;
                        break;
                    case 7:
                        weekendDay = 1;
                        break;
                }
                return weekendDay;
            }
        };

        // Week length, used to step from the last day of a month forward to the following Sunday.
        private int DAYS_IN_WEEK = 7;
        private int mState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The handler must exist, so nothing is queued while detached. Quick paging can queue
            // several checks, and each one rereads the current item when it runs.
            if (mCurrentSelectedDate != null && !mCalendarPages.isEmpty() && mHandler != null){
                mHandler.postDelayed(mCheckSelectedDay, CHECK_SELECTED_DATE_DELAY);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public DoseCalendarCard(Context context) {
        super(context);
    }

    public DoseCalendarCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoseCalendarCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void attachedToWindow() {
        Log.i("medic_debug_calendar", "------------------ attachedToWindow!!!!!!!!!!!!!!!!");
        mNoDataIndicator = (TextView) findViewById(R.id.no_data_indicator);
        MedicationUnitHelper.replaceMedicationUnit(mNoDataIndicator);
        mCalendarView = (CalendarViewPager) findViewById(R.id.calendar_view_pager);
        if (mCalendarView != null){
            // Keeps three pages on each side of the current one alive.
            mCalendarView.setOffscreenPageLimit(3);
            mSectionsPagerAdapter = new CalendarViewPagerAdapter(this.getContext(), mCalendarDaySquare, mCalendarPages, mCalendarView);
            mCalendarView.setAdapter(mSectionsPagerAdapter);
        }
        // The default constructor binds the handler to the calling thread's looper.
        mHandler = new Handler();
        update();
    }

    @Override
    protected void detachedFromWindow() {
        if (mHandler != null){
            // Drops any pending selection check so it cannot run after the views are nulled.
            mHandler.removeCallbacksAndMessages(null);
        }
        // With the pager null, updateSelectedDate only stores the date until the next attach.
        mCalendarView = null;
        mSectionsPagerAdapter = null;
        mHandler = null;
    }

    /**
     * Compares only the calendar day, formatted in each value's own zone, so times of day do not
     * matter. Two nulls are equal; one null is not. Example: the 5th at 08:00 and the 5th at 23:00
     * give the same text.
     */
    private boolean isDatesEqual(DateTime d1, DateTime d2){
        if (d1 == null || d2 == null){
            return d1 == d2;
        }
        String f = "YYYY/MM/dd";
        return d1.toString(f).equals(d2.toString(f));
    }

    @Override
    public void dateSelected(DateTime dt) {
        updateSelectedDate(dt, true, true);
    }

    @Override
    public void dateSelectedAll(DateTime dt) {
        if (mCurrentSelectedDate != null){
            updateSelectedDate(dt, true, true);
        }
    }

    /**
     * Stores dt, repaints the old and new month pages, and turns to the new month when
     * mPerformChangePage is set. The listener is removed for the whole call and put back only if a
     * day stays selected. Because it is always removed first, this path registers at most one
     * copy.
     */
    private void updateSelectedDate(DateTime dt, boolean mPerformChangePage, boolean smoothScroll) {
        // Before attach or after detach, only the value is kept.
        if (mCalendarView == null){
            mCurrentSelectedDate = dt;
            return;
        }
        mCalendarView.removeOnPageChangeListener(mOnPageChangeListener);
        try{
            DateTime previousSelectedMonth = null;
            DateTime previousSelectedDate = mCurrentSelectedDate;
            DateTime newSelectedDate = dt;
            mCurrentSelectedDate = newSelectedDate;
            if (mCalendarView != null){
                if (previousSelectedDate != null){
                    // Month pages are looked up by a tag equal to the month's first instant, the
                    // same normalisation used for mCalendarPages.
                    previousSelectedMonth = previousSelectedDate.withDayOfMonth(1).withTimeAtStartOfDay();
                    View view1 = mCalendarView.findViewWithTag(previousSelectedMonth);
                    if (view1 != null){
                        view1.invalidate();
                    }
                }
                if (mCurrentSelectedDate != null){
                    DateTime newSelectdMonth = mCurrentSelectedDate.withDayOfMonth(1).withTimeAtStartOfDay();
                    // Skips a second invalidate when the new day is in the same month as the old
                    // one.
                    if (previousSelectedMonth == null || !isDatesEqual(previousSelectedMonth, newSelectdMonth)){
                        View view2 = mCalendarView.findViewWithTag(newSelectdMonth);
                        if (view2 != null){
                            view2.invalidate();
                        }
                    }
                }
            }
            int currentMonthIndex = mCalendarView.getCurrentItem();
            int monthIndex = -1;
            if (newSelectedDate != null){
                // indexOf matches by DateTime equality, so the month start must equal a page entry
                // exactly; a month outside the range gives -1 and no page change.
                monthIndex = mCalendarPages.indexOf(newSelectedDate.withDayOfMonth(1).withTimeAtStartOfDay());
            }
            // Without a page change, the adapter is notified instead so the visible pages pick up
            // the new selection.
            if (monthIndex >= 0 && mPerformChangePage && monthIndex != currentMonthIndex){
                mCalendarView.setCurrentItem(monthIndex, smoothScroll);
            } else if(mSectionsPagerAdapter != null){
                mSectionsPagerAdapter.notifyDataSetChanged();
            }
        } finally {
            // A null selection leaves the listener off, since the check would have nothing to
            // clear.
            if (mCurrentSelectedDate != null){
                mCalendarView.addOnPageChangeListener(mOnPageChangeListener);
            }
        }
    }

    @Override
    public void update() {
        // Rebuilds the pages from the event time span, shows the no-data text when there are none,
        // resets the selection and shows the last page.
        mCalendarPages.clear();
        TagCardActivityInterface tagDoseData = getTagCardActivityInterface();
        if (tagDoseData != null && tagDoseData.isFirstLastTimestampValid()) {
            DateTime l1 = tagDoseData.getLastEventTimestamp();
            l1 = l1.withDayOfMonth(1).withTimeAtStartOfDay();
            DateTime l2 = tagDoseData.getFirstEventTimestamp().withDayOfMonth(1).withTimeAtStartOfDay();
            // Pages run from l1's month to l2's month inclusive. Example: l1 in January and l2 in
            // March give monthsBetween 2, so 3 pages (January, February, March). If l2's month
            // comes before l1's, the count is zero or less and no page is added.
            int months = Months.monthsBetween(l1, l2).getMonths() + 1;
            for (int i = 0 ; i < months; i++){
                mCalendarPages.add(l1.plusMonths(i));
            }
            if (months > 0){
                mNoDataIndicator.setVisibility(View.GONE);
            } else {
                mNoDataIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            mNoDataIndicator.setVisibility(View.VISIBLE);
        }
        if (mSectionsPagerAdapter != null){
            mSectionsPagerAdapter.notifyDataSetChanged();
        }
        if (mCalendarView != null && !mCalendarPages.isEmpty()){
            // The selection is cleared without a repaint and the listener stays registered;
            // onPageSelected then finds no selection and schedules nothing.
            mCurrentSelectedDate = null;
            if ( mSectionsPagerAdapter != null){
                // Jumps without animation to the adapter's last page.
                mCalendarView.setCurrentItem(mSectionsPagerAdapter.getCount() - 1, false);
            } else {
                mCalendarView.setCurrentItem(0, false);
            }
        }
    }

    @Override
    public String getTitle() {
        return "Calendar";
    }

    /**
     * Draws each day cell of every month page: a background for selection, highlight or weekend, a
     * coloured count of that day's dose events, and the day number. Clicks inside the paged range
     * become the selection.
     */
    class DoseCalendarCardCalendarDaySquare implements CalendarDaySquare {

        private Rect mBounds = new Rect();
        /**
         * Newest first; uses greater-than and less-than rather than subtraction, so the comparison
         * cannot overflow.
         */
        private Comparator mSortTimeDescending = new Comparator<MedicDoseEvent>() {
            @Override
            public int compare(MedicDoseEvent o1, MedicDoseEvent o2) {
                return (o1.getTimestamp() > o2.getTimestamp() ? -1 :
                        (o1.getTimestamp() < o2.getTimestamp() ? 1 : 0));
            }
        };
        private Paint mDayLabelPaint;
        /**
         * Lighter label for days from a neighbouring month shown on a page.
         */
        private Paint mWrongDayLabelPaint;
        private Paint mMonthDayInactiveMonthPaint;
        private Paint mDayLabelPaintWeekend;
        private Paint mHilightPositivePaint;
        private Paint mHilightSelectedPaint;
        private Paint mHilightNegativePaint;
        private Paint mDoseGreenPaint;
        private Paint mDoseYelloPaint;
        private Paint mDoseRedPaint;
        private Paint mDoseNonePaint;
        private float mTopPadding;
        private float mRadiusPadding;

        private DoseCalendarCardCalendarDaySquare() {
            mDayLabelPaint = CanvasPaintBrushFactory.createBrush(
                    getResources().getColor(R.color.gray), Paint.Style.FILL, 3f, null);
            // Day label size of 12 sp, converted to pixels for the current display.
            float mTextSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
            mDayLabelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            mDayLabelPaint.setTextSize(mTextSize);
            mDayLabelPaint.setTextAlign(Paint.Align.LEFT);

            mWrongDayLabelPaint = CanvasPaintBrushFactory.createBrush(
                    getResources().getColor(R.color.medic_light_gray), Paint.Style.FILL, 3f, null);
            mWrongDayLabelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            mWrongDayLabelPaint.setTextSize(mTextSize);
            mWrongDayLabelPaint.setTextAlign(Paint.Align.LEFT);

            mMonthDayInactiveMonthPaint = CanvasPaintBrushFactory.createBrush(
                    getResources().getColor(R.color.medic_light_gray), Paint.Style.FILL, 3f, null);
            mMonthDayInactiveMonthPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            mMonthDayInactiveMonthPaint.setTextSize(mTextSize);
            mMonthDayInactiveMonthPaint.setTextAlign(Paint.Align.LEFT);

            mDayLabelPaintWeekend = CanvasPaintBrushFactory.createBrush(
                    getResources().getColor(R.color.gray), Paint.Style.FILL, 1f, 30, null);

            mHilightPositivePaint = CanvasPaintBrushFactory.createBrush(
                    ContextCompat.getColor(getContext(), R.color.MEDIC_DROID_BLUE_SEVEN), Paint.Style.FILL_AND_STROKE, 1f, 55, null);
            mHilightSelectedPaint = CanvasPaintBrushFactory.createBrush(
                    ContextCompat.getColor(getContext(), R.color.MEDIC_DROID_BLUE_ONE), Paint.Style.FILL_AND_STROKE, 1f, 55, null);
            mHilightNegativePaint = CanvasPaintBrushFactory.createBrush(
                    ContextCompat.getColor(getContext(), R.color.gray), Paint.Style.FILL_AND_STROKE, 1f, 55, null);
            // Padding taken off the smaller side of the area below the label before the count is
            // sized.
            mRadiusPadding = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 6, getResources().getDisplayMetrics());
            // Gap added below the measured height of the day label.
            mTopPadding = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 2, getResources().getDisplayMetrics());

            mDoseGreenPaint = CanvasPaintBrushFactory.createBrush(
                    getResources().getColor(R.color.POINT_COMPLIANT), Paint.Style.FILL, 3f, null);
            mDoseYelloPaint = CanvasPaintBrushFactory.createBrush(
                    getResources().getColor(R.color.POINT_MIXED), Paint.Style.FILL, 3f, null);
            mDoseRedPaint = CanvasPaintBrushFactory.createBrush(
                    getResources().getColor(R.color.POINT_NONCOMPLIANT), Paint.Style.FILL, 3f, null);
            mDoseNonePaint = CanvasPaintBrushFactory.createBrush(
                    getResources().getColor(R.color.POINT_NUTRAL), Paint.Style.FILL, 3f, null);

            mDoseGreenPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            mDoseYelloPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            mDoseRedPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            mDoseNonePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

            mDoseGreenPaint.setTextAlign(Paint.Align.RIGHT);
            mDoseYelloPaint.setTextAlign(Paint.Align.RIGHT);
            mDoseRedPaint.setTextAlign(Paint.Align.RIGHT);
            mDoseNonePaint.setTextAlign(Paint.Align.RIGHT);

            // Only the starting count size; drawSquare overwrites all four sizes for every cell
            // that has events.
            float mTextPointSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());

            mDoseGreenPaint.setTextSize(mTextPointSize);
            mDoseYelloPaint.setTextSize(mTextPointSize);
            mDoseRedPaint.setTextSize(mTextPointSize);
            mDoseNonePaint.setTextSize(mTextPointSize);
        }

        @Override
        public void drawSquarePortrait(Canvas canvas, DateTime month, float l, float t, float r, float b, boolean hilight, DateTime date) {
            drawSquare(canvas, month, l, t, r, b, hilight, date);
        }

        @Override
        public void drawSquareLandscape(Canvas canvas, DateTime month, float l, float t, float r, float b, boolean hilight, DateTime date) {
            drawSquare(canvas, month, l, t, r, b, hilight, date);
        }

        private void drawSquare(Canvas canvas, DateTime month, float l, float t, float r, float b, boolean hilight, DateTime date) {
            float w = r - l;
            String dayLabel = "" + date.getDayOfMonth();
            this.mDayLabelPaint.getTextBounds(dayLabel, 0, dayLabel.length(), this.mBounds);
            // Baseline of the day label: cell top plus the measured height of the digits plus the
            // top padding; the count area starts below it.
            float dayLabelTop = t + this.mBounds.height() + mTopPadding;
            ArrayList<MedicDoseEvent> tmpItems = null;
            if (getTagCardActivityInterface() != null){
                // Copied into a new list so sorting does not reorder the collection the interface
                // returned.
                tmpItems = new ArrayList<>(getTagCardActivityInterface().getEventsOnDay(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth()));
            }
            // Background order of precedence: selected day, then highlighted day, then weekend
            // shading; other days get none.
            if (mCurrentSelectedDate != null && isDatesEqual(mCurrentSelectedDate, date)){
                canvas.drawRect(l, t, r, b, mHilightSelectedPaint);
            } else if (hilight){
                canvas.drawRect(l, t, r, b, mHilightPositivePaint);
            } else {
                if (date.getDayOfWeek() == DateTimeConstants.SATURDAY || date.getDayOfWeek() == DateTimeConstants.SUNDAY){
                    canvas.drawRect(l, t, r, b, mDayLabelPaintWeekend);
                }
            }
            if (tmpItems != null && !tmpItems.isEmpty()){
                float h = b - dayLabelTop;
                // The diameter is the smaller of area height and cell width, minus the padding.
                // Example: width 40, height 30 and padding 6 give radius 12, so the text size is
                // 24.
                float radius = h < w ? h - mRadiusPadding : w - mRadiusPadding;
                radius /= 2f;
                int amountCompliant = 0;
                int amountNonCompliant = 0;
                int amountNutral = 0;
                Collections.sort(tmpItems, mSortTimeDescending);
                for(MedicDoseEvent event : tmpItems){
                    // Events whose compliance is none of these three cases are not counted.
                    switch (getTagCardActivityInterface().getCompliance(event)){
                        case COMPLIANT:{
                            amountCompliant++;
                            break;
                        }
                        case NOT_COMPLIANT:{
                            amountNonCompliant++;
                            break;
                        }
                        case NOT_DEFINED:{
                            amountNutral++;
                            break;
                        }
                    }
                }
                // Colour rules: non-compliant only (neutral ignored) is red; compliant only is
                // green, or yellow if any neutral exist; compliant and non-compliant together is
                // yellow; neither uses the neutral paint.
                Paint pointPaint = mDoseNonePaint;
                if (amountCompliant == 0 && amountNonCompliant != 0){
                    pointPaint = mDoseRedPaint;
                } else if (amountCompliant != 0 && amountNonCompliant == 0){
                    if (amountNutral == 0){
                        pointPaint = mDoseGreenPaint;
                    } else {
                        pointPaint = mDoseYelloPaint;
                    }

                } else if (amountCompliant != 0 && amountNonCompliant != 0){
                    pointPaint = mDoseYelloPaint;
                }
                // Set on all four paints, because they share one size and the paint used changes
                // from day to day.
                float textSize = 2 * radius;
                mDoseGreenPaint.setTextSize(textSize);
                mDoseYelloPaint.setTextSize(textSize);
                mDoseRedPaint.setTextSize(textSize);
                mDoseNonePaint.setTextSize(textSize);
                // Total of the counted events, right-aligned 5 units in from the cell's
                // bottom-right corner.
                canvas.drawText("" + (amountCompliant + amountNonCompliant + amountNutral), r - 5f, b - 5f, pointPaint);
            }
            // Days outside the page's month get the lighter paint.
            if (date.getMonthOfYear() == month.getMonthOfYear()) {
                canvas.drawText(dayLabel, 0, dayLabel.length(), l + 2f, dayLabelTop, this.mDayLabelPaint);
            } else {
                canvas.drawText(dayLabel, 0, dayLabel.length(), l + 2f, dayLabelTop, this.mWrongDayLabelPaint);
            }
        }

        @Override
        public void dayClickedNotifier(DateTime date) {
            // Accepts only instants from the start of the first page's month to the end of the
            // last page's month. Example: pages January to March accept January 1 00:00 up to, but
            // not including, April 1 00:00.
            if (!mCalendarPages.isEmpty()){
                DateTime firstDate = mCalendarPages.get(0).withDayOfMonth(1).withTimeAtStartOfDay().minusMillis(1);
                DateTime lastDate = mCalendarPages.get(mCalendarPages.size() - 1).dayOfMonth().withMaximumValue().plusDays(1).withTimeAtStartOfDay();
                if (date.isAfter(firstDate) && date.isBefore(lastDate)){
                    // Page change is off, so clicking a neighbouring month's day does not turn the
                    // page; the date is then passed to selectDate.
                    updateSelectedDate(date, false, true);
                    selectDate(date);
                }
            }
        }
    }

}
