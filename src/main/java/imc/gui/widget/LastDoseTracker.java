package imc.gui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import imc.gui.R;
import imc.tag.MedicDoseEvent;

/**
 * 
 * This Widget is displaying how much time has passed since the last dose, based on the recorded time.
 *  
 *  Up to 48 hours the elapsed time is shown as hours and minutes, above that as days and hours.
 *  
 *  Widget is giving visual indication of the dose interval using small circles on a half ring,
 *  each circle represents one hour of the interval.
 *
 */
public class LastDoseTracker extends View {
    private MedicDoseEvent mEvent;
    private Paint mPaintHoursCountdown, mPaintHoursPassed, mPaintHoursLatest, mPaintTimer, mPaintLabel;
    int PaintLabelSize = 12;
    private int mRadius = 0;
    private int mInterval = -1;
    private int mLabelTextBottomPadding = 0;
    private int mDataTextBottomPadding = 0;

    private int mTimerValueTextSize = 40;
    private int mTimerLabelTextSize = 18;
    private int mCharacterPadding;
    private int mSpacePadding;

    private Rect bounds = new Rect();
    private long mCurrentRecordedTime;

    private float mBottomPadding = 0;
    private float mSidePadding = 0;
    private float mPadding = 0;
    private int hours_count = 0;
    private static final float CIRCLE_WIDTH_PERCENT = 10;

    private int mHours;
    private int mDays;
    private int mHoursTotal;
    private int mMinutes;
    private float step = FULL_CIRCLE;
    private float mPieGraphWidth = 0.0f;
    private static final float FULL_CIRCLE =  (float) (Math.PI * 2.0);
    private static final float START = (float) (Math.PI); // 180 degree
  
    public LastDoseTracker(Context context) {
        super(context);
        setupPaint();
    }

