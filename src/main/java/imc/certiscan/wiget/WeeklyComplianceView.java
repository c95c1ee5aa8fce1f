/*
 * Draws seven compliance rings in a row, one per day, ending with today at the right, and reports
 * week totals to an optional listener after each draw. draw() walks back one day at a time and
 * hands each day to drawDayOfWeek(), which draws the weekday letter and a ring. The ring is a full
 * grey ring or green, red and grey arcs sized by that day's dose events. Day data comes from the
 * hosting Context, which must implement TagCardActivityInterface. All seven days add their counts
 * into one Score, which is then sent to the listener.
 */
package imc.certiscan.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import imc.certiscan.R;
import imc.compliance.treatment_regimen.ComplianceWindow;
import imc.compliance.treatment_regimen.MedicEventStore;
import imc.compliance.treatment_regimen.TreatmentRegimen;
import imc.gui.cardlayout.TagCardActivityInterface;
import imc.gui.util.CanvasPaintBrushFactory;
import imc.tag.MedicDoseEvent;
import imc.tag.utils.ComplianceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Draws a compliance ring for each of the last seven days.
 */
public class WeeklyComplianceView extends View {

    /**
     * Callback that supplies the cut-off date before which days get no ring, and receives the
     * week's totals at the end of every draw() call.
     */
    public interface DataSetChangedListner {
        void dataSetChanged( int score, int totalCompliant, int totalNotCompliant, int totalSchedualed, int totalSchedualedInday );
        DateTime getEarliestEventDate();
    }

    /**
     * 2π as a float, the length of a full ring in radians.
     */
    private static final float FULL_CIRCLE = 6.2831855F;
    /**
     * One hundredth of FULL_CIRCLE, so each loop step j advances the ring by one percent and j can
     * be compared directly with a truncated percentage.
     */
    private static final float STEP = 0.06283186F;

    /**
     * Running totals for one draw() pass, created fresh each time so totals never carry over
     * between redraws.
     */
    class Score {
        private int mScore = 0;
        private int mTotalCompliant = 0;
        private int mTotalNotCompliant = 0;
        private int mTotalSchedualed = 0;
        private int mTotalSchedualedInDay = 0;
    }

    private Paint mLabel;
    private Paint mLabelBold;
    /**
     * Ring stroke paints by index: 0 light grey for the remaining or empty part, 1 green for
     * compliant, 2 red for non-compliant, 3 white.
     */
    private Paint [] mPaintPrecentCompliance;
    private Paint[] mDescriptor;

    /**
     * Shared by every ring and reset before each use, so rings are drawn one after another and
     * never interleaved.
     */
    private Path mPrecentPath = new Path();
    private Rect bounds = new Rect();

    private DataSetChangedListner mDataSetChangedListner = null;

    public WeeklyComplianceView( Context context ) {
        super( context );
        setupPaint();
    }

