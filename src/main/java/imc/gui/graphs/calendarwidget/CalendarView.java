/*
 * Draws one month as a grid of day cells under a month-year title and a row of weekday labels,
 * with the week starting on the locale's first day. setMonth picks the month and the
 * CalendarDaySquare that draws each cell; without one, a default draws only the in-month day
 * numbers. onDraw and calcSelectedDay derive the same layout from the paints, paddings and
 * getWeekRowsOfMonth, so a tap maps to the cell drawn there. While a finger is down, touch
 * handling keeps the point in mPoint for highlighting; a release inside the grid passes the tapped
 * day to the square's dayClickedNotifier. WeekHandler maps grid columns to Joda weekday constants
 * and back.
 */
package imc.gui.graphs.calendarwidget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import imc.gui.R;
import imc.gui.util.CanvasPaintBrushFactory;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Weeks;

public class CalendarView  extends View {
    /**
     * Measured only for its text height, so the touch hit test can place the grid top without
     * measuring the current month title.
     */
    private static final String month_template = "pXq 0000";

    /**
     * First day of the shown month at the start of that day; every grid date is an offset from it.
     */
    private DateTime mDateTime;
    /**
     * Last second of the shown month's last day; it bounds the row count and the week count in
     * onDraw.
     */
    private DateTime mDateTimeEnd;

    private Paint mMonthYearLabelPaint; // month year gray
    private Paint mWeekLabelPaint; // week lables gray
    private Paint mWeekendLabelPaint; // week lables gray

    private Paint mDayLabelPaint; // day numbers black
    private Paint mDayLabelGrayPaint; // day numbers gray
    private Paint mDividerPaint; // lines black
    private Paint mDividerThickPaint; // thick lines black

    private WeekHandler mWeekHandler;

    private String mYearMonth; //year and month String
    /**
     * Column (0-6) of the month's first day. The grid starts this many days before mDateTime, so 3
     * means the first three cells show the previous month's last days.
     */
    private int mStartInt; //start position of week

    private float mSidePadding; // padding on left and right side.
    private float mTopPadding; // padding above the month title
    private float mMonthYearBottomPadding; // padding below month Year text
    private float mWeekBottomPadding; // padding below week

    private Rect mBoundsMonthYear = new Rect();
    private Rect mBoundsWeek = new Rect();

    /**
     * Touch position while a finger is down, or null otherwise; onDraw highlights the cell
     * containing it and calcSelectedDay turns it into a date.
     */
    private Point mPoint;

    /**
     * Cell drawer used when setMonth gets no CalendarDaySquare. It ignores the selected flag and
     * draws numbers only for days in the shown month, leaving leading and trailing cells blank.
     */
    private CalendarDaySquare mCalendarDaySquareDefault = new CalendarDaySquare() {

        @Override
        public void drawSquarePortrait(Canvas canvas, DateTime month, float left, float top, float right, float bottom, boolean selected, DateTime day) {
            drawSquare(canvas,left,top,right,bottom,selected,day);
        }

        @Override
        public void drawSquareLandscape(Canvas canvas, DateTime month, float left, float top, float right, float bottom, boolean selected, DateTime day) {
            drawSquare(canvas,left,top,right,bottom,selected,day);
        }

        // Centers the day number horizontally and puts the baseline 2 px below the text height
        // from the cell top. It measures into mBoundsWeek and overwrites the weekday label bounds,
        // so onDraw must use those bounds before it draws any cell.
        private void drawSquare(Canvas canvas, float left, float top, float right, float bottom, boolean selected, DateTime day) {

            String dayAsString = "" + day.getDayOfMonth();
            if (day.getMonthOfYear()==mDateTime.getMonthOfYear()) {

                mDayLabelPaint.getTextBounds(dayAsString, 0, dayAsString.length(), mBoundsWeek);
                canvas.drawText(dayAsString, 0, dayAsString.length(),
                        left + (right - left) / 2 - mBoundsWeek.width() / 2,
                        top + mBoundsWeek.height() + (2),
                        mDayLabelPaint);
            }
        }

        // The default drawer ignores taps.
        @Override
        public void dayClickedNotifier(DateTime day) {

        }
    };

    private CalendarDaySquare mCalendarDaySquare = mCalendarDaySquareDefault;

    /**
     * True only from ACTION_DOWN until the gesture ends; onDraw marks a cell selected only while
     * this is set and mPoint is non-null.
     */
    private boolean mShowHilight = false;

