/*
 * Draws a horizontal row of dose markers for one day, centred vertically in the view. setDoses
 * supplies an event source and a date, and each draw asks that source for the day's events. It
 * draws one slot per event or per expected daily dose, whichever count is larger. A slot with an
 * event shows an icon chosen by the source's compliance verdict for that event, and a slot past
 * the last event shows an empty circle. Icons are loaded when the view attaches, and the bitmaps
 * are recycled when it detaches.
 */
package imc.gui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import imc.gui.R;
import imc.gui.cardlayout.TagCardActivityInterface;
import imc.tag.MedicDoseEvent;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class DoseIndicator extends View
{
    /**
     * Source of the day's events and their compliance; while it is null, draw shows no markers.
     */
    private TagCardActivityInterface     mEventDataInterfase;
    /**
     * Day whose events are shown; it must be non-null whenever the event source is set, because
     * draw reads its year, month and day.
     */
    private DateTime                     mCurrentDateTime;

    /**
     * Marker side length in pixels: 20 dp scaled by screen density, so density 2 gives 40.
     */
    private int                          mIconWidthHeight         = 0;
    private int                          mIconHalfWidthHeight     = 0;
    /**
     * Raster icons are used below Lollipop and the vector drawables otherwise; the not-applicable
     * bitmap is decoded on every version.
     */
    private Bitmap                       mIconCompliantBitmap;
    private Bitmap                       mIconNoncomplianctBitmap;
    private Bitmap                       mIconComplianceNotAplicableBitmap;
   

    private int                          mPadding = 0;
    
    private Paint                        mPaintTest;
    private Paint                        mPaintBitmap;
    private Paint                        mPaintEmptyDose;
    private Paint                        mPaintEmptyDoseBorder;
    private Drawable                     mIconCompliant;
    private Drawable                     mIconNoncomplianct;
    private Drawable                     mIconComplianceNotAplicable;
    
    /**
     * Minimum number of slots drawn per day; more are drawn when the day has more events.
     */
    private int mDosesPerDay = 0;
    
    public DoseIndicator(Context context)
    {
        super(context);
        setupPaint();
    }

    public DoseIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupPaint();
    }

    public DoseIndicator( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super(context, attrs, defStyleAttr);
        setupPaint();
    }
    
    private void setupPaint()
    {
        mPaintTest = new Paint();
        mPaintTest.setColor(this.getResources().getColor(R.color.yellow));
        mPaintTest.setAntiAlias(true);
        mPaintTest.setStrokeWidth(1);
        mPaintTest.setStyle(Style.FILL_AND_STROKE);
        mPaintTest.setStrokeJoin(Join.ROUND);
        mPaintTest.setStrokeCap(Cap.ROUND);
        
        mPaintEmptyDose = new Paint();
        mPaintEmptyDose.setColor(this.getResources().getColor(R.color.white));
        mPaintEmptyDose.setAntiAlias(true);
        mPaintEmptyDose.setStrokeWidth(1);
        mPaintEmptyDose.setStyle(Style.FILL);
        mPaintEmptyDose.setStrokeJoin(Join.ROUND);
        mPaintEmptyDose.setStrokeCap(Cap.ROUND);

        mPaintEmptyDoseBorder = new Paint();
        mPaintEmptyDoseBorder.setColor(this.getResources().getColor(R.color.MEDIC_DROID_BLUE_ONE));
        mPaintEmptyDoseBorder.setAntiAlias(true);
        mPaintEmptyDoseBorder.setStrokeWidth(2);
        mPaintEmptyDoseBorder.setStyle(Style.STROKE);
        mPaintEmptyDoseBorder.setStrokeJoin(Join.ROUND);
        mPaintEmptyDoseBorder.setStrokeCap(Cap.ROUND);
        
        mPaintBitmap = new Paint();
        mPaintBitmap.setColor( this.getResources().getColor(R.color.MEDIC_DROID_BLUE_ONE ));
        mPaintBitmap.setAntiAlias( true );
        mPaintBitmap.setStrokeWidth( 1 );
        mPaintBitmap.setStyle( Style.FILL_AND_STROKE );
        mPaintBitmap.setStrokeJoin( Join.ROUND );
        mPaintBitmap.setStrokeCap( Cap.ROUND );
        
        // Density converts dp to pixels: at density 2 the icon is 40 px, its half is 20 px and the
        // padding is 20 px.
        final float scale = getContext().getResources().getDisplayMetrics().density;
        mIconWidthHeight = (int) (20 * scale);
        mIconHalfWidthHeight = mIconWidthHeight / 2;
        
        mPadding = (int) (10 * scale);
    }
    


    protected void onAttachedToWindow()
    {
        // Older platforms decode the resources as bitmaps. Newer ones build vector drawables whose
        // bounds sit at the origin, and drawDose offsets them by translating the canvas.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
        {
            mIconCompliantBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compliant_indicator);
            mIconNoncomplianctBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noncompliant_indicator);
        }
        else
        {
            mIconCompliant = VectorDrawableCompat.create(this.getContext().getResources(), R.drawable.compliant_indicator, null);
            mIconCompliant.setBounds(0, 0, mIconWidthHeight, mIconWidthHeight);
            
            mIconNoncomplianct = VectorDrawableCompat.create(this.getContext().getResources(), R.drawable.noncompliant_indicator, null);
            mIconNoncomplianct.setBounds(0, 0, mIconWidthHeight, mIconWidthHeight);
        }
        mIconComplianceNotAplicableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dose_indicator);
        super.onAttachedToWindow();
    }
    
    protected void onDetachedFromWindow() 
    {
        // Only bitmaps are recycled and nulled; the vector drawables are kept. Attaching again
        // decodes fresh bitmaps.
        if (mIconCompliantBitmap != null)
        {
            mIconCompliantBitmap.recycle();
            mIconCompliantBitmap = null;
        }
        
        if (mIconNoncomplianctBitmap != null)
        {
            mIconNoncomplianctBitmap.recycle();
            mIconNoncomplianctBitmap = null;
        }
        
        if (mIconComplianceNotAplicableBitmap != null)
        {
            mIconComplianceNotAplicableBitmap.recycle();
            mIconComplianceNotAplicableBitmap = null;
        }
        
        super.onDetachedFromWindow();
    }



    /**
     * Does not invalidate, so the new count appears on the next redraw, such as after setDoses.
     */
    public void setDosesPerDay(int dosesPerDay)
    {
        mDosesPerDay = dosesPerDay;
    }
    
    /**
     * Stores the source and the day and requests a redraw; the events themselves are fetched anew
     * on each draw.
     */
    public void setDoses(TagCardActivityInterface eventInfo, DateTime currentDateTime)
    {
        mCurrentDateTime = currentDateTime;
        mEventDataInterfase = eventInfo;
        invalidate();
    }
    
    public void draw(Canvas canvas)
    {
        // Markers are centred vertically. Horizontally the row is centred on the view unless it
        // would spill past either edge.
        int yIndicators = getHeight() / 2;
        int centerXIndicators =  getWidth() / 2;
        int padding = mPadding;
        int widthHalf = mIconWidthHeight / 2;
        int startX = centerXIndicators;
        int indicatorCountToDraw = 0;
        
        int dosesCount = 0;
        
        if (mEventDataInterfase != null)
        {
            ArrayList<MedicDoseEvent> events = mEventDataInterfase.getEventsOnDay(mCurrentDateTime.getYear(), mCurrentDateTime.getMonthOfYear(), mCurrentDateTime.getDayOfMonth());
            if (events != null)
            {
                int size = events.size();
                // The slot count is the larger of the event count and mDosesPerDay; a null list
                // leaves it at 0, so nothing is drawn.
                dosesCount = size > mDosesPerDay? events.size() : mDosesPerDay; 
            }
            
            indicatorCountToDraw = dosesCount - 1;
            
            // startX is the first marker centre's offset from the view centre, half the row's span
            // to the left. With 40 px icons, 20 px padding and 3 slots it is -60, and the gap of
            // 60 puts the centres at centre-60, centre and centre+60.
            startX = -((widthHalf + (padding/2)) * indicatorCountToDraw);
            
            int gapBetweenDoses = mIconWidthHeight + padding;
            
            //The indicators are wider than the view. So the layout must be changed
            if (((startX + centerXIndicators) - widthHalf) < 0 ||
                (((startX + ((mIconWidthHeight + padding) * indicatorCountToDraw)) + centerXIndicators) + widthHalf) > getWidth())
            {
                // The fallback spreads the slots from one icon width in, with a gap of (width -
                // icon) / (slots + 1). For width 200, icon 40 and 5 slots the gap is 26, giving
                // centres at 40, 66, 92, 118 and 144, so the icons overlap whenever the gap is
                // smaller than the icon.
                centerXIndicators = mIconWidthHeight;
                startX = 0;
                gapBetweenDoses = ((getWidth() - mIconWidthHeight) / (dosesCount + 1));
            }
            
            for (int i = 0; i < dosesCount; i++)
            {
                // Passes each marker's bounding box, then moves startX by the gap to the next
                // centre.
                drawDose(i, (startX + centerXIndicators) - widthHalf, yIndicators - widthHalf, (startX + centerXIndicators) + widthHalf, yIndicators + widthHalf, canvas);
                startX+=gapBetweenDoses;
            }
        }
        
        
        super.draw(canvas);
    }
    
    private void drawDose(int posOfEvent, int left, int top, int right, int bottom, Canvas canvas)
    {
        MedicDoseEvent dose = null;
        // The events are fetched again for each slot, and the slot index is a position in the list
        // returned for that day.
        ArrayList<MedicDoseEvent> eventsOnDay = mEventDataInterfase.getEventsOnDay(mCurrentDateTime.getYear(), mCurrentDateTime.getMonthOfYear(), mCurrentDateTime.getDayOfMonth());
        Bitmap iconBitmap = null;
        Drawable iconVectorDrawable = null;
        // Slots at or past the list size have no event and fall through to the empty marker.
        if (posOfEvent < eventsOnDay.size())
        {
            dose = eventsOnDay.get(posOfEvent);
        }
        
        if (dose != null)
        {
            
            // COMPLIANT and NOT_COMPLIANT each pick a bitmap and a vector icon, of which only one
            // was loaded for this platform. Any other verdict uses the not-applicable bitmap on
            // every platform.
            switch(mEventDataInterfase.getCompliance(dose))
            {
                case COMPLIANT:
                    iconVectorDrawable = mIconCompliant;
                    iconBitmap = mIconCompliantBitmap;
                break;
            
                case NOT_COMPLIANT:
                    iconVectorDrawable = mIconNoncomplianct;
                    iconBitmap = mIconNoncomplianctBitmap;
                break;
                
                default:
                    iconBitmap = mIconComplianceNotAplicableBitmap;
                break;
            }
            
            // A loaded bitmap takes priority and is scaled into the box. If neither icon is
            // loaded, as after detach, the slot stays blank.
            if (iconBitmap != null)
            {
                Rect r = new Rect(left, top, right, bottom);
                canvas.drawBitmap(iconBitmap, null, r, null);
            }
            else if (iconVectorDrawable !=null)
            {
                // Vector bounds start at (0,0), so the canvas is shifted to the box's corner for
                // drawing and shifted back so later slots are unaffected.
                canvas.translate(left, top);
                iconVectorDrawable.draw(canvas);
                canvas.translate(-left, -top);
            }
        }
        else //No event at this position, draw an empty dose marker
        {
            // The radius is half the icon size, so the circle fills the same box an icon would;
            // the white fill is drawn first, then the 2 px border.
            float y1 = top + mIconHalfWidthHeight;
            float x1 = left + mIconHalfWidthHeight;
            canvas.drawCircle(x1, y1, mIconHalfWidthHeight, mPaintEmptyDose);
            canvas.drawCircle(x1, y1, mIconHalfWidthHeight, mPaintEmptyDoseBorder);
        }
    }
}