    public WeeklyComplianceView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        setupPaint();
    }

    public WeeklyComplianceView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        setupPaint();
    }

    public void setDataSetChangedListner( DataSetChangedListner dscl ){ mDataSetChangedListner = dscl; }

    private void setupPaint()
    {
        mLabel = new Paint();
        // Density scaling turns 14 dp into pixels, e.g. 14 × 2.0 = 28 px on a density-2 screen.
        float scale = getContext().getResources().getDisplayMetrics().density;
        int px14 = ( int ) ( 14 * scale );

        mLabel.setColor( getResources().getColor( R.color.gray ) );
        mLabel.setAntiAlias( true );
        mLabel.setStrokeWidth( 1 );
        mLabel.setStyle( Paint.Style.FILL );
        mLabel.setStrokeJoin( Paint.Join.ROUND);
        mLabel.setStrokeCap( Paint.Cap.ROUND );
        mLabel.setTextSize( px14 );

        mLabelBold = new Paint();
        mLabelBold.setColor( getResources().getColor( R.color.black ) );
        mLabelBold.setAntiAlias( true );
        mLabelBold.setStrokeWidth( 1 );
        mLabelBold.setStyle( Paint.Style.FILL );
        mLabelBold.setStrokeJoin( Paint.Join.ROUND);
        mLabelBold.setStrokeCap( Paint.Cap.ROUND );
        mLabelBold.setTextSize( px14 );

        mPaintPrecentCompliance = new Paint[ 4 ];
        mPaintPrecentCompliance[ 0 ] = CanvasPaintBrushFactory.createBrush( getResources().getColor( R.color.medic_light_gray ), Paint.Style.STROKE, 8, null );
        mPaintPrecentCompliance[ 1 ] = CanvasPaintBrushFactory.createBrush( getResources().getColor( R.color.compliance_green ), Paint.Style.STROKE, 8, null );
        mPaintPrecentCompliance[ 2 ] = CanvasPaintBrushFactory.createBrush( getResources().getColor( R.color.compliance_red ), Paint.Style.STROKE, 8, null );
        mPaintPrecentCompliance[ 3 ] = CanvasPaintBrushFactory.createBrush( getResources().getColor( R.color.white ), Paint.Style.STROKE, 8, null );

        mDescriptor = new Paint[ 3 ];
        mDescriptor[ 0 ] = new Paint();
        mDescriptor[ 0 ].setColor( getResources().getColor( R.color.compliance_green ) );
        mDescriptor[ 0 ].setAntiAlias( true );
        mDescriptor[ 0 ].setStrokeWidth( 1 );
        mDescriptor[ 0 ].setStyle( Paint.Style.FILL );
        mDescriptor[ 0 ].setStrokeJoin( Paint.Join.ROUND);
        mDescriptor[ 0 ].setStrokeCap( Paint.Cap.ROUND );
        mDescriptor[ 0 ].setTextSize( ( int ) ( 18 * scale ) );
        mDescriptor[ 0 ].setTextAlign( Paint.Align.CENTER );

        mDescriptor[ 1 ] = new Paint();
        mDescriptor[ 1 ].setColor( getResources().getColor( R.color.compliance_red ) );
        mDescriptor[ 1 ].setAntiAlias( true );
        mDescriptor[ 1 ].setStrokeWidth( 1 );
        mDescriptor[ 1 ].setStyle( Paint.Style.FILL );
        mDescriptor[ 1 ].setStrokeJoin( Paint.Join.ROUND);
        mDescriptor[ 1 ].setStrokeCap( Paint.Cap.ROUND );
        mDescriptor[ 1 ].setTextSize( ( int ) ( 18 * scale ) );
        mDescriptor[ 1 ].setTextAlign( Paint.Align.CENTER );

        mDescriptor[ 2 ] = new Paint();
        mDescriptor[ 2 ].setColor( getResources().getColor( R.color.gray ) );
        mDescriptor[ 2 ].setAntiAlias( true );
        mDescriptor[ 2 ].setStrokeWidth( 1 );
        mDescriptor[ 2 ].setStyle( Paint.Style.FILL );
        mDescriptor[ 2 ].setStrokeJoin( Paint.Join.ROUND);
        mDescriptor[ 2 ].setStrokeCap( Paint.Cap.ROUND );
        mDescriptor[ 2 ].setTextSize( ( int ) ( 18 * scale ) );
        mDescriptor[ 2 ].setTextAlign( Paint.Align.CENTER );
    }

    /**
     * Returns the Context cast to TagCardActivityInterface, or null when the Context does not
     * implement it.
     */
    protected TagCardActivityInterface getTagCardActivityInterface() {
        TagCardActivityInterface retVal = null;

        Context tmp = this.getContext();
        if( tmp instanceof TagCardActivityInterface )
            retVal = ( TagCardActivityInterface ) tmp;

        return retVal;
    }

    @Override
    public void draw( Canvas canvas )
    {
        Score score = new Score();
        TagCardActivityInterface tcai = getTagCardActivityInterface();
        // The row is split into eighths; days sit at 1/8 to 7/8 of the width, leaving half a slot
        // of margin at each end.
        int centerY = getHeight() / 2;
        int padding = getWidth() / 8;
        DateTime today = DateTime.now(DateTimeZone.forID(TimeZone.getDefault().getID()));
        DateTime earliestDate = mDataSetChangedListner != null ? mDataSetChangedListner.getEarliestEventDate() : null;
        // With no listener or no date from it, the cut-off becomes the last millisecond of today,
        // so every day, today included, falls before it and only today's empty grey ring is drawn.
        earliestDate = earliestDate != null ? earliestDate : today.plusDays( 1 ).withTimeAtStartOfDay().minusMillis( 1 );

        // x = 7 is today at the rightmost slot; lower x moves one day back and one slot to the
        // left.
        for( int x = 7; x > 0; x-- )
        {
            drawDayOfWeek( score, tcai, today, x * padding, centerY, padding, x, earliestDate, canvas );
            // Moves to 23:59:59.999 of the previous day, so every earlier day is sampled at its
            // last millisecond while today uses the current time.
            today = today.withTimeAtStartOfDay().minusMillis( 1 );
        }

        // Report the weekly totals to the listener
        if( mDataSetChangedListner != null )
            mDataSetChangedListner.dataSetChanged( score.mScore, score.mTotalCompliant, score.mTotalNotCompliant, score.mTotalSchedualed, score.mTotalSchedualedInDay );

        // Called only after the rings and the listener callback.
        super.draw( canvas );
    }

    private void drawDayOfWeek( Score score, TagCardActivityInterface tcai, DateTime date, int x, int y, int padding, int index, DateTime earliestDate, Canvas canvas )
    {
        double a, ca, sa;
        // The first letter of the Joda "E" (short weekday) text in the default locale, e.g. "M"
        // for Monday.
        String label = "" + date.toString("E").charAt( 0 );
        // Today's letter is drawn bold; the bounds are measured with mLabel, which has the same
        // text size, so the centring is the same.
        if( index == 7 )
        {
            mLabel.getTextBounds( label, 0, label.length(), bounds );
            // Subtracting half the width and adding half the height centres the letter on (x, y)
            // in both directions.
            canvas.drawText( label, x - ( bounds.width() / 2 ), y + ( bounds.height() / 2 ), mLabelBold );
        }
        else
        {
            mLabel.getTextBounds( label, 0, label.length(), bounds );
            canvas.drawText( label, x - ( bounds.width() / 2 ), y + ( bounds.height() / 2 ), mLabel );
        }

        // The ring fits inside one slot: a diameter of two thirds of the slot width.
        int radius = padding / 3;
        // Days on or after the cut-off show data; earlier days get only their letter, except
        // today, which still gets an empty ring.
        if( !date.isBefore( earliestDate ) )
        {
            // tcai is used here with no null check, so on this path the Context must implement
            // TagCardActivityInterface. An empty list of limits means nothing is tracked for the
            // day, and only today then shows a plain grey ring.
            if( tcai.getComplianceLimmits( new Date( date.getMillis() ) ).size() == 0 )
            {
                if( index == 7 )
                {
                    // Trace the ring clockwise starting at twelve o'clock
                    mPrecentPath.reset();
                    // -π/2 is twelve o'clock, because screen y grows downward.
                    a = -( ( float ) Math.PI / 2.0f );
                    ca = Math.cos( a );
                    sa = Math.sin( a );
                    mPrecentPath.moveTo( ( float ) ( x + ca * radius ), ( float ) ( y + sa * radius ) );
                    for( int j = 1; j * STEP <= FULL_CIRCLE; j++ )
                    {
                        a = j * STEP - ( ( float ) Math.PI / 2.0f );
                        ca = Math.cos( a );
                        sa = Math.sin( a );
                        mPrecentPath.lineTo( ( float ) ( x + ca * radius ), ( float ) ( y + sa * radius ) );
                    }

                    canvas.drawPath( mPrecentPath, mPaintPrecentCompliance[ 0 ] );
                }
            }
            else
            {
                float percentNotOk = 0f;
                float percentOk = 0f;

                ArrayList<MedicDoseEvent> events = tcai.getEventsOnDay( date.getYear(), date.getMonthOfYear(), date.getDayOfMonth() );
                ArrayList<MedicEventStore.SchedualedMedicationWindow> schedualed = tcai.getSchedualedBlistersOnDay( date.getYear(), date.getMonthOfYear(), date.getDayOfMonth() );

                int compliantCount = 0;
                int notCompliantCount = 0;
                int schedualedCount = 0;

                for( MedicDoseEvent event: events )
                {
                    // NOT_DEFINED counts as not compliant; any other value is left out of both
                    // counts.
                    switch( tcai.getCompliance( event ) )
                    {
                        case COMPLIANT: ++compliantCount; break;
                        case NOT_COMPLIANT: ++notCompliantCount; break;
                        case NOT_DEFINED: ++notCompliantCount; break;
                        default: break;
                    }
                }

                if( schedualed != null && !schedualed.isEmpty() )
                {
                    for( MedicEventStore.SchedualedMedicationWindow groups : schedualed )
                    {
                        // Adds the doses still open in each window (the total in the window minus
                        // those already taken compliantly), e.g. a window of 3 with 1 compliant
                        // adds 2.
                        schedualedCount = schedualedCount + groups.getComplianceWindow().getTotalDoseCountInWindow() - groups.getCompliantCount();
                    }
                }
                else
                {
                    // With no scheduled windows, it falls back to counting the regimens'
                    // compliance windows on that date, adding one per window, not per dose.
                    List<TreatmentRegimen> trs = tcai.getAllTreatmentRegimen();
                    if( trs != null )
                    {
                        List<ComplianceWindow> windows = ComplianceUtils.getComplianceWindowOnSelectedDate( trs, date.toDate() );
                        if( windows != null )
                            schedualedCount += windows.size();
                    }
                }


                // A day whose non-compliant doses outnumber its compliant ones adds 0 to the score
                // rather than a negative value.
                int dayScore = compliantCount - notCompliantCount;
                score.mScore += dayScore < 0 ? 0 : dayScore;
                score.mTotalCompliant += compliantCount;
                score.mTotalNotCompliant += notCompliantCount;
                // This and mTotalSchedualed get the same sum, compliant plus still-open doses,
                // over all days with data.
                score.mTotalSchedualedInDay += ( compliantCount + schedualedCount );
                score.mTotalSchedualed += ( compliantCount + schedualedCount );

                float total = ( float ) compliantCount + ( float ) notCompliantCount + schedualedCount;
                // With no doses at all, both percentages stay 0 and the whole ring is drawn grey.
                if( total != 0 )
                {
                    percentOk = ( float ) compliantCount * 100f / total;
                    percentNotOk = ( float ) notCompliantCount * 100f / total;
                }

                // Green up to the compliant share, red up to the non-compliant share, grey for the rest
                mPrecentPath.reset();
                a = -( ( float ) Math.PI / 2.0f );
                ca = Math.cos( a );
                sa = Math.sin( a );
                mPrecentPath.moveTo( ( float ) ( x + ca * radius ), ( float ) ( y + sa * radius ) );
                for( int j = 1; j * STEP <= FULL_CIRCLE; j++ )
                {
                    a = j * STEP - ( ( float ) Math.PI / 2.0f );
                    ca = Math.cos( a );
                    sa = Math.sin( a );
                    mPrecentPath.lineTo( ( float ) ( x + ca * radius ), ( float ) ( y + sa * radius ) );

                    // Closes the green arc at the compliant percentage and starts a new segment.
                    // Example: 3 compliant, 1 not, 1 open → total 5, ok 60, notOk 20, giving green
                    // to 60 %, red to 80 % and grey to the end. When ok is 0, j never equals it,
                    // so no green is drawn.
                    if( j == ( int ) percentOk )
                    {
                        canvas.drawPath( mPrecentPath, mPaintPrecentCompliance[ 1 ] );
                        mPrecentPath.reset();
                        mPrecentPath.moveTo( ( float ) ( x + ca * radius ), ( float ) ( y + sa * radius ) );
                    }
                    else if( j == ( int ) percentOk + ( int ) percentNotOk )
                    {
                        canvas.drawPath( mPrecentPath, mPaintPrecentCompliance[ 2 ] );
                        mPrecentPath.reset();
                        mPrecentPath.moveTo( ( float ) ( x + ca * radius ), ( float ) ( y + sa * radius ) );
                    }
                }

                // Whatever is left after the last colour change is drawn grey; this is the whole
                // ring when neither branch fired.
                canvas.drawPath( mPrecentPath, mPaintPrecentCompliance[ 0 ] );
            }
        }
        else
        {
            if( index == 7 )
            {
                mPrecentPath.reset();
                a = -( ( float ) Math.PI / 2.0f );
                ca = Math.cos( a );
                sa = Math.sin( a );
                mPrecentPath.moveTo( ( float ) ( x + ca * radius ), ( float ) ( y + sa * radius ) );
                for( int j = 1; j * STEP <= FULL_CIRCLE; j++ )
                {
                    a = j * STEP - ( ( float ) Math.PI / 2.0f );
                    ca = Math.cos( a );
                    sa = Math.sin( a );
                    mPrecentPath.lineTo( ( float ) ( x + ca * radius ), ( float ) ( y + sa * radius ) );
                }

                canvas.drawPath( mPrecentPath, mPaintPrecentCompliance[ 0 ] );
            }
        }
    }

    /**
     * Compares calendar days in left's time zone, after converting right into that zone. For
     * example, 23:30 UTC and 01:30 the next day at UTC+2 are the same instant, and both count as
     * the first of those days in UTC.
     */
    public static Boolean sameDate( DateTime left, DateTime right )
    {
        LocalDate leftDttm = new LocalDate( left );
        LocalDate rightDttm = new LocalDate( right.withZone( left.getZone() ) );
        return leftDttm.equals( rightDttm );
    }
}