    public CalendarView(Context context) {
        super(context);
        init ();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init ();
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init ();
    }


    /**
     * Shared by all constructors. It shows the current month, builds the column mapping from the
     * locale, and creates the paints and the dp and sp sizes that onDraw and the touch code read.
     */
    private void init () {

        /*get the Sunday to be the first of the week or monday...
         *    (DateTimeConstants.MONDAY, DateTimeConstants.TUESDAY, DateTimeConstants.WEDNESDAY,
         *    DateTimeConstants.THURSDAY, DateTimeConstants.FRIDAY, DateTimeConstants.SATURDAY,
         *    DateTimeConstants.SUNDAY
         * */
        mDateTime = DateTime.now(DateTimeZone.forID(TimeZone.getDefault().getID())).withDayOfMonth(1).withTimeAtStartOfDay();
        // The last second of the month's last day, as setMonth uses.
        mDateTimeEnd = mDateTime.dayOfMonth().withMaximumValue().secondOfDay().withMaximumValue();

        // Calendar reports the locale's first weekday in its own numbering, so it is converted to
        // Joda's before WeekHandler builds the columns. An unknown value gives -1, which
        // WeekHandler replaces with Sunday.
        int firstDayOfWeek = javaTihsCalendarWeekToJodaWeek(Calendar.getInstance().getFirstDayOfWeek());

        mWeekHandler = new WeekHandler(firstDayOfWeek);

        // dp values are converted to pixels for the current screen density.
        mTopPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        mMonthYearBottomPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        mWeekBottomPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        
        mMonthYearLabelPaint = CanvasPaintBrushFactory.createBrush(getResources().getColor(R.color.gray), Paint.Style.FILL, 3, null);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        mMonthYearLabelPaint.setTextSize(textSize);

        mWeekLabelPaint = CanvasPaintBrushFactory.createBrush(getResources().getColor(R.color.gray), Paint.Style.FILL, 3, null);
        float textSizeSD = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        mWeekLabelPaint.setTextSize(textSizeSD);

        // Copies the weekday paint, including its text size. It gets the same gray, so weekend
        // labels draw like the others unless this color is changed.
        mWeekendLabelPaint = new Paint(mWeekLabelPaint);
        mWeekendLabelPaint.setColor(getResources().getColor(R.color.gray));

        mDayLabelPaint = CanvasPaintBrushFactory.createBrush(getResources().getColor(R.color.black), Paint.Style.FILL, 3, null);
        mDayLabelGrayPaint = CanvasPaintBrushFactory.createBrush(getResources().getColor(R.color.gray), Paint.Style.FILL, 3, null);

        float textSizeSDay = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        mDayLabelPaint.setTextSize(textSizeSDay);
        mDayLabelGrayPaint.setTextSize(textSizeSDay);

        mDividerThickPaint = CanvasPaintBrushFactory.createBrush(getResources().getColor(R.color.black), Paint.Style.FILL, 1, null);
        mDividerPaint = CanvasPaintBrushFactory.createBrush(getResources().getColor(R.color.black), Paint.Style.FILL, 0.5f, null);

        mYearMonth = getMonth(getResources(), mDateTime.getMonthOfYear(),true) + " " + mDateTime.getYear();
        // Must be computed after mWeekHandler exists, since the column depends on the first day of
        // week.
        mStartInt = mWeekHandler.getDayOfWek(mDateTime);
        
        mSidePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        // An empty click listener makes the view clickable. View.onTouchEvent then returns true
        // for ACTION_DOWN, so the later MOVE and UP events of the gesture are delivered here.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Looks up the localized month name for month 1-12, in full or short form. Any other month
     * leaves resID at -1 before the lookup.
     */
    public static String getMonth(Resources resources, int month, boolean full) {

        int resID = -1;
        switch(month) {
            case 1: resID = full ? R.string.full_jan : R.string.jan;break;
            case 2: resID = full ? R.string.full_feb : R.string.feb;break;
            case 3: resID = full ? R.string.full_mar : R.string.mar;break;
            case 4: resID = full ? R.string.full_apr : R.string.apr;break;
            case 5: resID = full ? R.string.full_may : R.string.may;break;
            case 6: resID = full ? R.string.full_jun : R.string.jun;break;
            case 7: resID = full ? R.string.full_jul : R.string.jul;break;
            case 8: resID = full ? R.string.full_aug : R.string.aug;break;
            case 9: resID = full ? R.string.full_sep : R.string.sep;break;
            case 10: resID = full ? R.string.full_oct : R.string.oct;break;
            case 11: resID = full ? R.string.full_nov : R.string.nov;break;
            case 12: resID = full ? R.string.full_dec : R.string.dec;break;
        }
        return resources.getString(resID);
    }

    public void setMonth(DateTime d) {
        setMonth(d, null);
    }
    /**
     * Normalizes d to the first day of its month at the start of day. It then recomputes the start
     * column, month end and title that onDraw reads. A null square selects the default drawer.
     */
    public void setMonth(DateTime d, CalendarDaySquare calendarDaySquare) {

        mDateTime = d;
        mDateTime = mDateTime.withDayOfMonth(1).withTimeAtStartOfDay();
        mStartInt = mWeekHandler.getDayOfWek(mDateTime);

        mDateTimeEnd = mDateTime.dayOfMonth().withMaximumValue().secondOfDay().withMaximumValue();
        mYearMonth = getMonth(getResources(), mDateTime.getMonthOfYear(), true) + " " + mDateTime.getYear();

        if (calendarDaySquare!=null) {
            mCalendarDaySquare = calendarDaySquare;
        } else {
            mCalendarDaySquare = mCalendarDaySquareDefault;
        }
        //the tag holds the first day of the shown month.
        this.setTag(mDateTime);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
            {
                mPoint = new Point();
                mPoint.set((int) event.getX(), (int) event.getY());
                mShowHilight = true;
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (mPoint!=null) {
                    mPoint.set((int) event.getX(), (int) event.getY());
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                if (mPoint!=null) {
                    // A release counts as a day tap only inside the side paddings, below the
                    // weekday labels and above the 5 px bottom margin.
                    if (mSidePadding < event.getX() && event.getX()<(getWidth()-mSidePadding)) {
                        mMonthYearLabelPaint.getTextBounds(month_template, 0, month_template.length(), mBoundsMonthYear);
                        // Measures the week label into mBoundsWeek, as onDraw does.
                        String weekLable = mWeekHandler.weekToString(0);
                        mWeekLabelPaint.getTextBounds(weekLable, 0, weekLable.length(), mBoundsWeek);
                        // Stacks the same pieces as onDraw does: top padding, title height, gap,
                        // weekday label height, gap.
                        float monthYearHeight = mTopPadding + mBoundsMonthYear.height() + mMonthYearBottomPadding +
                                mBoundsWeek.height() + mWeekBottomPadding;
                        // The 5 px bottom margin matches the grid height used in onDraw and
                        // calcSelectedDay.
                        float monthYearBottom = getHeight()-5;
                        if (monthYearHeight< event.getY() && event.getY()<monthYearBottom) {

                            mPoint.set((int) event.getX(), (int) event.getY());
                            calcSelectedDay();
                        }
                    }
                }
                // Cleared after every release, so a MOVE without a new DOWN does not bring the
                // highlight back.
                mPoint = null;
                mShowHilight = false;
                invalidate();
                break;
            }
            default:
            {
                mPoint = null;
                mShowHilight = false;
                invalidate();
                break;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Converts mPoint into a grid row and column, using the same square size as onDraw, and then
     * into a date offset from the first of the month. Example with mStartInt 3: row 0 column 3
     * gives 0 days, the 1st. Row 1 column 0 gives 7 - 3 + 0 = 4 days, the 5th. Row 0 column 0
     * lands 3 days before the 1st.
     */
    private void calcSelectedDay() {

        if (mPoint==null) return;

        //the top of the dates calendar.
        mMonthYearLabelPaint.getTextBounds(month_template, 0, month_template.length(), mBoundsMonthYear);
        float monthYearHeight = mTopPadding + mBoundsMonthYear.height();
        
        //the boundaries around the week labels.
        String weekLable = mWeekHandler.weekToString(0);
        mWeekLabelPaint.getTextBounds(weekLable, 0, weekLable.length(), mBoundsWeek);
        float levelLableClientTop = monthYearHeight + mMonthYearBottomPadding + mBoundsWeek.height() + mWeekBottomPadding;

        //level rows, same grid as drawn in onDraw
        float squareWidth = (getWidth()-mSidePadding*2)/7;
        // Uses getWeekRowsOfMonth, like onDraw, so tap rows line up with drawn rows.
        float squareHeight = ((getHeight()-5-levelLableClientTop)/getWeekRowsOfMonth());

        // The int cast truncates. The caller passes only points inside the grid bounds, so row
        // stays within 0 to rows-1 and cell within 0-6.
        int row = (int) ((mPoint.y - levelLableClientTop) / squareHeight);
        int cell = (int) ((mPoint.x - mSidePadding) / squareWidth);

        //which day is it?
        int dayRow = (row * 7);
        DateTime day = mDateTime.plusDays(dayRow - mStartInt + cell);
        if (mCalendarDaySquare!=null) {
            mCalendarDaySquare.dayClickedNotifier(day);
        }
    }

    /**
     * Row count: one per last-column weekday (Saturday when the week starts on Sunday) that still
     * has a following day inside the month, plus one. E.g.
     * a 30-day month starting on Sunday has Saturdays 7, 14, 21, 28, each followed by an in-month
     * day, so 5 rows.
     */
    private int getWeekRowsOfMonth() {

        DateTime dayTarget = mDateTime;
        int weekRow = 1;

        // The start of the last day is before mDateTimeEnd, so every day of the month is visited.
        // The day after the last day is the next month's first, which is after mDateTimeEnd, so a
        // month ending in the last column adds no empty row.
        while (dayTarget.isBefore(mDateTimeEnd)) {
            DateTime dayAfterTmp = dayTarget.plusDays(1);
            // Column 6 is the last column, e.g. Saturday when weeks start on Sunday.
            if (dayTarget.getDayOfWeek() == mWeekHandler.getDateTimeConstantsFromInt(6) && dayAfterTmp.isBefore(mDateTimeEnd)) {
                weekRow++;
            }
            dayTarget = dayAfterTmp;
        }
        return weekRow;
    }

    /**
     * Draws from top to bottom: the centered title, weekday labels and vertical column lines, then
     * each cell through mCalendarDaySquare, the row dividers and a closing line. Every layout
     * value is recomputed from the view size on each call.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        //draw the month above
        mMonthYearLabelPaint.getTextBounds(mYearMonth, 0, mYearMonth.length(), mBoundsMonthYear);
        
        //the top of the dates calendar.
        float topHeight = mTopPadding + mBoundsMonthYear.height();
        float viewWidth = getWidth()-mSidePadding*2;
        // Centered within the padded width, with its baseline at topHeight.
        canvas.drawText(mYearMonth, 0, mYearMonth.length(), mSidePadding + viewWidth/2 - mBoundsMonthYear.width()/2, topHeight, mMonthYearLabelPaint);

        //draw the weeks and lines between the week
        String weekLable = mWeekHandler.weekToString(0);
        float squareWidth = viewWidth/7;

        float startWeekBase = mSidePadding + squareWidth/2;
        // Date of the first grid cell: the nearest first-column weekday on or before the 1st.
        final DateTime startView = mDateTime.minusDays(mStartInt);

        // Whole weeks from startView to the month's last second; the grid draws one more row than
        // this. Example: a 30-day month starting in column 0 spans 29 days and part of a day,
        // which is 4 whole weeks and so 5 rows, the same count getWeekRowsOfMonth gives.
        final Weeks weeks = Weeks.weeksBetween(startView, mDateTimeEnd);
        int weeksInt = weeks.getWeeks();

        
        mWeekLabelPaint.getTextBounds(weekLable, 0, weekLable.length(), mBoundsWeek);
        float levelLableClientTop = topHeight + mMonthYearBottomPadding + mBoundsWeek.height() + mWeekBottomPadding;
        
        int levelRows = getWeekRowsOfMonth();

        // The rows share the height left under the labels, minus the 5 px bottom margin.
        float squareHeight = (getHeight()-5-levelLableClientTop)/levelRows;

        for (int x=0;x<7;x++) {

            weekLable = mWeekHandler.weekToString(x);

            Paint p = mWeekLabelPaint;
            // Tests the weekday constant, not the column, so weekend styling follows the column
            // mapping for any first day of week.
            if (mWeekHandler.getDateTimeConstantsFromInt(x)==DateTimeConstants.SATURDAY || mWeekHandler.getDateTimeConstantsFromInt(x)==DateTimeConstants.SUNDAY) {
                p = mWeekendLabelPaint;
            }

            // Each label is centered on its column using the width of column 0's label, measured
            // above.
            canvas.drawText(weekLable, 0, weekLable.length(), startWeekBase - mBoundsWeek.width()/2   , topHeight + mMonthYearBottomPadding + mBoundsWeek.height(), p);

            // Vertical lines run from the bottom of the labels to the bottom of row weeksInt, the
            // last drawn row.
            canvas.drawLine(mSidePadding+squareWidth*x,levelLableClientTop , mSidePadding+squareWidth*x,  squareHeight*(weeksInt+1)+levelLableClientTop, mDividerPaint);

            startWeekBase = startWeekBase + squareWidth;
        }

        //at the far right!
        canvas.drawLine(mSidePadding+squareWidth*7,levelLableClientTop , mSidePadding+squareWidth*7,  squareHeight*(weeksInt+1)+levelLableClientTop, mDividerPaint);

        //draw the day numbers and lines after them
        DateTime day = startView;
        DateTime monthEndPlusTwoDays = mDateTimeEnd.plusDays(2);

        int levelRow = 0;
        DateTime monthShowingDay = null;

        // cnt walks the rows and x the columns; day advances one date per cell, so the cells hold
        // consecutive dates from startView.
        for (int cnt=0;cnt<=weeksInt;cnt++) {

            for (int x=0;x<7;x++) {
                canvas.save();
                float left = mSidePadding+squareWidth*x;
                float top = levelLableClientTop + squareHeight*cnt;
                float right = mSidePadding+squareWidth*(x+1);
                float bottom =  levelLableClientTop + squareHeight*(cnt+1);
                // The save, clipRect and restore calls keep whatever the drawer paints inside its
                // own cell, and restore drops the clip before the next cell.
                canvas.clipRect(left, top, right, bottom);

                //draw the date.
                boolean selected = false;
                // Only the cell that strictly contains the touch point is selected; a point
                // exactly on a border selects nothing.
                if (mPoint!=null && mShowHilight) {
                    // highlight the square under the touch point
                    if (left<mPoint.x && mPoint.x<right &&
                            top<mPoint.y && mPoint.y<bottom) {
                        selected = true;
                    }
                }
                // Cells wider than they are tall use the landscape drawer; all others, square
                // cells included, use portrait.
                if (squareWidth > squareHeight) {
                    mCalendarDaySquare.drawSquareLandscape(canvas, mDateTime, left, top, right, bottom, selected, day);
                } else {
                    mCalendarDaySquare.drawSquarePortrait(canvas, mDateTime, left, top, right, bottom, selected, day);
                }
                // Records that this row holds a day of the shown month, which decides whether the
                // row gets a divider.
                if (day.getMonthOfYear()==mDateTime.getMonthOfYear()) {
                    monthShowingDay = day;
                }

                day = day.plusDays(1);
                canvas.restore();
            }

            //draw a line between rows...
            if (monthShowingDay!=null && monthShowingDay.isBefore(monthEndPlusTwoDays)) {
                float left = mSidePadding;
                float top = levelLableClientTop + squareHeight*levelRow;
                float right = mSidePadding + squareWidth * 7;
                float bottom = levelLableClientTop + squareHeight*levelRow;

                // The first row's top line, directly under the weekday labels, uses the thick
                // paint.
                Paint linePaint = cnt==0?mDividerThickPaint:mDividerPaint;
                canvas.drawLine(left, top, right, bottom, linePaint);
                levelRow++;
                monthShowingDay = null;
            }
        }

        //draw last line
        {
            // Closes the grid with a line along the bottom of the last row that got a divider.
            float left = mSidePadding;
            float top = levelLableClientTop + squareHeight*(levelRow);
            float right = mSidePadding + squareWidth * 7;
            float bottom = levelLableClientTop + squareHeight*(levelRow);

            Paint linePaint = mDividerPaint;
            canvas.drawLine(left, top, right, bottom, linePaint);
        }


        super.onDraw(canvas);
    }

    
    /**
     * Java's Calendar.SUNDAY=1   //vs              DateTimeConstants.SUNDAY=7
     *         Calendar.MONDAY=2                       DateTimeConstants.MONDAY=1
     *         Calendar.TUESDAY=3                      DateTimeConstants.TUESDAY=2
     *         Calendar.WEDNESDAY=4                    DateTimeConstants.WEDNESDAY=3
     *         Calendar.THURSDAY=5                     DateTimeConstants.THURSDAY=4
     *         Calendar.FRIDAY=6                       DateTimeConstants.FRIDAY=5
     *         Calendar.SATURDAY=7                     DateTimeConstants.SATURDAY=6
     * */
    private static int  javaTihsCalendarWeekToJodaWeek(int calendarFirstDayOfWeek) {
        // Any value not listed returns -1.
        switch (calendarFirstDayOfWeek) {
            case Calendar.SUNDAY: return DateTimeConstants.SUNDAY;
            case Calendar.MONDAY: return DateTimeConstants.MONDAY;
            case Calendar.TUESDAY: return DateTimeConstants.TUESDAY;
            case Calendar.WEDNESDAY: return DateTimeConstants.WEDNESDAY;
            case Calendar.THURSDAY: return DateTimeConstants.THURSDAY;
            case Calendar.FRIDAY: return DateTimeConstants.FRIDAY;
            case Calendar.SATURDAY: return DateTimeConstants.SATURDAY;
        }
        return -1;
    }

    /**
     * Fixed two-way mapping between grid columns 0-6 and Joda weekday constants, starting from the
     * first day of week given to the constructor.
     */
    private class WeekHandler {

        //column index -> DateTimeConstants day of week
        HashMap<Integer, Integer> int_to_week_map = new HashMap<>();

        //DateTimeConstants day of week -> column index
        HashMap<Integer, Integer> week_to_int_map = new HashMap<>();

        /**
         * Fills both maps by walking seven consecutive weekdays. Example: MONDAY gives column 0 =
         * MONDAY(1) up to column 6 = SUNDAY(7), and week_to_int_map holds the reverse. An invalid
         * first day, such as -1, falls back to SUNDAY.
         */
        WeekHandler (int firstDayOfWeek) {

            int next = firstDayOfWeek;
            if (getNextDateTimeConstants(next) == -1) {
                next = DateTimeConstants.SUNDAY;
            }

            for (int x=0;x<7;x++) {
                int_to_week_map.put(x, next);
                week_to_int_map.put(next, x);
                next = getNextDateTimeConstants(next);
            }
        }

        /**
         * Return monday or sunday or ... base on mapping.
         * Because the calendar may base Monday above sunday.
         * 0 => Monday (or sunday)
         * 1 => Tuesday (or monday).
         * */
        public int getDateTimeConstantsFromInt(int weekInt) {

            // Columns outside 0-6 return -1.
            if (int_to_week_map.containsKey(weekInt)) {
                return int_to_week_map.get(weekInt);
            }
            return -1;
        }

        /**
         * Localized short label for a column; a column outside 0-6 returns "ERR!".
         */
        private String weekToString(int findWeekInt) {

            if (int_to_week_map.containsKey(findWeekInt)) {
                switch (int_to_week_map.get(findWeekInt)) {
                    case DateTimeConstants.MONDAY: return getResources().getString(R.string.Mon);
                    case DateTimeConstants.TUESDAY: return getResources().getString(R.string.Tue);
                    case DateTimeConstants.WEDNESDAY: return getResources().getString(R.string.Wed);
                    case DateTimeConstants.THURSDAY: return getResources().getString(R.string.Thu);
                    case DateTimeConstants.FRIDAY: return getResources().getString(R.string.Fri);
                    case DateTimeConstants.SATURDAY: return getResources().getString(R.string.Sat);
                    case DateTimeConstants.SUNDAY: return getResources().getString(R.string.Sun);
                }
            }
            return "ERR!";
        }

        /**
         * Column of a date's weekday. After construction all seven weekdays are mapped, so a
         * DateTime never yields -1.
         */
        private int getDayOfWek(DateTime dateTime) {

            if (week_to_int_map.containsKey(dateTime.dayOfWeek().get())) {
                return week_to_int_map.get(dateTime.dayOfWeek().get());
            }
            return -1;
        }

        /**
         * Cyclic successor, with SATURDAY wrapping to SUNDAY. It returns -1 for values outside
         * 1-7, which the constructor uses to detect a bad start day.
         */
        private int getNextDateTimeConstants(int week) {

            switch (week) {
                case DateTimeConstants.SUNDAY:      return DateTimeConstants.MONDAY;
                case DateTimeConstants.MONDAY:      return DateTimeConstants.TUESDAY;
                case DateTimeConstants.TUESDAY:     return DateTimeConstants.WEDNESDAY;
                case DateTimeConstants.WEDNESDAY:   return DateTimeConstants.THURSDAY;
                case DateTimeConstants.THURSDAY:    return DateTimeConstants.FRIDAY;
                case DateTimeConstants.FRIDAY:      return DateTimeConstants.SATURDAY;
                case DateTimeConstants.SATURDAY:    return DateTimeConstants.SUNDAY;
            }
            return -1;
        }
    }
}
