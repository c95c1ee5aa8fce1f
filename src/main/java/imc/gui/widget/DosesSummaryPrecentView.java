/*
 * Draws a ring gauge: a full red ring with a green arc over it whose length is a percentage,
 * centred at the top of the ring. The outer radius is half the shorter side minus 10 px, and the
 * band's thickness is 10% of that radius. Both shapes are polygons that step one percent of a turn
 * at a time along the outer edge and back along the inner edge.
 */
package imc.gui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import imc.gui.R;

public class DosesSummaryPrecentView extends View
{
    private float	           mPrecentValue     = 0;
    private float	           mPieGraphWidth;
    private Paint				mPaint01;
    private Paint				mPaint03;

    private Path				mPrecentPath;
    private Path				mPrecentValuePath;

    /**
     * This angle points straight up in screen coordinates, where y grows downward.
     */
    private static final float	START			= (float) (Math.PI / 2 * 3);
    private static final float	CIRCLE_WIDTH_PERCENT	= 10;
    private static final float	PADDING			= 10;
    /**
     * One percent of a full turn in radians; path vertices are one STEP apart.
     */
    private static final float	STEP			= (float) (Math.PI * 2 / 100);
    private static final float	FULL_CIRCLE		= (float) (Math.PI * 2);

    public DosesSummaryPrecentView(Context context)
    {
        super(context);
        mPrecentPath = new Path();
        mPrecentValuePath = new Path();
        mPieGraphWidth = 0;
        setupPaint();
    }

    public DosesSummaryPrecentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mPrecentPath = new Path();
        mPrecentValuePath = new Path();
        mPieGraphWidth = 0;
        setupPaint();
    }

    public DosesSummaryPrecentView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mPrecentPath = new Path();
        mPrecentValuePath = new Path();
        mPieGraphWidth = 0;
        setupPaint();
    }

    private void setupPaint()
    {
        mPaint01 = new Paint();
        mPaint01.setColor(this.getResources().getColor(R.color.compliance_red));
        mPaint01.setAntiAlias(true);
        mPaint01.setStrokeWidth(1);
        mPaint01.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint01.setStrokeJoin(Paint.Join.ROUND);
        mPaint01.setStrokeCap(Paint.Cap.ROUND);
        
        mPaint03 = new Paint();
        mPaint03.setColor(this.getResources().getColor(R.color.compliance_green));
        mPaint03.setAntiAlias(true);
        mPaint03.setStrokeWidth(1);
        mPaint03.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint03.setStrokeJoin(Paint.Join.ROUND);
        mPaint03.setStrokeCap(Paint.Cap.ROUND);
    }
    
    /**
     * Does not invalidate, so callers must trigger a redraw. The value is a percentage, for
     * example 40 for 40%.
     */
    public void setPrecentValue(float precentValue)
    {
    	mPrecentValue	= precentValue;
    }

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Integer division applies here: a shorter side of 221 gives 110 before padding.
		int minAxis =  getWidth() < getHeight() ?  getWidth() :  getHeight();
		float radious = minAxis / 2;
		radious -= PADDING;
		float radiusBig = radious;
		// For example, a 220x300 view gives an outer radius of 100, a thickness of 10 and an inner
		// radius of 90.
		float percent = (CIRCLE_WIDTH_PERCENT * radiusBig / 100);
		mPieGraphWidth = percent;
		float radiousSmall = radious - percent;
		// Shifting back by half the value centres the green arc on the top: with value 40 it runs
		// from 20 steps left of the top to 20 steps right. The red ring starts at the same angle,
		// so both paths share the x1,y1 and x2,y2 points.
		float start = (START - (mPrecentValue / 2) * STEP);
		float centerX = getWidth() / 2;
		float centerY = getHeight() / 2;

		mPrecentPath.reset();
		
		double xDouble1	= (centerX + Math.cos(start) * radiusBig);
		double xDouble2	= (centerX + Math.cos(start) * radiousSmall);
		
		double yDouble1	= (centerY + Math.sin(start) * radiusBig);
		double yDouble2	= (centerY + Math.sin(start) * radiousSmall);

		float x1	= (float) xDouble1;
		float y1	= (float) yDouble1;
		float x2	= (float) xDouble2;
		float y2	= (float) yDouble2;

		start += STEP;

		// Red path: the outer edge goes almost a full turn, returns to the start point and crosses
		// to the inner edge, then the inner edge is traced backward to the start, which fills the
		// band between the two radii.
		mPrecentPath.moveTo(x1, y1);
		
		for(; start < (FULL_CIRCLE + (START - (mPrecentValue / 2) * STEP)); start+=STEP)
		{
			mPrecentPath.lineTo((float) (centerX + Math.cos(start) * radiusBig), (float) (centerY + Math.sin(start) * radiusBig));
		}
		
		// Undoes the loop's final overshoot so the inner trace begins at the last outer angle.
		start -= STEP;
		
		mPrecentPath.lineTo(x1, y1);
		mPrecentPath.lineTo(x2, y2);
		
		while(start >= (START - (mPrecentValue / 2) * STEP))
		{
			mPrecentPath.lineTo((float) (centerX + Math.cos(start) * radiousSmall), (float) (centerY + Math.sin(start) * radiousSmall));
			start-=STEP;
		}
		
		mPrecentPath.lineTo(x2, y2);
		mPrecentPath.close();

		canvas.drawPath(mPrecentPath,mPaint01);
		
		// At zero the green arc is skipped and only the red ring shows.
		if(mPrecentValue > 0)
		{
			start = (START - (mPrecentValue / 2) * STEP);

			mPrecentValuePath.reset();

			mPrecentValuePath.moveTo(x1, y1);

			// The outer edge advances for value steps. The loop exits at or just past the end
			// angle, and the next two points close the arc's end at that angle on both radii.
			for(; start < (mPrecentValue * STEP) + (START - (mPrecentValue / 2) * STEP); start+=STEP)
			{
				mPrecentValuePath.lineTo((float) (centerX + Math.cos(start) * radiusBig), (float) (centerY + Math.sin(start) * radiusBig));
			}

			mPrecentValuePath.lineTo((float) (centerX + Math.cos(start) * radiusBig), (float) (centerY + Math.sin(start) * radiusBig));
			mPrecentValuePath.lineTo((float) (centerX + Math.cos(start) * radiousSmall), (float) (centerY + Math.sin(start) * radiousSmall));

			start -= STEP;

			while(start >= (START - (mPrecentValue / 2) * STEP))
			{
				mPrecentValuePath.lineTo((float) (centerX + Math.cos(start) * radiousSmall), (float) (centerY + Math.sin(start) * radiousSmall));
				start-=STEP;
			}

			mPrecentValuePath.lineTo(x2, y2);
			mPrecentValuePath.close();

			canvas.drawPath(mPrecentValuePath,mPaint03);
		}

		super.onDraw(canvas);
	}
}
