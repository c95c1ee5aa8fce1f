/*
 * Round countdown button that draws a cancel icon inside a gray ring. The ring grows clockwise
 * from the top by one step every 100 ms, and the FinishedListner is called on a tap or after 100
 * steps, about ten seconds. The timer runnable reposts itself on a handler: it is first posted at
 * construction, reposted on attach after any pending copy is removed, and removed on detach, so
 * the countdown pauses while the view is detached. onSizeChanged computes the centred square and
 * radius that onDraw uses.
 */
package imc.certiscan.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import imc.certiscan.R;

public class TimedCancelButton extends View {

    /**
     * Implemented by the owner to react when the countdown ends or the button is tapped.
     */
    interface FinishedListner{
        void finished();
    }

    private Paint p;
    private Drawable mCustomImage;

    private int mRadius;
    private int mPadding;
    private int mDiameter;
    private int mCenterVertical;
    private int mCenterHorizontal;
    private int mHorizontalSize;
    private int mVerticalSize;
    private int mHorizontalDiscrepencyHalf;
    private int mVerticalDiscrepencyHalf;

    private Path mPrecentPath = new Path();

    private static final float FULL_CIRCLE = (float)Math.PI*2.0f;
    /**
     * One hundredth of a turn, so each tic adds 3.6 degrees of arc.
     */
    private static final float STEP = FULL_CIRCLE/100.0f;
    private final static int TIME_TOTAL = 10000;
    private final static int TIME_PER_TIC = 100;
    /**
     * 10000 / 100 = 100 tics before the countdown finishes.
     */
    private final static int TOTAL_PERCENT = TIME_TOTAL/TIME_PER_TIC;
    private FinishedListner mCancelButtonComplete;
    private int mCurrentTicsElapsed;
    /**
     * An offset of -π/2 starts the arc at the top; because the canvas y axis points down, growing
     * angles run clockwise.
     */
    private float mShiftCircle = -(float)Math.PI/2.0f;
    private Handler mHandler;
    private Runnable mDissmissTimer;
    /**
     * Set on tap, so that later attaches do not restart the timer.
     */
    private boolean mFinishedButtonPressed = false;

    public TimedCancelButton(Context context) {
        super(context);
        init(context, null);
    }

    public TimedCancelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TimedCancelButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setFinishedListner(FinishedListner listener){
        mCancelButtonComplete = listener;
    }

    private void init(Context context, AttributeSet attrs){
        mCustomImage = context.getResources().getDrawable(R.drawable.tag_scand_cancel);
        p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(this.getContext().getResources().getColor(R.color.gray));
        mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM,
                1f, getResources().getDisplayMetrics());

        // A tap cancels the pending tic and calls the listener.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mFinishedButtonPressed = true;
                mHandler.removeCallbacks(mDissmissTimer);
                if(mCancelButtonComplete != null) {
                    mCancelButtonComplete.finished();
                }
            }
        });
        mCurrentTicsElapsed = 0;

        mHandler = new Handler();
        mDissmissTimer = new Runnable() {
            @Override
            public void run() {
                // every 100 mili second update the timer
                mCurrentTicsElapsed++;
                // The tic that reaches 100 takes the else branch without redrawing, so the drawn
                // ring stops at 99 steps before the listener is called.
                if(mCurrentTicsElapsed < TOTAL_PERCENT && !mFinishedButtonPressed) {
                    invalidate();
                    mHandler.postDelayed(mDissmissTimer, TIME_PER_TIC);

                }else{
                    // finished! perform finished logic
                    if(mCancelButtonComplete != null) {
                        mCancelButtonComplete.finished();
                    }

                }
            }
        };

        mHandler.postDelayed(mDissmissTimer, TIME_PER_TIC);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mHandler.removeCallbacks(mDissmissTimer);
        // Counting resumes from mCurrentTicsElapsed, so a detach followed by a reattach continues
        // the countdown rather than restarting it.
        if(mCurrentTicsElapsed < TOTAL_PERCENT && !mFinishedButtonPressed) {
            mHandler.postDelayed(mDissmissTimer, TIME_PER_TIC);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mDissmissTimer);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenterVertical = getHeight()/2;
        mCenterHorizontal = getWidth()/2;
        mVerticalSize = getHeight() - mPadding*2;
        mHorizontalSize = getWidth() - mPadding*2;
        // E.g. a 200x120 px view with 6 px padding gives sizes 188 and 108, a diameter of 108, a
        // radius of 54 and offsets of 46 and 6, which centres the square in the view.
        mDiameter = (mVerticalSize < mHorizontalSize) ? mVerticalSize : mHorizontalSize;
        mRadius = mDiameter/2;

        mHorizontalDiscrepencyHalf = (getWidth() - mDiameter)/2;
        mVerticalDiscrepencyHalf = (getHeight() - mDiameter)/2;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The clip-bounds Rect only serves as a holder and is overwritten with the centred square.
        Rect imgRect = canvas.getClipBounds();
        imgRect.set(mHorizontalDiscrepencyHalf, mVerticalDiscrepencyHalf,
                mHorizontalDiscrepencyHalf + mDiameter, mVerticalDiscrepencyHalf + mDiameter);
        mCustomImage.setBounds(imgRect);
        mCustomImage.draw(canvas);
        drawDayOfWeek(mCurrentTicsElapsed,mCenterHorizontal, mCenterVertical, mRadius, canvas);
    }


    private void drawDayOfWeek(int currentDay, int centerX, int centerY, int radius, Canvas canvas){
        mPrecentPath.reset();


        mPrecentPath.moveTo((float)((double)centerX + ((double)radius*Math.cos(0f * STEP + mShiftCircle))),
                (float)((double)centerY + (double)radius*Math.sin(0f * STEP + mShiftCircle)));
        // Draws a polyline through currentDay+1 points on the circle; e.g. 25 tics trace a quarter
        // turn from 12 to 3 o'clock.
        for(int i = 1; i <= currentDay; i++){
            float rad = (float)i*STEP;
            mPrecentPath.lineTo((float)((double) centerX +((double)radius*Math.cos(rad + mShiftCircle))),
                    (float)((double)centerY + (double)radius*Math.sin(rad + mShiftCircle)));
        }

        canvas.drawPath(mPrecentPath, p);
    }

}
