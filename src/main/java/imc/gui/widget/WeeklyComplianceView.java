/*
 * Draws a one-week dose compliance grid onto the view's canvas. Column 0 shows one icon per daily
 * dose slot. Columns 1 to 7 show the seven days ending on the day held in mCurrentDate; each has a
 * weekday letter, one circle per dose (filled with the compliant icon when taken), and a count of
 * non-compliant doses beneath. setWeek supplies the dose count and the date-keyed compliance map
 * that draw reads. Icons are prepared in onAttachedToWindow, as raster bitmaps below API 21 and
 * vector drawables otherwise, and the bitmaps are recycled in onDetachedFromWindow.
 */
package imc.gui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import imc.compliance.DailyCompliance;
import imc.gui.R;

import java.util.HashMap;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Weekly compliance widget.
 */
public class WeeklyComplianceView extends View {
    /**
     * Rows added to the dose rows: one for the weekday title on top and one for the non-compliance
     * count below the last dose.
     */
    private static final int MINIMUM_ROWS = 2;

    private Paint mNonCompliantPaint;
    private Paint mNonCompliantLabelPaint;
    private Paint mLabel;
    private Paint mPaintEmptyDose;
    private Paint mPaintEmptyDoseBorder;

    /**
     * Icon slots 0 and 2 load the day image and slots 1 and 3 the night image; draw uses whichever
     * array holds a non-null entry for the running API level.
     */
    private Bitmap[] mIconDoseLabelMapBitmap = new Bitmap[4];
    private Drawable[] mIconDoseLabelMap = new VectorDrawableCompat[4];

    /**
     * Each row lists the icon slots used for a given dose count, selected by count minus one; for
     * example, a count of 3 uses slots 0, 1 and 3.
     */
    private int[][] mIconIndexMap = {    {1}
                                    ,   {1, 3}
                                    ,   {0, 1 ,3}
                                    ,   {0, 1, 2, 3}};

    private Bitmap mIconCompliantBitmap;
    private Drawable mIconCompliant;

    /**
     * Icon edge in pixels; it starts at 18dp and draw can only shrink it to fit the cell.
     */
    private int mIconWidthHeight = 0;
    private int mIconHalfWidthHeight = 0;
    private int mDoseCountPerDay = 0;
    /**
     * One flag per dose for the column being drawn: 1 means compliant, 0 means empty. Its length
     * always matches the dose count passed to setWeek, and draw clears it at the start of each
     * column.
     */
    private int[] mIndexTacker = new int[0];

    /**
     * Scratch rectangle reused by both text-measuring methods so drawing allocates no new Rect.
     */
    private Rect bounds = new Rect();

    // Variables for storing the current week displayed in the view.
    private DateTime mCurrentDate;
    /**
     * Keys must match weekDay.toString("yyyy-MM-dd") exactly, or that day is drawn as having no
     * data.
     */
    private HashMap<String, DailyCompliance> mDateToIndex;


    public WeeklyComplianceView(Context context) {
        super(context);
        setupPaint();
    }