    public LastDoseTracker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaint();
    }

    public LastDoseTracker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupPaint();
    }

    private void setupPaint() {
        mPaintHoursCountdown = new Paint();
        mPaintHoursCountdown.setColor(getResources().getColor(R.color.medic_light_gray));
        mPaintHoursCountdown.setAntiAlias(true);
        mPaintHoursCountdown.setStrokeWidth(1);
        mPaintHoursCountdown.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintHoursCountdown.setStrokeJoin(Paint.Join.ROUND);
        mPaintHoursCountdown.setStrokeCap(Paint.Cap.ROUND);

        mPaintHoursPassed = new Paint();
        mPaintHoursPassed.setColor(getResources().getColor(R.color.MEDIC_DROID_BLUE_SIX));
        mPaintHoursPassed.setAntiAlias(true);
        mPaintHoursPassed.setStrokeWidth(1);
        mPaintHoursPassed.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintHoursPassed.setStrokeJoin(Paint.Join.ROUND);
        mPaintHoursPassed.setStrokeCap(Paint.Cap.ROUND);

        mPaintHoursLatest = new Paint();
        mPaintHoursLatest.setColor(getResources().getColor(R.color.MEDIC_DROID_BLUE_NINE));
        mPaintHoursLatest.setAntiAlias(true);
        mPaintHoursLatest.setStrokeWidth(1);
        mPaintHoursLatest.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintHoursLatest.setStrokeJoin(Paint.Join.ROUND);
        mPaintHoursLatest.setStrokeCap(Paint.Cap.ROUND);

        mPaintLabel = new Paint();
        mPaintLabel.setColor(getResources().getColor(R.color.gray));
        mPaintLabel.setAntiAlias(true);
        mPaintLabel.setStrokeWidth(1);
        mPaintLabel.setStyle(Paint.Style.FILL);
        mPaintLabel.setStrokeJoin(Paint.Join.ROUND);
        mPaintLabel.setStrokeCap(Paint.Cap.ROUND);

        mPaintTimer = new Paint();
        mPaintTimer.setColor(getResources().getColor(R.color.MEDIC_DROID_BLUE_SIX));
        mPaintTimer.setAntiAlias(true);
        mPaintTimer.setStrokeWidth(1);
        mPaintTimer.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintTimer.setStrokeJoin(Paint.Join.ROUND);
        mPaintTimer.setStrokeCap(Paint.Cap.ROUND);

        //------------
        //dp to pixels(screen density)
        //needed on high density screens
        //------------
        Context context = getContext();
        float dpMult = context.getResources().getDisplayMetrics().density;

        mTimerValueTextSize  = (int) (30 * dpMult);
        mTimerLabelTextSize  = (int) (12 * dpMult);
        PaintLabelSize = (int) (7 * dpMult);
        mCharacterPadding = (int) (4 * dpMult);
        mSpacePadding = (int) (8 * dpMult);
        mBottomPadding = 0;
        mSidePadding = (int) (6 * dpMult);
        mDataTextBottomPadding = (int) (10 * dpMult);
        mLabelTextBottomPadding = 0;
        // The hour circles use the same density-scaled 4dp as the character padding.
        mRadius = mCharacterPadding;

    }


    /**
     * set last recorded dose as a latest Item to be displayed by time difference
     *
     * @param lastDose the last recorded dose, nothing is drawn if null
     * @param doseInterval the dose interval in minutes, or null if unknown
     * @param currentTime the current time in the same unit as the dose's global count
     */
    public void setLastDose(MedicDoseEvent lastDose, Integer doseInterval, long currentTime) {
        if (doseInterval != null) {
            mInterval = doseInterval;
        } else {
            mInterval = -1;
        }
        mEvent = lastDose;
        mCurrentRecordedTime = currentTime;
        // The interval is in minutes, and integer division drops any partial hour: 480 gives 8
        // circles, 90 gives 1, and the unknown value -1 gives 0.
        hours_count = mInterval / 60;
        // The half ring is split into hours_count + 1 gaps so no circle sits on either end. With 8
        // circles the step is π/9 and they run from π+π/9 to π+8π/9.
        step = START / (hours_count + 1);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An unknown or non-positive interval hides the whole widget, labels included.
        final boolean display = mEvent != null && mInterval > 0;

        if (display) {
            drawDisplay(canvas);
        }

        super.onDraw(canvas);
    }

    private void drawDisplay(Canvas canvas) {
        // h is taken from the width, and w is twice the height because only half a circle has to
        // fit vertically. Taking half the smaller one makes the ring fit both ways.
        float h = getWidth() - (2 * mSidePadding);
        float w = (getHeight() - mSidePadding) * 2;

        float _radius = (h < w ? h : w) / 2 - mPadding;
        mPieGraphWidth = _radius * CIRCLE_WIDTH_PERCENT / 100;
        //draw hours passed
        float angle =  START + step;
        float xc = getWidth() / 2;
        // The centre is on the bottom edge. Angles from π to 2π have a negative sine, so the
        // circles form an upper half ring above it.
        float yc = getHeight() ;

        // This equals START + π, the right end of the ring. The k bound caps the loop, because the
        // summed float steps may still be just below end after the last circle.
        float end =  START + step + step * hours_count;
        // Times are in minutes, with 1440 per day and 60 per hour. A dose time later than
        // currentTime counts as no time elapsed.
        long interval = mCurrentRecordedTime  - mEvent.getDoseGlobalCount();
        if(interval < 0){
            interval = 0;
        }
        // For example, 3000 minutes gives 2 days, 2 hours, 50 total hours and 0 minutes.
        mDays = (int) (interval/ 1440);
        mHours = (int)((interval % 1440) / 60);
        mHoursTotal = (int) (interval / 60);
        mMinutes = (int) (interval % 60);
        int k = 1;
        while (angle < end && k <= hours_count) {
            float x =  (float) (xc + _radius * Math.cos(angle));
            float y =  (float) (yc + _radius * Math.sin(angle));

             // Circles 1 to mHoursTotal are full hours already past, circle mHoursTotal + 1 is the
             // hour in progress, and the rest are still to come. At 2h30 with 8 circles that is 2
             // passed, 1 latest and 5 countdown. Past the interval, every circle shows as passed.
             if (k <  mHoursTotal + 1) {
                //draw hours passed
                canvas.drawCircle(x, y, mRadius, mPaintHoursPassed);
            } else if ( k ==  mHoursTotal + 1) {
                canvas.drawCircle(x, y, mRadius, mPaintHoursLatest);
            } else {
                //draw hours countdown
                canvas.drawCircle(x, y, mRadius, mPaintHoursCountdown);
            }
            k++;
            angle += step;
        }

        // The text baseline sits mDataTextBottomPadding above the bottom edge, inside the ring.
        setLabel(canvas, xc, yc - mDataTextBottomPadding);
    }
    
    /**
     *
     * draws the labels "days, hours, min" ,
     *  If last calculated hours > 48 then d , hr otherwise hrs , mins
     *
     * @param canvas the Canvas to draw on
     * @param xc  the x centre of the label
     * @param y the baseline y position of the label
     */
    private void setLabel(Canvas canvas, float xc,  float y) {
        String daysText = mDays + "";
        String hoursText = mHours + "";
        String daysLabelText = "D";
        String hoursLabelText = "hr";


        //========= If last calculated hours > 48 then d , hr otherwise hrs , mins

        if (mHoursTotal > 48) {
            daysText = mDays + "";
            hoursText = mHours + "";
        }  else{
            daysText = mHoursTotal + "";
            daysLabelText = "hr";
            hoursText = mMinutes+ "";
            hoursLabelText  = "m";
        }

        int daysTextWidth, daysLabelWidth, hoursTextWidth;
        // getTextBounds depends on the paint's current text size, so each piece is measured at the
        // size it is drawn with: large for values, small for labels.
        setPaintTextSize(true);
        mPaintTimer.getTextBounds(daysText, 0, daysText.length(), bounds);
        daysTextWidth = bounds.width() + mCharacterPadding;
        setPaintTextSize(false);
        mPaintTimer.getTextBounds(daysLabelText, 0, daysLabelText.length(), bounds);
        daysLabelWidth = bounds.width() + mCharacterPadding;

        int textAllAround =  0 + daysTextWidth +  daysLabelWidth + mSpacePadding;

        setPaintTextSize(true);
        mPaintTimer.getTextBounds(hoursText, 0, hoursText.length(), bounds);
        hoursTextWidth = bounds.width() + mCharacterPadding;
        setPaintTextSize(false);
        mPaintTimer.getTextBounds(hoursLabelText, 0, hoursLabelText.length(), bounds);
        textAllAround += hoursTextWidth + bounds.width();

        // Shifting left by half the measured run centres the text on xc.
        xc =  xc -(textAllAround/2);


        // The draw order and size switches must match the measuring above, or the advances would
        // not line up with the text.
        setPaintTextSize(true);
        canvas.drawText(daysText, xc, y, mPaintTimer);
        xc += daysTextWidth;
        setPaintTextSize(false);
        canvas.drawText(daysLabelText, xc, y, mPaintTimer);
        xc += daysLabelWidth + mSpacePadding;
        setPaintTextSize(true);
        canvas.drawText(hoursText, xc, y, mPaintTimer);
        xc += hoursTextWidth;
        setPaintTextSize(false);
        canvas.drawText(hoursLabelText, xc, y, mPaintTimer);
    }

    /**
     * Both sizes are already in pixels from setupPaint, so no density scaling is applied here.
     */
    private void setPaintTextSize(boolean mainText) {
        int textSize = (mainText) ? mTimerValueTextSize : mTimerLabelTextSize;
        mPaintTimer.setTextSize(textSize);
    }
}