    public WeeklyComplianceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaint();
    }

    public WeeklyComplianceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupPaint();
    }

    private void setupPaint() {
        mNonCompliantPaint = new Paint();
        mNonCompliantPaint.setColor(getResources().getColor(R.color.compliance_red));
        mNonCompliantPaint.setAlpha(100);
        mNonCompliantPaint.setAntiAlias(true);
        mNonCompliantPaint.setStrokeWidth(1);
        mNonCompliantPaint.setStyle(Paint.Style.FILL);
        mNonCompliantPaint.setStrokeJoin(Paint.Join.ROUND);
        mNonCompliantPaint.setStrokeCap(Paint.Cap.ROUND);

        mNonCompliantLabelPaint = new Paint();
        mNonCompliantLabelPaint.setColor(getResources().getColor(R.color.compliance_red));
        mNonCompliantLabelPaint.setAntiAlias(true);
        mNonCompliantLabelPaint.setStrokeWidth(1);
        mNonCompliantLabelPaint.setStyle(Paint.Style.FILL);
        mNonCompliantLabelPaint.setStrokeJoin(Paint.Join.ROUND);
        mNonCompliantLabelPaint.setStrokeCap(Paint.Cap.ROUND);


        mLabel = new Paint();
        mLabel.setColor(getResources().getColor(R.color.gray));
        mLabel.setAntiAlias(true);
        mLabel.setStrokeWidth(1);
        mLabel.setStyle(Paint.Style.FILL);
        mLabel.setStrokeJoin(Paint.Join.ROUND);
        mLabel.setStrokeCap(Paint.Cap.ROUND);

        mPaintEmptyDose = new Paint();
        mPaintEmptyDose.setColor(getResources().getColor(R.color.white));
        mPaintEmptyDose.setAntiAlias(true);
        mPaintEmptyDose.setStrokeWidth(1);
        mPaintEmptyDose.setStyle(Paint.Style.FILL);
        mPaintEmptyDose.setStrokeJoin(Paint.Join.ROUND);
        mPaintEmptyDose.setStrokeCap(Paint.Cap.ROUND);

        mPaintEmptyDoseBorder = new Paint();
        mPaintEmptyDoseBorder.setColor(getResources().getColor(R.color.compliance_green));
        mPaintEmptyDoseBorder.setAntiAlias(true);
        mPaintEmptyDoseBorder.setStrokeWidth(4);
        mPaintEmptyDoseBorder.setStyle(Paint.Style.STROKE);
        mPaintEmptyDoseBorder.setStrokeJoin(Paint.Join.ROUND);
        mPaintEmptyDoseBorder.setStrokeCap(Paint.Cap.ROUND);


        // Density turns dp into pixels; at density 3, icons are 54 px and the title text is 42 px.
        float scale = getContext().getResources().getDisplayMetrics().density;
        mIconWidthHeight = (int) (18 * scale);
        mIconHalfWidthHeight = mIconWidthHeight / 2;
        mLabel.setTextSize((int) (14 * scale));

        // Moves to the start of tomorrow and subtracts one millisecond, giving the last instant of
        // today in the default zone. minusDays later keeps that time of day, so each column still
        // formats to its own calendar date.
        mCurrentDate = DateTime.now(DateTimeZone.forID(TimeZone.getDefault().getID())).plusDays(1).withTimeAtStartOfDay().minusMillis(1);
        float nonCompliantlabelTextSizeDp = 12f;
        mNonCompliantLabelPaint.setTextSize((int) (nonCompliantlabelTextSizeDp * scale));
    }

    @Override
    protected void onAttachedToWindow() {
        // Below API 21, each raster resource is decoded, scaled to a quarter of its decoded size,
        // and the full-size copy is recycled right away to free its memory.
        if (Build.VERSION.SDK_INT < 21) {
            Bitmap iconDose = BitmapFactory.decodeResource(getResources(), R.drawable.weekly_day);
            mIconDoseLabelMapBitmap[0] = Bitmap.createScaledBitmap(iconDose, iconDose.getWidth() / 4, iconDose.getHeight() / 4, true);
            iconDose.recycle();

            iconDose = BitmapFactory.decodeResource(getResources(), R.drawable.weekly_night);
            mIconDoseLabelMapBitmap[1] = Bitmap.createScaledBitmap(iconDose, iconDose.getWidth() / 4, iconDose.getHeight() / 4, true);
            iconDose.recycle();

            iconDose = BitmapFactory.decodeResource(getResources(), R.drawable.weekly_day);
            mIconDoseLabelMapBitmap[2] = Bitmap.createScaledBitmap(iconDose, iconDose.getWidth() / 4, iconDose.getHeight() / 4, true);
            iconDose.recycle();

            iconDose = BitmapFactory.decodeResource(getResources(), R.drawable.weekly_night);
            mIconDoseLabelMapBitmap[3] = Bitmap.createScaledBitmap(iconDose, iconDose.getWidth() / 4, iconDose.getHeight() / 4, true);
            iconDose.recycle();

            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.compliant_indicator);
            mIconCompliantBitmap = Bitmap.createScaledBitmap(bm, bm.getWidth() / 4, bm.getHeight() / 4, true);
            bm.recycle();
        } else {
            // Clearing the bitmaps makes drawIcon and drawDose take the drawable branch on newer
            // API levels.
            mIconDoseLabelMapBitmap[0] = null;
            mIconDoseLabelMapBitmap[1] = null;
            mIconDoseLabelMapBitmap[2] = null;
            mIconDoseLabelMapBitmap[3] = null;
            mIconCompliantBitmap = null;

            mIconDoseLabelMap[0] = VectorDrawableCompat.create(getContext().getResources(), R.drawable.weekly_day, null);
            mIconDoseLabelMap[0].setBounds(0, 0, mIconWidthHeight, mIconWidthHeight);

            mIconDoseLabelMap[1] = VectorDrawableCompat.create(getContext().getResources(), R.drawable.weekly_night, null);
            mIconDoseLabelMap[1].setBounds(0, 0, mIconWidthHeight, mIconWidthHeight);

            mIconDoseLabelMap[2] = VectorDrawableCompat.create(getContext().getResources(), R.drawable.weekly_day, null);
            mIconDoseLabelMap[2].setBounds(0, 0, mIconWidthHeight, mIconWidthHeight);

            mIconDoseLabelMap[3] = VectorDrawableCompat.create(getContext().getResources(), R.drawable.weekly_night, null);
            mIconDoseLabelMap[3].setBounds(0, 0, mIconWidthHeight, mIconWidthHeight);

            mIconCompliant = VectorDrawableCompat.create(getContext().getResources(), R.drawable.compliant_indicator, null);
            mIconCompliant.setBounds(0, 0, mIconWidthHeight, mIconWidthHeight);
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Recycled bitmaps are also set to null so a later draw skips them instead of drawing a
        // recycled bitmap; the vector drawables are kept.
        for (int i = 0; i < 4; i++) {
            if (mIconDoseLabelMapBitmap[i] != null) {
                mIconDoseLabelMapBitmap[i].recycle();
                mIconDoseLabelMapBitmap[i] = null;
            }
        }
        if (mIconCompliantBitmap != null) {
            mIconCompliantBitmap.recycle();
            mIconCompliantBitmap = null;
        }
        super.onDetachedFromWindow();
    }

    /*
     *  Parameters
     *
     *  currentDateParam represents the week that we are setting up this view to show.
     *  mDateToIndexParam maps dates (yyyy-MM-dd) to the compliance the user achieved on those days.
     */
    public void setWeek(DateTime currentDateParam, HashMap<String, DailyCompliance> mDateToIndexParam, int doseCountPerDay) {
        // Only stores state and does not request a redraw; the caller must invalidate the view for
        // the new week to appear.
        mDoseCountPerDay = doseCountPerDay;
        mDateToIndex = mDateToIndexParam;

        // A null date falls back to today, using the same end-of-day rule as setupPaint.
        if (currentDateParam == null) {
            mCurrentDate = DateTime.now(DateTimeZone.forID(TimeZone.getDefault().getID())).plusDays(1).withTimeAtStartOfDay().minusMillis(1);
        } else {
            mCurrentDate = currentDateParam.plusDays(1).withTimeAtStartOfDay().minusMillis(1);
        }

        // A fresh tracker sized to the dose count; a negative count makes this allocation throw
        // NegativeArraySizeException.
        mIndexTacker = new int[mDoseCountPerDay];
    }

    @Override
    public void draw(Canvas canvas) {
        // Eight columns: one icon column followed by seven day columns. getWidth() / colCount is
        // integer division, so a width of 803 gives cells 100 px wide.
        int colCount = 8;
        int rowCount = mDoseCountPerDay + MINIMUM_ROWS;
        float measuredCellWidth = this.getWidth() / colCount;

        // Refresh the internal icon size in case the view layout size is modified on the fly.
        float calcIconWidthHeight = measuredCellWidth - 2;
        // Takes the smaller of the current size and the cell width minus 2 px. With cells 50 px
        // wide and a 54 px icon, the icon becomes 48 px. The size never grows back afterward.
        mIconWidthHeight = calcIconWidthHeight < mIconWidthHeight ? (int) calcIconWidthHeight : mIconWidthHeight;
        mIconHalfWidthHeight = mIconWidthHeight / 2;
        for (Drawable d : mIconDoseLabelMap) {
            if (d != null) {
                d.setBounds(0, 0, mIconWidthHeight, mIconWidthHeight);
            }
        }
        if (mIconCompliant != null) {
            mIconCompliant.setBounds(0, 0, mIconWidthHeight, mIconWidthHeight);
        }

        float screenX = 0;
        float screenY = 0;

        // Rows are square cells stacked on the view's vertical centre. For a height of 600, cells
        // 50 px wide and 2 doses (4 rows), the span is 150, so top is 225, and the row centres are
        // at 225, 275, 325 and 375.
        float xoffset = (measuredCellWidth / 2f);
        float yoffset = (getHeight() / 2);
        float rowSpanHeight = (measuredCellWidth * (rowCount - 1));
        float leftFromCenter = (rowSpanHeight / 2f);
        float top = yoffset - leftFromCenter;

        for (int i = 0; i < colCount; i++) {
            screenY = (0 * measuredCellWidth) + top;
            screenX = i * measuredCellWidth + xoffset;

            for (int j = 0; j < mIndexTacker.length; j++) {
                mIndexTacker[j] = 0;
            }

            DailyCompliance dailydata = null;

            // Column i shows the date 7 - i days before mCurrentDate: column 1 is six days back
            // and column 7 is mCurrentDate itself.
            DateTime weekDay = mCurrentDate.minusDays(colCount - 1 - i);
            if (mDateToIndex != null) {
                dailydata = mDateToIndex.get(weekDay.toString("yyyy-MM-dd"));
            }

            // First column is for the icons  & label  representing the doses information
            if (i == 0) {
                // The row for the dose count gives the icon slot of each dose. Taking j modulo the
                // row length keeps the lookup within the row.
                int[] resIds = mIconIndexMap[Math.max(0, Math.min(mDoseCountPerDay, mIconIndexMap.length) - 1)];

                for (int j = 0; j < mDoseCountPerDay; j++) {
                    screenY = ((j + 1) * measuredCellWidth) + top;
                    Bitmap bitmap = mIconDoseLabelMapBitmap[resIds[j % resIds.length]];
                    Drawable drawable = mIconDoseLabelMap[resIds[j % resIds.length]];

                    // Only one of the two is set for a slot, depending on the API branch taken in
                    // onAttachedToWindow.
                    if (drawable != null || bitmap != null) {
                        drawIcon(drawable, bitmap, (int) screenX, (int) screenY, canvas);
                    }
                }
                // The icon column has no date data, so the day drawing below is skipped for it.
                continue;
            }

            //Set first row for the week day then doses below it and then non-compliant if any

            drawWeekColumnTitle("" + weekDay.toString("E").charAt(0), (int) screenX, (int) ((0 * measuredCellWidth) + top), canvas);


            if (dailydata != null) {
                // Each compliant key is turned into an index, then into a dose row position.
                // Negative positions are ignored, and a position at or above the dose count would
                // throw when written into the tracker.
                Iterable<String> compliantIndecies = dailydata.getCompliantIndexKeySet();

                for (String mark : compliantIndecies) {
                    int compliantIndex = dailydata.getIndex(mark);
                    int indexToUpdate = dailydata.getPositionIndex(compliantIndex);

                    if (indexToUpdate >= 0) {
                        mIndexTacker[indexToUpdate] = 1;
                    }
                }

                // Row k + 1 holds dose k, since row 0 is the weekday title.
                for (int k = 0; k < mIndexTacker.length; k++) {
                    int index = k + 1;
                    screenY = (index * measuredCellWidth) + top;
                    int tracker = mIndexTacker[k];

                    if (tracker == 1) {
                        drawDose(R.drawable.compliant_indicator, (int) screenX, (int) screenY, canvas);
                    } else {
                        drawDose(-1, (int) screenX, (int) screenY, canvas);
                    }
                }

                // Draw non-compliance at the last + 1
                if (dailydata.getmNoncompliant() != 0) {
                    // Uses the extra row reserved by MINIMUM_ROWS, directly below the last dose
                    // row.
                    screenY = ((0 + mIndexTacker.length + 1) * measuredCellWidth) + top;
                    drawNoncompliant(dailydata.getmNoncompliant(), (int) screenX, (int) screenY, canvas);
                }
            } else {
                // A day with no entry in the map shows every dose as an empty circle.
                for (int j = 0; j < mDoseCountPerDay; j++) {
                    screenY = ((j + 1) * measuredCellWidth) + top;
                    drawDose(-1, (int) screenX, (int) screenY, canvas);
                }
            }
        }

        super.draw(canvas);
    }

    /*
     * This method is  used to draw the icon.
     */
    private void drawIcon(Drawable drawable, Bitmap doseIcon, int positionX, int postionY, Canvas canvas) {
        // Drawable bounds start at the origin, so the canvas is shifted to put the icon's centre
        // on the given point and then shifted back, leaving later drawing unaffected.
        if (drawable != null) {
            canvas.translate(positionX - mIconHalfWidthHeight, postionY - mIconHalfWidthHeight);
            drawable.draw(canvas);
            canvas.translate(-(positionX - mIconHalfWidthHeight), -(postionY - mIconHalfWidthHeight));
        } else if (doseIcon != null) {
            // The bitmap is stretched into a square of the current icon size centred on the point,
            // so the shrinking done in draw also applies here.
            canvas.drawBitmap(doseIcon, null, new RectF(positionX - mIconHalfWidthHeight, postionY - mIconHalfWidthHeight, positionX + mIconHalfWidthHeight, postionY + mIconHalfWidthHeight), null);
        }
    }

    /**
     * This method draws the compliant icon for a compliant dose, or an empty circle when resID is negative.
     */
    private void drawDose(int resID, int positionX, int postionY, Canvas canvas) {

        // Only the compliant indicator id is mapped to an icon; any other non-negative id draws
        // nothing.
        if (resID >= 0) {
            Bitmap doseIcon = null;
            Drawable drawable = null;

            if (resID == R.drawable.compliant_indicator) {
                drawable = mIconCompliant;
                doseIcon = mIconCompliantBitmap;
            }

            if (drawable != null) {
                canvas.translate(positionX - mIconHalfWidthHeight, postionY - mIconHalfWidthHeight);
                drawable.draw(canvas);
                canvas.translate(-(positionX - mIconHalfWidthHeight), -(postionY - mIconHalfWidthHeight));
            } else if (doseIcon != null) {
                canvas.drawBitmap(doseIcon, null, new RectF(positionX - mIconHalfWidthHeight, postionY - mIconHalfWidthHeight, positionX + mIconHalfWidthHeight, postionY + mIconHalfWidthHeight), null);
            }
        } else {
            // The white fill is drawn first and the 4 px green stroke over it at the same radius,
            // giving a ringed empty slot.
            canvas.drawCircle(positionX, postionY, mIconHalfWidthHeight, mPaintEmptyDose);
            canvas.drawCircle(positionX, postionY, mIconHalfWidthHeight, mPaintEmptyDoseBorder);
        }
    }

    private void drawNoncompliant(int counter, int positionX, int postionY, Canvas canvas) {
        // The count is drawn as text inside a rounded square that uses the semi-transparent red
        // paint (alpha 100), while the digits use the opaque red paint.
        String label = counter + "";
        RectF rf = new RectF(positionX - mIconHalfWidthHeight, postionY - mIconHalfWidthHeight, positionX + mIconHalfWidthHeight, postionY + mIconHalfWidthHeight);
        canvas.drawRoundRect(rf, 8, 8, mNonCompliantPaint);
        mNonCompliantLabelPaint.getTextBounds(label, 0, label.length(), bounds);
        // drawText positions by baseline, so adding half the measured text height lowers the
        // digits to sit roughly centred on the point.
        canvas.drawText(label, positionX - (bounds.width() / 2), postionY + (bounds.height() / 2), mNonCompliantLabelPaint);
    }

    /**
     * This method draws the week day as title (first letter of week day) at the top of column
     */
    private void drawWeekColumnTitle(String label, int xPosition, int yPosition, Canvas canvas) {
        // Centred the same way as the non-compliance label: half the text width to the left and
        // half its height below the point, because the y value is a baseline.
        mLabel.getTextBounds(label, 0, label.length(), bounds);
        canvas.drawText(label, xPosition - (bounds.width() / 2), yPosition + (bounds.height() / 2), mLabel);
    }
}
