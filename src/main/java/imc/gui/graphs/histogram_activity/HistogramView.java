/*
 * A custom Android View that draws a day-by-day event histogram, with time of day up the Y axis
 * and days along the X axis, and handles its touch input. A HistogramRendererDemo does the layout
 * and calls back into the view's draw methods during onDraw. The view owns the Paints and pixel
 * paddings built in init and then initDemo, converts plot coordinates to canvas coordinates, and
 * keeps the canvas in mCanvas only while onDraw runs. Touches go to MedicZoomPann for zoom and
 * pan, or turn an x position into a date that is reported through HistogramCanvasCallback. Zoom
 * and pan are saved to SharedPreferences and restored once, at the first layout, so
 * initHistogramCanvas must set the renderer before that first layout.
 */
package imc.gui.graphs.histogram_activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import imc.gui.R;
import imc.gui.graphs.histogram_activity.compliance.ComplianceLimits;
import imc.gui.graphs.renderer.MedicZoomPann;
import imc.gui.util.CanvasPaintBrushFactory;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;

public class HistogramView extends View implements HistogramInterface {
	
	/**
	 * Keys inside the preferences file named by APP_SAVE_HISTOGRAM_SETTINGS_KEY. They are written
	 * together by save and read back by loadData.
	 */
	private static final String SAVE_PANN_KEY = "savedPann";
	private static final String SAVE_ZOOM_KEY = "savedZoom";
	private static final String SAVE_TOTAL_SPEN_KEY = "savedTotalSpan";
	private static final String APP_SAVE_HISTOGRAM_SETTINGS_KEY = "appSavedHistogramSettings";
	/**
	 * Gap added to the width of the widest hour label to give mLeftPadding.
	 */
	private float mL_PADDING = 10;
	/**
	 * Canvas x of the Y axis line, set in init from the hour label width. Every data x is offset
	 * by this value plus mX_PADDING.
	 */
	protected float mLeftPadding = 0;
	protected float mY_PADDING = 0;
	/**
	 * Space kept free on the right. It is subtracted from the width when the X axis length is
	 * computed and when x values are clamped.
	 */
	protected float mR_PADDING = 50;
	protected float mTPadding = 0;
	/**
	 * Vertical offset of the date range text at the top. initDemo overwrites the value set in
	 * init.
	 */
	protected float mTPaddingYear = 0;
	/**
	 * Total height reserved above the plot, subtracted from the view height to give the Y axis
	 * length. It is final only after initDemo.
	 */
	protected float mYTPaddingWithLabel = 0;
	protected float mB_PADDING = 0;					//the space in pixels below the y=0 line
	protected float mX_PADDING = 0;					//the space in pixels on the left side of the x=0 line
	protected float mYEAR_PADDING = 60;
	protected Paint mDayLine;
	protected Paint mTextYearBrush;
	protected Paint mYearShade;
	protected Paint mBorderBrush;
	private Paint mMonthEven;
	private Paint mMonthOdd;
	protected Paint mLine;
	private Paint mTextMonthWatermark;
	protected Paint mSelectedArea;
	protected Paint mAxisTicLableBrush;
	protected Paint mXAxisTicLableBrush;
	private Paint mNoDataLableBrush;
	private Paint mWeekendAreaBrush;
	private Paint mAxisTicLableBrushSelected;
	private Paint mLableBrushSelected;
	private Paint mSelectedPerimiter;
	private Paint mPendingSelectionPerimiterOuter;
	private Paint mComplianceArea;
	
	protected Paint mEventHilight;
	
	private Paint mComplianceAreaDemo; 
	private Paint mComplianceAreaDemoText;
	private Paint mComplianceShadeAreaDemo; 
	private Paint mWeekendMarker;
	/**
	 * Static, so the texture is decoded once and shared by every instance.
	 */
	private static Bitmap mWeekendTextureBitmap;
	
	protected float mDataPointMaxSize;
	protected float mDataPointMidSize;
	protected float mDataPointMinSize;
	
	private HistogramShapes mShapeStore = new HistogramShapes();
	
	/**
	 * Passed as the extra int argument to createBrush for the selection area brush.
	 */
	protected static final int PENDING_SELECTION_AREA_TRANSPARENCY = 120;
	/**
	 * Corner radius of the compliance band, used only where drawRoundRect is available.
	 */
	private float mComplianceBandRoundedCornerValue;
	
	protected float selection_y_ajustment = 0f;
	protected HistogramRendererDemo mRenderer = null;
	/**
	 * 6 mm in pixels, handed to the renderer through getMaxHorizontalTic.
	 */
	private float max_threshold = 0;
	private float mSelectionRadius = 0;
	/**
	 * Smallest per-frame pan step, 1 mm in pixels, used by the auto-scroll in
	 * moveViewToChosenDate.
	 */
	private float mAutoPannTickMin;
	/**
	 * While true, finger moves report the date under the finger, and zoom/pan sees only the final
	 * up, cancel or outside event.
	 */
	protected boolean mSelectionMode = false;
	protected Rect mBounds = new Rect();
	
	/**
	 * Position of the first pointer in the latest touch event. onDraw reads it to draw the
	 * selection area and perimeter.
	 */
	protected PointF mCurrentMotionEvent;

	
	/**
	 * True from ACTION_DOWN until the finger travels panning_threshold_comit or lifts. A delayed
	 * long click takes effect only while it is still true.
	 */
	protected boolean pointing = false; 
    protected PointF mPreviousePoint = null; 
    /**
     * Length of the finger's path since ACTION_DOWN, summed from each move segment rather than
     * measured in a straight line.
     */
    protected float distanceTraveled = 0;
    /**
     * 1 mm in pixels. onTouchEvent uses it as the travel distance past which the current selection
     * is cleared.
     */
    protected float mTextMonthpadding = 0f;
    protected Paint[][] mEventBrush;
    protected Path mLinePath = new Path();
    private Timer mTimer;
    /**
     * The timer of the current auto-scroll. Posted steps compare themselves against it, so work
     * queued by a replaced timer does nothing.
     */
    private Timer mTimerChosenDateToView;
    
	/**
	 * 0.7 mm in pixels. A touch that travels less than this counts as a tap or a possible long
	 * press, not a pan.
	 */
	protected float panning_threshold_comit = 0;
	
	/**
	 * Delay in milliseconds between ACTION_DOWN and the long-press check.
	 */
	private int longClickDuration = 130;
	
	private DisplayType mViewType = DisplayType.MOMTH;
	
	/**
	 * Number of days that should span the graph width. N days have N-1 gaps, so the day spacing is
	 * graphWidth / (days - 1).
	 */
	public enum DisplayType {
		WEEK(7),
		MOMTH(31);
		
		private int mDaysInView = 0;
		
		DisplayType(int daysInView) {
			mDaysInView = daysInView;
		}
		
		public int getDaysInView() {
			return this.mDaysInView;
		}
	}
	 
	 /**
	  * Changed only through selectedDate(). Comparisons elsewhere are by calendar day, not by
	  * instant.
	  */
	 private DateTime mSelectedDate = null;
	 /**
	  * Valid only while onDraw runs. It is cleared afterwards, so the draw callbacks work only
	  * when called from inside onDraw.
	  */
	 protected Canvas mCanvas;
	 private HistogramCanvasCallback mHistogramCanvasCallback;
	 
	 /**
	  * Receives the date under the finger or the tapped date, and null when a pan clears the
	  * selection.
	  */
	 public interface HistogramCanvasCallback {
		 void dayClickedNotifier(DateTime date);
	 }

	/**
	 * Every constructor runs init before initDemo. initDemo replaces some of init's paddings and
	 * the year brush, so this order decides the final layout values.
	 */
	public HistogramView(Context context) {
		super(context);
		init();
		initDemo();
	}

	public HistogramView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		initDemo();
	}

	public HistogramView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		initDemo();
	}
	
	/**
	 * Formats the date with the pattern from R.string.full_date_format. It is used for the label
	 * above the selected day.
	 */
	public static String getFormatedFullDate(Resources res, DateTime date) {
		return date.toString(res.getString(R.string.full_date_format));
	}
	
	/**
	 * Accepts 1-based months 1 to 12. Any other value yields "ERR!".
	 */
	protected String monthToString(int month) {
		   switch (month) {
		      case 1:  	return getResources().getString(R.string.JAN);
		      case 2:  	return getResources().getString(R.string.FEB);
		      case 3:  	return getResources().getString(R.string.MAR);
		      case 4:  	return getResources().getString(R.string.APR);
		      case 5:  	return getResources().getString(R.string.MAY);
		      case 6:  	return getResources().getString(R.string.JUN);
		      case 7:  	return getResources().getString(R.string.JUL);
		      case 8:  	return getResources().getString(R.string.AUG);
		      case 9:  	return getResources().getString(R.string.SEP);
		      case 10: 	return getResources().getString(R.string.OCT);
	    	  case 11: 	return getResources().getString(R.string.NOV);
	    	  case 12: 	return getResources().getString(R.string.DEC);
		   }
	
		   return "ERR!";
	}	
	
	/**
	 * Zooms so that a week or a month fills the graph, then pans so that its first day sits at the
	 * left edge. Example: graph width 600 px with 61 days gives 10 px per day at zoom 1; a week
	 * needs 600/6 = 100 px, so the scale is 10, and a month needs 600/30 = 20 px, so the scale is
	 * 2. Nothing happens when the scale is already correct.
	 */
	public void setViewType(DisplayType type) {
		
		// The graph has 0 days so there are no dates to present.
		if (mRenderer.getDaysOfData() <= 0) {
			return;
		}
		
		// The graph has less data than the weekly view therefore the view is de-facto the weekly view.
		mViewType = mRenderer.getDaysOfData() <= DisplayType.WEEK.getDaysInView() ? DisplayType.WEEK : type;
		
		// Days of data minus one gives the number of gaps. For one day the divisor is 1, which
		// avoids a division by zero.
		float dayWidthAtZoom1 = (mRenderer.getGraphWidth()) / 
				(mRenderer.getDaysOfData() <= 1 ? 1 : (mRenderer.getDaysOfData() - 1));
		
		float dayWidthInView = (mRenderer.getGraphWidth()) / (mViewType.getDaysInView() - 1);
		float oldScailX = mRenderer.getScailX();
		float scailFactor2 = dayWidthInView / dayWidthAtZoom1;
		
		if (oldScailX == scailFactor2) {
			return;
		}
		
		int day = 0;
		float oldPann = 0;
		float lastPann = 0;
		int newPann = 0;
		
		// Half the visible data width. Adding it to the real pann gives the x at the middle of the
		// view.
		float pannForNextZoom = (getWidth() - (mLeftPadding + mX_PADDING)) / 2;
		
		DateTime selectedDate = getSelectedDate();
		
		boolean isDateSelected = selectedDate != null;
		
		boolean isZoomInRelassionToSelectedDate = false;
		
		// The selected date is kept as the anchor only if its x lies between the current pann and
		// the right end of the visible data area.
		if (isDateSelected) {
			int pounts = Days.daysBetween(mRenderer.getCoppyOfDateAtIndex(0), selectedDate).getDays();
			float pannZoomCenter = pounts * mRenderer.getHorizontalTic();
			float realPannX =  mRenderer.getRealPann();
			float pointRealPann = mRenderer.getRealPann() + (getWidth() - (mLeftPadding + mX_PADDING));
			
			isZoomInRelassionToSelectedDate = (realPannX <= pannZoomCenter && pannZoomCenter <= pointRealPann);
		}
		
		float pannJump = mRenderer.getHorizontalTic();
		
		if (!isDateSelected || !isZoomInRelassionToSelectedDate) {
			// With no usable selection, the anchor is the day at the view's middle. The index is
			// rounded up by one whenever the pann is not an exact multiple of the tic. Example:
			// pann 105, half width 200, tic 10 gives 305/10 = 30, plus 1, which is index 31.
			float newPannPrecise = mRenderer.getRealPann() + pannForNextZoom;
			int newPannX = (int) (newPannPrecise / pannJump) +
					(mRenderer.getRealPann() % pannJump == 0 ? 0 : 1);
			selectedDate = mRenderer.getCoppyOfDateAtIndex(newPannX);
			
			// With the demo renderer in week view, the anchor is kept between the first and last
			// dose dates.
			if (mViewType == DisplayType.WEEK && mRenderer instanceof HistogramRendererDemo) {
				if (selectedDate.isBefore(mRenderer.getFirstDoseDate()))
				{
					selectedDate = mRenderer.getFirstDoseDate();
				} else if (selectedDate.isAfter(mRenderer.getLastDoseDate())) 
				{
					selectedDate = mRenderer.getLastDoseDate();
				}
			}
		}
		
		switch (mViewType) {
		   // Joda weeks run Monday to Sunday. A Sunday maps to itself, and any other day maps to
		   // the Monday of its week minus one, the preceding Sunday. Example: Wed 13 May goes to
		   // Mon 11 May, then to Sun 10 May.
		   case WEEK:  	if (selectedDate.getDayOfWeek() == DateTimeConstants.SUNDAY) {
			   				selectedDate = selectedDate.dayOfWeek().withMaximumValue();
			   			} else {
			   				selectedDate = selectedDate.dayOfWeek().withMinimumValue().minusDays(1);
			   			}
		   					break;
		   					
		   case MOMTH:	selectedDate = selectedDate.dayOfMonth().withMinimumValue();
		   					break;
		}
		
		day = mRenderer.getIndexOfDate(selectedDate);
		
		oldPann = mRenderer.getRealPann();
		lastPann = mRenderer.getRealPann() % pannJump;
		newPann = lastPann > 0 ? 1 : (lastPann == 0 ? 0 : -1);
		
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;
		// The scale is set first, so the tic and real pann read on the next line are the
		// renderer's values after the zoom change. The argument is the target x of the anchor day
		// minus the current pann.
		mRenderer.setScailX(scailFactor2);
		mRenderer.setPann((day * mRenderer.getHorizontalTic()) -
							mRenderer.getRealPann());
		
		// Redraws through a Handler on the main looper, so the method can be called from a thread
		// other than the UI thread.
		Handler refresh = new Handler(getContext().getMainLooper());
    	refresh.post(new Runnable() {
	        public void run() {
	            invalidate();
	        }
	    });
	}
	
	
	/**
	 * Same zoom as setViewType, but both the month-start index and the week-start index of the
	 * anchor are worked out before zooming. The index that matches the final view type then
	 * decides the pann. The anchor rule is also the same: the selected date if it is visible,
	 * otherwise the day at the view's middle.
	 */
	public void setViewTypeSnap(DisplayType type) {
		
		// The graph has 0 days so there are no dates to present.
		if (mRenderer.getDaysOfData() <= 0) {
			return;
		}
		
		// The graph has less data than the weekly view therefore the view is de-facto the weekly view.
		mViewType = mRenderer.getDaysOfData() <= DisplayType.WEEK.getDaysInView() ? DisplayType.WEEK : type;
		
		float dayWidthAtZoom1 = (mRenderer.getGraphWidth()) / 
				(mRenderer.getDaysOfData() <= 1 ? 1 : (mRenderer.getDaysOfData() - 1));
		
		float dayWidthInView = (mRenderer.getGraphWidth()) / (mViewType.getDaysInView() - 1);
		float oldScailX = mRenderer.getScailX();
		float scailFactor2 = dayWidthInView / dayWidthAtZoom1;
		
		if (oldScailX == scailFactor2) {
			return;
		}
		
		int day = 0;
		int week = 0;
		
		float pannForNextZoom = (getWidth() - (mLeftPadding + mX_PADDING)) / 2;
		
		DateTime selectedDate = getSelectedDate();
		
		if (selectedDate != null) {
			int pounts = Days.daysBetween(mRenderer.getCoppyOfDateAtIndex(0), selectedDate).getDays();
			float pannZoomCenter = pounts * mRenderer.getHorizontalTic();
			float realPannX =  mRenderer.getRealPann();
			float pointRealPann = mRenderer.getRealPann() + (getWidth() - (mLeftPadding + mX_PADDING));
			
			if (realPannX <= pannZoomCenter && pannZoomCenter <= pointRealPann) {
				pannForNextZoom = pannZoomCenter - mRenderer.getRealPann();
			}
			
			if (realPannX <= pannZoomCenter && pannZoomCenter <= pointRealPann) {
				day = mRenderer.getIndexOfDate(selectedDate.dayOfMonth().withMinimumValue());
				week = mRenderer.getIndexOfDate(selectedDate.getDayOfWeek() == DateTimeConstants.SUNDAY ? 
									selectedDate.dayOfWeek().withMaximumValue() :
									selectedDate.dayOfWeek().withMinimumValue().minusDays(1));
			} else {
				float pannJump = mRenderer.getHorizontalTic();
				float newPannPrecise = mRenderer.getRealPann() + pannForNextZoom;
				int newPannX = (int) (newPannPrecise / pannJump) +
						(mRenderer.getRealPann() % pannJump == 0 ? 0 : 1);
				selectedDate = mRenderer.getCoppyOfDateAtIndex(newPannX);
				day = mRenderer.getIndexOfDate(selectedDate.dayOfMonth().withMinimumValue());
				week = mRenderer.getIndexOfDate(selectedDate.getDayOfWeek() == DateTimeConstants.SUNDAY ? 
										selectedDate.dayOfWeek().withMaximumValue() :
										selectedDate.dayOfWeek().withMinimumValue().minusDays(1));
				}
		} else {

			float pannJump = mRenderer.getHorizontalTic();
			float newPannPrecise = mRenderer.getRealPann() + pannForNextZoom;
			int newPannX = (int) (newPannPrecise / pannJump) +
					(mRenderer.getRealPann() % pannJump == 0 ? 0 : 1);
			selectedDate = mRenderer.getCoppyOfDateAtIndex(newPannX);
			day = mRenderer.getIndexOfDate(selectedDate.dayOfMonth().withMinimumValue());
			week = mRenderer.getIndexOfDate(selectedDate.getDayOfWeek() == DateTimeConstants.SUNDAY ? 
					selectedDate.dayOfWeek().withMaximumValue() :
					selectedDate.dayOfWeek().withMinimumValue().minusDays(1));
		}
		
		// The indexes were found at the old zoom. The pann is applied after setScailX, using the
		// tic at the new zoom.
		float oldScailFactor = mRenderer.getScailX();
		mRenderer.setScailX(scailFactor2);
		
		switch (mViewType) {
			case WEEK:  	mRenderer.setPann((week * mRenderer.getHorizontalTic()) -
					mRenderer.getRealPann());
									break;
									
			case MOMTH:	mRenderer.setPann((day * mRenderer.getHorizontalTic()) -
								mRenderer.getRealPann());
											break;		
			default:
						float zoomPannOffset =  mRenderer.getScailX() / oldScailFactor * pannForNextZoom;
						mRenderer.setPann(zoomPannOffset - pannForNextZoom);		
		}
		
		invalidate();
	}
	
	/**
	 * Scrolls the selected date into view in steps, when it lies within one tic of either edge or
	 * outside them. The timer fires every 20 ms and posts each step to the main thread. Each step
	 * moves the pann by max(distance / pannFactor, pannFactor), so it slows down as the date gets
	 * near. Example: tic 10 px, so pannFactor is 10; a distance of 300 px gives a step of 30 px,
	 * and a distance of 50 px gives the floor step of 10 px.
	 */
	public void moveViewToChosenDate() {
		// A new call replaces any scroll that is still running, so only one timer drives the pann
		// at a time.
		if (mTimerChosenDateToView != null) {
			mTimerChosenDateToView.cancel();
		}
		
		DateTime selectedDate = getSelectedDate();
		
		if (selectedDate != null) {
			int pounts = Days.daysBetween(mRenderer.getCoppyOfDateAtIndex(0), selectedDate).getDays();
			float pointPann = pounts * mRenderer.getHorizontalTic();
			float realPannLeft =  mRenderer.getRealPann() + mRenderer.getHorizontalTic();
			float realPannRight = mRenderer.getRealPann() + 
								  (getWidth() - (mLeftPadding + mX_PADDING) - 
								   mRenderer.getHorizontalTic());
			
			if (pointPann < realPannLeft || realPannRight < pointPann) {
				mTimerChosenDateToView = new Timer();
				final Timer chosenDateTimer = mTimerChosenDateToView;
				TimerTask chosenDateToViewTask = new TimerTask() {
					public void run() {
						// Each step runs on the UI thread, where touches and zooms also move the pann.
						new Handler(getContext().getMainLooper()).post(new Runnable() {
						public void run() {
						// Steps already queued by a cancelled or replaced timer find a different
						// timer in the field and return without moving.
						if (mTimerChosenDateToView != chosenDateTimer) {
							return;
						}
						DateTime chosenDate = getSelectedDate();
						// A selection cleared during the scroll stops the task and drops the timer
						// reference.
						if (chosenDate == null) {
							cancel();
							mTimerChosenDateToView = null;
							return;
						}
						int pounts = Days.daysBetween(mRenderer.getCoppyOfDateAtIndex(0), 
												chosenDate).getDays();
						float pannPoint = pounts * mRenderer.getHorizontalTic();
						float visibleWidth = getWidth() - (mLeftPadding + mX_PADDING + mR_PADDING);
						float realPannLeft = mRenderer.getRealPann() + 
								  (mRenderer.getHorizontalTic());
						float realPannRight =  mRenderer.getRealPann() + visibleWidth - 
								  mRenderer.getHorizontalTic();
						
						// The step is never smaller than one tic or than mAutoPannTickMin,
						// whichever is larger.
						float pannFactor = (mAutoPannTickMin < mRenderer.getHorizontalTic())? 
								mRenderer.getHorizontalTic() : mAutoPannTickMin;

						// It moves left only while the pann is not 0. It moves right only while
						// the pann is below the scaled graph width minus the visible width. At
						// either end, or once the date is in view, the task stops.
						if (pannPoint < realPannLeft && mRenderer.getRealPann() != 0) {
							float delta = (realPannLeft - pannPoint) / pannFactor;
							if (delta > pannFactor) {
								mRenderer.setPann(-delta);
							} else {
								mRenderer.setPann(-pannFactor);
							}
							
						} else if (realPannRight < pannPoint  &&
								mRenderer.getRealPann() < (HistogramView.this.mRenderer.getScaledGraphWidth() -
										   visibleWidth)) {
							float delta = (pannPoint - realPannRight) / pannFactor;
							if (delta > pannFactor) {
								mRenderer.setPann(delta);
							} else {
								mRenderer.setPann(pannFactor);
							}
						} else {
							cancel();
							mTimerChosenDateToView = null;
						}
				    	// The redraw is posted to the main looper.
				    	Handler refresh = new Handler(getContext().getMainLooper());
				    	refresh.post(new Runnable() {
					        public void run() {
					            invalidate();
					        }
					    });          
						}
						});
					}
				};
				// No initial delay, then a period of 20 ms.
				mTimerChosenDateToView.schedule(chosenDateToViewTask, 0, 20);
			} else {
				invalidate();
			}
		} else {
			invalidate();
		}
		
	}
	
	public DisplayType getDisplayType() {
		return mViewType;
	}
	
	/**
	 * Starts from zoom 1 and pann 0. The saved zoom and pann percentage are restored only when the
	 * saved span equals the current X axis span; the default of -1 fails that test when nothing
	 * was saved. After that the zoom is always replaced by the zoom for the current view type, so
	 * only the restored pann percentage survives.
	 */
	public void loadData() {
		mRenderer.setScailX(1);
		mRenderer.setPannPannercent(0);
		
		SharedPreferences prefs = getContext().
				getSharedPreferences(APP_SAVE_HISTOGRAM_SETTINGS_KEY, Context.MODE_PRIVATE);
		float savedPann = prefs.getFloat(SAVE_PANN_KEY, mRenderer.getPannPannercent());
		float scailFactor = prefs.getFloat(SAVE_ZOOM_KEY, mRenderer.getScailX());
		float oldTotalSpan = prefs.getFloat(SAVE_TOTAL_SPEN_KEY, -1);
	
		if (mRenderer.getXAxisSpan() == oldTotalSpan) {
			mRenderer.setScailX(scailFactor);
			mRenderer.setPannPannercent(savedPann);
		}
		
		// With 7 days or fewer, only the week view applies.
		if (mRenderer.getDaysOfData() <= DisplayType.WEEK.getDaysInView()) {
			mViewType = DisplayType.WEEK;
		} 
		
		int numerOfDaysOnScreen = mViewType.getDaysInView();
		
		float dayWidthNew = (mRenderer.getGraphWidth()) / (numerOfDaysOnScreen -1);
		
		// Scales the current zoom by the wanted day width over the current tic. Example: graph
		// width 600 px in month view wants 600/30 = 20 px; if the tic at zoom 1 is 10 px, the new
		// zoom is 20/10 * 1 = 2.
		float scailFactor2 = dayWidthNew / mRenderer.getHorizontalTic() * mRenderer.getScailX();
		mRenderer.setScailX(scailFactor2);

	}

	/**
	 * Builds every Paint and converts every size from sp, dip or mm to pixels for this display.
	 * Padding values set here are partly overwritten by initDemo.
	 */
	private void init() {
		
		mYearShade = CanvasPaintBrushFactory.
								createBrush(getResources().
								getColor(R.color.MEDIC_DROID_BLUE_ONE), Style.FILL, 1, null);
		
		mBorderBrush = CanvasPaintBrushFactory.createBrush(Color.BLACK, Style.STROKE, 2, null);
		
		mTextYearBrush = CanvasPaintBrushFactory.createBrush(Color.WHITE, Style.FILL, 2, null);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, 
				getResources().getDisplayMetrics());
		mTextYearBrush.setTextSize(textSize);
		
		mMonthEven = CanvasPaintBrushFactory.
						createBrush(getResources().
						getColor(R.color.MEDIC_DROID_BLUE_EIGHT), Style.FILL, 1, null);
		
		mMonthOdd = CanvasPaintBrushFactory.
						createBrush(getResources().
						getColor(R.color.MEDIC_DROID_BLUE_FIVE), Style.FILL, 1, null);
		
		mDayLine = CanvasPaintBrushFactory.createBrush(getResources().
				getColor(R.color.gray), Style.STROKE, 1, 
				new DashPathEffect(new float[]{8,4}, 0));
		
		
		mLine = CanvasPaintBrushFactory.createBrush(getResources().
				getColor(R.color.axis_brush_color), 
				Style.FILL_AND_STROKE, 3, null);
		
		mComplianceArea = CanvasPaintBrushFactory.createBrush(getResources().
				getColor(R.color.MEDIC_DROID_BLUE_SEVEN), Style.FILL_AND_STROKE, 1, 55, null); 
				
		mTextMonthWatermark = CanvasPaintBrushFactory.createBrush(getResources().
				getColor(R.color.white), Style.FILL_AND_STROKE, 2, null); 
		
		mAxisTicLableBrush = CanvasPaintBrushFactory.createBrush(getResources().
				getColor(R.color.axis_tic_lable_brush), Style.FILL, 1, null);
		
		float textSizeAxisTicLable = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, 
				getResources().getDisplayMetrics());
		mAxisTicLableBrush.setTextSize(textSizeAxisTicLable);
		
		mXAxisTicLableBrush = new Paint(mAxisTicLableBrush);
		
		mXAxisTicLableBrush.setColor(getResources().getColor(R.color.compliance_gray));
		
		// The padding from the left is the width of "00:00am" because the left column is
		// the Y AXIS where you can read the time of day according to the falue of the Y value.
		
		String referenceString = (DateFormat.is24HourFormat(getContext()) ? "00:00" : "00:00am");
		mAxisTicLableBrush.getTextBounds(referenceString, 0, referenceString.length(),
				mBounds);
		mLeftPadding = mL_PADDING + mBounds.width();
		
		
		mTextYearBrush.getTextBounds("XXXX", 0, 4, mBounds);
		mTPaddingYear = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, 
						            				   getResources().getDisplayMetrics());
		mTPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, 
	  				                               getResources().getDisplayMetrics());    
	  
		// Header height is the two top paddings plus the height of a four-character year. initDemo
		// recomputes it with its own values.
		mYTPaddingWithLabel = mTPaddingYear + mTPadding + mBounds.height();

		mB_PADDING = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, 
	  				                               getResources().getDisplayMetrics());    
	   
		mNoDataLableBrush = CanvasPaintBrushFactory.createBrush(getResources().
				getColor(R.color.black), Style.FILL, 1, null);
		
		mNoDataLableBrush.setTextSize(20);
		
		mSelectedArea = CanvasPaintBrushFactory.createBrush(Color.WHITE, Style.FILL, 1, PENDING_SELECTION_AREA_TRANSPARENCY, null);
		
		mSelectedPerimiter = CanvasPaintBrushFactory.createBrush(getResources().getColor(R.color.DARCK_GRAY), Style.STROKE, 2, null);
		
		mPendingSelectionPerimiterOuter = CanvasPaintBrushFactory.createBrush(getResources().getColor(R.color.gray), Style.STROKE, 3, null);
				
		mWeekendMarker = CanvasPaintBrushFactory.createBrush(Color.BLACK, Style.FILL, 1, null);
		// Decoded only by the first instance, because the bitmap is static.
		if (mWeekendTextureBitmap == null) {
			mWeekendTextureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.texture);
		}
		
		// The texture repeats in both directions, so it tiles any area the weekend marker fills.
		mWeekendMarker.setShader(new BitmapShader(mWeekendTextureBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		
		mDataPointMaxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1.2f, 
				getResources().getDisplayMetrics());
		
		mDataPointMinSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 0.2f, 
				getResources().getDisplayMetrics());
		
		mDataPointMidSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 0.6f, 
				getResources().getDisplayMetrics());
		
		mX_PADDING = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 3f, 
				getResources().getDisplayMetrics());
		
		mY_PADDING = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1.3f, 
				getResources().getDisplayMetrics());
		
		max_threshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 6f, 
				getResources().getDisplayMetrics());
		
		mSelectionRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 4f, 
				getResources().getDisplayMetrics());
		
		selection_y_ajustment = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 6f, 
				getResources().getDisplayMetrics());
		
		mTextMonthpadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1f, 
				getResources().getDisplayMetrics());
		
		// A table of Paints indexed by point color and brush style. Only the three colors listed
		// below are filled in, each with a FILL Paint and a 2 px STROKE Paint.
		mEventBrush = 
				new Paint[HistogramPointTypes.HistogramPointBrushColor.values().length][HistogramPointTypes.HistogramPointBrushStyle.values().length];
		
		mEventBrush[HistogramPointTypes.HistogramPointBrushColor.COMPLIANCE_NOT_APPLICABLE.
		            			 value()][HistogramPointTypes.HistogramPointBrushStyle.FILL.value()] = 
		            			                                  CanvasPaintBrushFactory.createBrush(getResources().
	                                  getColor(R.color.POINT_NUTRAL), Style.FILL , 1, null);
		
		mEventBrush[HistogramPointTypes.HistogramPointBrushColor.COMPLIANT.
		            			 value()][HistogramPointTypes.HistogramPointBrushStyle.FILL.value()] =  
		            			                                  CanvasPaintBrushFactory.createBrush(getResources().
		                                  getColor(R.color.POINT_COMPLIANT), Style.FILL , 1, null);
		
		mEventBrush[HistogramPointTypes.HistogramPointBrushColor.NONCOMPLIANT.
		            			 value()][HistogramPointTypes.HistogramPointBrushStyle.FILL.value()] =  
		            			                                  CanvasPaintBrushFactory.createBrush(getResources().
	                                  getColor(R.color.POINT_NONCOMPLIANT), Style.FILL , 1, null);
				
		
		mEventBrush[HistogramPointTypes.HistogramPointBrushColor.COMPLIANCE_NOT_APPLICABLE.
		            			 value()][HistogramPointTypes.HistogramPointBrushStyle.STROKE.value()] = 
		            			                                  CanvasPaintBrushFactory.createBrush(getResources().
	                                  getColor(R.color.POINT_NUTRAL), Style.STROKE , 2, null);
		
		mEventBrush[HistogramPointTypes.HistogramPointBrushColor.COMPLIANT.
		            			 value()][HistogramPointTypes.HistogramPointBrushStyle.STROKE.value()] =  
		            			                                  CanvasPaintBrushFactory.createBrush(getResources().
		                                  getColor(R.color.POINT_COMPLIANT), Style.STROKE , 2, null);
		
		mEventBrush[HistogramPointTypes.HistogramPointBrushColor.NONCOMPLIANT.
		            			 value()][HistogramPointTypes.HistogramPointBrushStyle.STROKE.value()] =  
		            			                                  CanvasPaintBrushFactory.createBrush(getResources().
	                                  getColor(R.color.POINT_NONCOMPLIANT), Style.STROKE , 2, null);
		
		mEventHilight = CanvasPaintBrushFactory.createBrush(getResources().
				getColor(R.color.white), Style.STROKE, 2, null);
		
		
		panning_threshold_comit  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 0.7f, 
				getResources().getDisplayMetrics());
		
		// The listener returns false. Long presses are detected by the delayed Runnable in
		// onTouchEvent, not by this listener.
		setOnLongClickListener(new OnLongClickListener() {
		      @Override
		      public boolean onLongClick(View p1) {
		    	  return false;
		      }
		});

		
		// Runs only at the first layout, because it removes itself at the end. The renderer gets
		// the plot size left after all paddings, the saved state is loaded, and the view is panned
		// by the full data length toward the last day. Example: width 1080 with mLeftPadding 90
		// and mX_PADDING 40 gives an X axis of 1080 - (50 + 90 + 40) = 900 px.
		addOnLayoutChangeListener(new OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View view, int paramInt1,
					int paramInt2, int paramInt3, int paramInt4,
					int paramInt5, int paramInt6, int paramInt7, int paramInt8) {
				
				float xAxisLangth = getWidth() - (mR_PADDING + mLeftPadding + mX_PADDING);
				float yAxisLangth = getHeight() - (mYTPaddingWithLabel + mB_PADDING + mY_PADDING);
				
				mRenderer.setDimensions(yAxisLangth, xAxisLangth);
				
				loadData();
				
				mRenderer.setPann(mRenderer.getDaysOfData() * 
								mRenderer.getHorizontalTic());
				removeOnLayoutChangeListener(this);
			}});
	}
	
	@Override
	public float getDataXPadding() {
		return mX_PADDING;
	}
	
	/**
	 * Runs 130 ms after a press, and only if the finger has not moved past the pan threshold or
	 * lifted. It enters selection mode and reports the date under the finger. It also stops the
	 * parent from stealing the drag, so horizontal moves keep choosing dates.
	 */
	protected void longClickEvent() {
		if (pointing) {
			mSelectionMode = true;
			pointingEvents(mPreviousePoint.x, mPreviousePoint.y);
			invalidate();
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}
	
	/**
	 * A different X axis span resets zoom and pann. loadData later compares the same span with the
	 * saved one.
	 */
	public void initHistogramCanvas(HistogramRendererDemo renderer, int totalSpan) {
		mRenderer = renderer;
		renderer.init();
		
		// A different span than the current one resets zoom and pann.
		if (mRenderer.getXAxisSpan() != totalSpan) {
			mRenderer.setScailX(1);
			mRenderer.setPannPannercent(0);
		}
		
		invalidate();
	}

	/**
	 * x is in data coordinates, so the check adds the left offsets before comparing with the view
	 * width.
	 */
	@Override
	public boolean isPointOnGraphFromRight(float x) {
		return  mLeftPadding + mX_PADDING + x <= getWidth();
	}
	
	@Override
	public float getMaxHorizontalTic() {
		return max_threshold;
	}
	
	@Override
	public float getSelectionRadius() {
		return mSelectionRadius;
	}
	
	@Override
	public void redraw() {
		invalidate();
	}
	
	@Override
    protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mCanvas = canvas;
		if (mRenderer != null && mRenderer.getDaysOfData() > 0) {
			calcMonthLableSize();
			mRenderer.drawDateMarkers();
			mRenderer.drawXAxisTicks();
			mRenderer.drawXAxis();
			mRenderer.drawYAxisTicks();
			mRenderer.drawYAxis();
			if (mCurrentMotionEvent != null) {
				drawSelectionArea(mCurrentMotionEvent.x, mCurrentMotionEvent.y);
			}
			mCanvas.save();
        	mCanvas.clipRect(mLeftPadding + mLine.getStrokeWidth() / 2, 0,  getWidth(), getHeight());
			mRenderer.drawPoints();
			mCanvas.restore();
			
			if (mCurrentMotionEvent != null) {
				drawSelectionPerimiter(mCurrentMotionEvent.x, mCurrentMotionEvent.y);
			}
		} else {
			drawNoData();
		}
		
		mCanvas = null;
	}
	
	private void calcMonthLableSize() {
	}
	
	@Override
	public void drawYAxis(float startY, float endY) {
		// Plot y values are measured up from the bottom of the data area, so the bottom paddings
		// are added before flipping to canvas y.
		float yStart = convertYToCanvasY(mB_PADDING + mY_PADDING + startY);
		float yEnd = convertYToCanvasY(mB_PADDING + mY_PADDING + endY);
		
		// Draw Y axis
		mCanvas.drawLine(mLeftPadding, 
				  yStart, 
				  mLeftPadding,
				  yEnd,
				  mLine);	
	}
	
	@Override
	public boolean performClick() {
	    return super.performClick();
	}
	
	@Override
	public void drawSelectionArea(float x, float y) {
	}
	
	@Override
	public void drawSelectionPerimiter(float x, float y) {
	}

	/**
	 * Clamps a data-coordinate x to the range the date lookup can map. The left limit is half a
	 * tic minus the X padding; the right limit is the data width plus tic/1.8. Example: tic 20 and
	 * X padding 18 give a left limit of 10 - 18 = -8.
	 */
	protected float changeEx(float pointEx) {
	 	if (pointEx > getWidth() + (mRenderer.getHorizontalTic() / 1.8f ) - (mLeftPadding + mX_PADDING + mR_PADDING)) {
	 		pointEx = getWidth() + (mRenderer.getHorizontalTic() / 1.8f ) - (mLeftPadding + mX_PADDING + mR_PADDING);
	 	}
	 	float pix = mRenderer.getHorizontalTic() / 2;
	 	if (pointEx < pix - getDataXPadding()) {
	 		pointEx = pix - getDataXPadding();
	 	}
	 	return pointEx;
	}
	
	/**
	 * commit writes the preferences synchronously. loadData reads these three values back.
	 */
	public void save() {
		Context context = getContext();
		SharedPreferences prefs = 
				context.getSharedPreferences(
			      APP_SAVE_HISTOGRAM_SETTINGS_KEY, Context.MODE_PRIVATE);
		
		  Editor editor = prefs.edit();
		  editor.putFloat(SAVE_PANN_KEY, mRenderer.getPannPannercent());
		  editor.putFloat(SAVE_ZOOM_KEY, mRenderer.getScailX());
		  editor.putFloat(SAVE_TOTAL_SPEN_KEY, mRenderer.getXAxisSpan());
		  editor.commit();
	}
	
	/**
	 * Flips a y measured up from the view's bottom into canvas y, which grows downward.
	 */
	protected float convertYToCanvasY(float plotY) {
		return getHeight() - plotY;
	}
	
	/**
	 * Runs after init and overrides the year brush, both top paddings and the header height.
	 * mYTPaddingWithLabel is therefore rebuilt from these values: 6 dip plus 12 dip plus the
	 * height of "XXXX" at 14 sp.
	 */
	private void initDemo() 
	{
		mComplianceBandRoundedCornerValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, 
                getResources().getDisplayMetrics());
		
		mAutoPannTickMin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, 
                getResources().getDisplayMetrics());
		
		mComplianceAreaDemo = CanvasPaintBrushFactory.createBrush(getResources().
				getColor(R.color.compliance_band_shade_green), Style.FILL_AND_STROKE, 1, 55, null); 
				
		mComplianceAreaDemoText = CanvasPaintBrushFactory.createBrush(getResources().
				getColor(R.color.green), Style.FILL, 2, null); 
		
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, 
				getResources().getDisplayMetrics());
		mComplianceAreaDemoText.setTextSize(textSize);
		
		mComplianceShadeAreaDemo = CanvasPaintBrushFactory.createBrush(getResources().
				getColor(R.color.compliance_band_green), Style.FILL_AND_STROKE, 1, null); 
		
		mYTPaddingWithLabel = mYTPaddingWithLabel * 2;
		
		mWeekendAreaBrush = CanvasPaintBrushFactory.createBrush(getResources().
				getColor(R.color.gray), Style.FILL, 1, 30, null);
		
		mAxisTicLableBrushSelected = CanvasPaintBrushFactory.createBrush(getResources().
				getColor(R.color.black), Style.FILL_AND_STROKE, 5, null);
		
		mLableBrushSelected = CanvasPaintBrushFactory.createBrush(getResources().
				getColor(R.color.black), Style.FILL, 2, null);
		
		float mLableBrushSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, 
				getResources().getDisplayMetrics());
		mLableBrushSelected.setTextSize(mLableBrushSize);
		
		mTPaddingYear = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, 
				getResources().getDisplayMetrics());
		
		mTPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, 
				getResources().getDisplayMetrics());
		
		mTextYearBrush = CanvasPaintBrushFactory.createBrush(getResources().
				getColor(R.color.gray), Style.FILL, 2, null);
		float textSize2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, 
				getResources().getDisplayMetrics());
		mTextYearBrush.setTextSize(textSize2);
		
		mTextYearBrush.getTextBounds("XXXX", 0, 4, mBounds);
		float yearLableHeight = mBounds.height();
		
		mYTPaddingWithLabel = mTPaddingYear + mTPadding + yearLableHeight;
	}
	
	@Override
	public void drawDateRange(DateTime date1, DateTime date2) {
		if (getSelectedDate() != null) {
			return;
		}
		
		Resources res = getResources();
		
		String retString = null;
		
		String rangeFormat = res.
				getString(R.string.date_range_string_format);
		
		int year1 = date1.getYear();
		int year2 = date2.getYear();
		
		int month1 = date1.getMonthOfYear();
		int month2 = date2.getMonthOfYear();
		
		int day1 = date1.getDayOfMonth();
		int day2 = date2.getDayOfMonth();
		
		if (year1 == year2) {
			if (month1 == month2 && year1 == year2) {
				
				if (day1 == day2 && month1 == month2 && year1 == year2) {
					// A single day, e.g. 20 May 2015
					retString = date1.toString(res.
							getString(R.string.full_date_without_week_format));
				} 
				else {
					// Days of the same month, e.g. 1 - 14 May 2015
					String restOfTheDateRangeString = String.format(rangeFormat, 
							date1.toString(res.
							getString(R.string.date_range_day)), 
							date2.toString(res.
							getString(R.string.date_range_day)));
					
					retString = String.format(date1.toString(res.
					getString(R.string.date_range_month_year)), 
					restOfTheDateRangeString);
				}
				
			} 
			else {
				// Days of the same year, e.g. 20 May - 23 July 2015
				String restOfTheDateRangeString = String.format(rangeFormat, 
															    date1.toString(res.
															    		getString(R.string.date_range_day_month)), 
															    date2.toString(res.
															    		getString(R.string.date_range_day_month)));
				
				retString = String.format(date1.toString(res.
						getString(R.string.date_range_year)), 
						restOfTheDateRangeString);
			}
		} 
		else {
			// Different years, e.g. 31 Dec 2014 - 1 Jan 2015
			retString = String.format(rangeFormat, date1.toString(res.
					getString(R.string.condensed_date_format)), 
					date2.toString(res.
					getString(R.string.condensed_date_format)));
		}
		
		// Text bounds give the width used to centre the string. Half the text height is added
		// below the top padding to place the baseline.
		mTextYearBrush.getTextBounds(retString, 
							0, retString.length(), 
							mBounds);
		
		mCanvas.drawText(retString, 0, retString.length(), 
				(getWidth()/2) - (mBounds.width()/2),
				mTPaddingYear + (mBounds.height() / 2), 
				mTextYearBrush);
	}
	
	@Override
	public void drawCalendarComplianceBand(
					ComplianceLimits limits, float startX, 
					float lowerY, float endX, float upperY)
	{	
		// The band reaches half a tic beyond the first and last days, so it covers whole day
		// columns.
		float left8 = mLeftPadding + mX_PADDING + startX - mRenderer.getHorizontalTic() / 2;
		float right8 = mLeftPadding + mX_PADDING + endX + mRenderer.getHorizontalTic() / 2;
		
		// How far the band starts left of the Y axis
		float leftOverflow = mLeftPadding > left8 ? mLeftPadding - left8 : 0;
		
		if (0 > left8) {
			left8 = 0;
		}
		// The right edge is clamped to one tic past the view width, so a far-off end point does
		// not produce a huge rectangle.
		if (getWidth() + mRenderer.getHorizontalTic() < right8) {
			right8 = getWidth() + mRenderer.getHorizontalTic();
		}
		
		float top8 = convertYToCanvasY(mB_PADDING + mY_PADDING + lowerY);
		float bottom8 = convertYToCanvasY(mB_PADDING + mY_PADDING + upperY);
		float roundedCornerVal = mComplianceBandRoundedCornerValue;
		mCanvas.save();
		// Clips to the area right of the Y axis, inset 1 px vertically, so the rounded ends never
		// draw over the axis labels.
		mCanvas.clipRect(mLeftPadding, top8 + 1, getWidth(), bottom8 - 1);
		
        // The float-coordinate drawRoundRect was added in API 21; older versions get a square
        // band.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	mCanvas.drawRoundRect(left8, top8, right8, bottom8, roundedCornerVal, roundedCornerVal, mComplianceAreaDemo);	
        } else {
        	mCanvas.drawRect(left8, top8, right8, bottom8, mComplianceAreaDemo);	
        }
        
        mCanvas.restore();
		// The gradient patch starts where the band would have started, not below 0, and ends at
		// the Y axis. Example: mLeftPadding 80 and a band left of 50 give an overflow of 30, so
		// the patch spans x 50 to 80.
		float left9 = mLeftPadding - leftOverflow <= 0 ? 0 : mLeftPadding - leftOverflow;
		float top9 = top8;
		float right9 = mLeftPadding;
		float bottom9 = bottom8;
		
		// Fade the band out towards the Y axis labels
		LinearGradient shade2 = new LinearGradient(left9, top9 + (bottom9 -  top9)/2, right9, top9 + (bottom9 -  top9)/2,
				Color.WHITE, getResources().getColor(R.color.compliance_band_shade_green),
				TileMode.CLAMP);
		mComplianceShadeAreaDemo.setShader(shade2);

		mCanvas.drawRect(new RectF(left9, top9, right9, bottom9), mComplianceShadeAreaDemo);
	}
	
	@Override
	public void drawPoint(HistogramPointTypes type, float dayIndexOnGraphView, float pointY) {
		// Dot radius is a third of the day tic, clamped to between 0.2 mm and 1.2 mm, so dots stay
		// visible when zoomed out and never grow too large when zoomed in.
		float ajustedPontSize = mRenderer.getHorizontalTic() / 3;
		
		ajustedPontSize = ajustedPontSize < mDataPointMinSize ? mDataPointMinSize : ajustedPontSize;
		ajustedPontSize = ajustedPontSize > mDataPointMaxSize ? mDataPointMaxSize : ajustedPontSize;
		
		float left =  mLeftPadding + mX_PADDING + dayIndexOnGraphView;
		float bottom = convertYToCanvasY(mB_PADDING + mY_PADDING + pointY);

		// Points past the right edge are skipped. The clip in onDraw only trims the left side.
		if (left > getWidth()) {
			return;
		}
		
		// A white stroke ring 0.5 px larger is drawn first, and the filled dot is drawn over it.
		mCanvas.drawCircle(left, bottom, 
				ajustedPontSize + 0.5f, mEventHilight);
		
		mCanvas.drawCircle(left, bottom, ajustedPontSize,
				mEventBrush[type.
				            	getColor().
				            	value()][0]);// FILL style
	}
	
	@Override
	public void drawXAxisTicks(float startY, float endY, float dayIndexOnGraphView, DateTime date) {
		
		float x = mLeftPadding + mX_PADDING + dayIndexOnGraphView;
		
		float yStart = convertYToCanvasY(mB_PADDING + mY_PADDING + startY);
		
		boolean isSelected = false;
		
		DateTime selectedDate = getSelectedDate();
		
		// A day past the right edge is never treated as selected, so its label is not drawn off
		// screen.
		if (selectedDate != null && isDatesEqual(selectedDate, date) &&
				(x <= getWidth())) {
			isSelected = true;
		}
		
		String txt = "XX";
		mXAxisTicLableBrush.getTextBounds(txt, 0, txt.length(), mBounds);
			
		// The weekly view shows the day number under every tic
		if (mViewType == DisplayType.WEEK &&
				!isSelected)
		{
			mXAxisTicLableBrush.getTextBounds(date.getDayOfMonth() + "",
					0, (date.getDayOfMonth() + "").length(),
					mBounds);
			
			float txtx = x - (mBounds.width()/2);
			mCanvas.drawText(date.getDayOfMonth() + "",
					0, (date.getDayOfMonth() + "").length(),
					txtx, yStart - 5, mXAxisTicLableBrush);
		}
		
		float yEnd = convertYToCanvasY(mB_PADDING + mY_PADDING + endY);	

		mLinePath.reset();
		mLinePath.moveTo(x, yStart);
		mLinePath.lineTo(x, yEnd);
		mCanvas.drawPath(mLinePath, mDayLine);
		
		
		// Draw selected days vertical line. (as opposed to the regular mCanvas.drawLine that applies for all days)
		if (isSelected)
		{
			// The heavy line runs from the tic's top end down to the bottom of the data area.
			float yEndHeight = getHeight() - (mB_PADDING + mY_PADDING);
			
			String str = getFormatedFullDate(getResources(), date);
			mLableBrushSelected.getTextBounds(str, 0, str.length(), mBounds);
			float stringCenter = (mBounds.width() / 2);

			final int labelMargin = 8;
			
			float fourteenDp = TypedValue.applyDimension(
				     TypedValue.COMPLEX_UNIT_DIP,
				     14,getResources().getDisplayMetrics());
			
			float lableBrushLeftX = (x - stringCenter - labelMargin);
			float lableBrushLeftY = mBounds.height() + 3 + fourteenDp;
			
			// Keep the selected date string inside the screen boundaries.
			if (getWidth() < (x + stringCenter + labelMargin)) {
				lableBrushLeftX = getWidth() - (mBounds.width() + labelMargin*2);
			} else if (lableBrushLeftX < 0 ) {
				lableBrushLeftX = 0;
			}
			
			mCanvas.drawLine(x, yEnd, 
					  x, yEndHeight, 
					  mAxisTicLableBrushSelected);
			mCanvas.drawText(str, 
					lableBrushLeftX + labelMargin/2, 
					lableBrushLeftY - labelMargin*2,  
					mLableBrushSelected);
		}
	}

	/**
	 * Compares calendar days by formatting both dates, so different times on the same day count as
	 * equal. Two nulls are equal; one null is not equal to a date.
	 */
	private boolean isDatesEqual(DateTime date1, DateTime date2) {	
		if (date1 == null || date2 == null) {
			return date1 == date2;
		}
		
		return date1.toString("YYYY/MM/dd").equals(
							date2.toString("YYYY/MM/dd"));
	}
	
	private void drawHowerlyDotedVerticalLine(float x, float yEnd, float yStart) {
		float singleHourTic = (yEnd - yStart) / 24;
		
		for (int hour = 1; hour <= 24; hour++) {
			if (hour % 2 == 0) {
				mCanvas.drawLine(x, 
								  yStart, 
								  x,
								  yStart + singleHourTic, 
								  mDayLine);
			}
			yStart += singleHourTic;
		}
	}
	
	@Override
	public void drawYAxisTicks(float minutesOfDay, float yPos, float tic, float mid) {
		float ytic = convertYToCanvasY(mB_PADDING + mY_PADDING + yPos);
		
		int hour = (int) (minutesOfDay / 60) ;
		String hourMark = null;
		
		if (DateFormat.is24HourFormat(getContext())){
			hourMark = (hour + ":00");
		} else {
			String amPm = 	hour < 24 && hour >= 12 ? getContext().getResources().getString(R.string.time_pm) :
							getContext().getResources().getString(R.string.time_am);
		
		
			hour = hour >= 12 ? hour - 12 : hour;
			
			hour = hour == 0 ? 12 : hour;
			hourMark = (hour + ":00" + amPm);
		}
		
		mAxisTicLableBrush.getTextBounds("0", 0, 1, mBounds);
		// Single-digit hours are shifted right by the width of one "0", so the labels line up on
		// the right.
		int zeroPadding = hour < 10 ? mBounds.width() : 0;
		
		mCanvas.drawText(hourMark, 0 + zeroPadding, ytic + mBounds.height()/2, mAxisTicLableBrush);
	}
	
	@Override
	public void drawNoData() {
	}
	
	@Override
	public void drawCalendarSunday(float dayIndexOnGraphView, float endY, float startY, DateTime date) {
		float xFrom = mLeftPadding + mX_PADDING + dayIndexOnGraphView;
		
		float yTo = convertYToCanvasY(mB_PADDING + mY_PADDING + endY);	
		
		if (mViewType == DisplayType.MOMTH) // day labels are only shown in the monthly view
		{
			String txt = Integer.toString(date.getDayOfMonth());
			mXAxisTicLableBrush.getTextBounds(txt, 0, txt.length(), mBounds);
			int txtSize = mBounds.width();
			// X Axis labels i.e. date tics
			float leftPadding = mLeftPadding;
			float xFromForDraw = xFrom - txtSize/2;
			if ((leftPadding) <= xFromForDraw) {
				mCanvas.drawText(txt, xFromForDraw, yTo - 5, mXAxisTicLableBrush);
			}
		}
	}

	@Override
	public void drawCalendarWeekend(float left, float bottom, float right, float top) {
		left-= mRenderer.getHorizontalTic() / 2;
		right+= mRenderer.getHorizontalTic() / 2;
		
		left = (left < -getDataXPadding()) ? -getDataXPadding() : left;
		float leftPath = mLeftPadding + mX_PADDING + left;
		float topPath = convertYToCanvasY(mB_PADDING + mY_PADDING + top);

		float rightPath = mLeftPadding + mX_PADDING + (right < -getDataXPadding()? -getDataXPadding(): right);
		float bottomPath = convertYToCanvasY(mB_PADDING + mY_PADDING + bottom);
		mCanvas.drawRect(leftPath, topPath, rightPath, bottomPath, mWeekendAreaBrush);
	}
	
	@Override
	public void drawCalendarSaturday(float startY, float endY, float dayIndexOnGraphView, DateTime date) {
		
	}
	
	@Override
	public void drawCalendarYear(float startY, float endY, float start, float end, int year) {
		
	}
	
	@Override 
	public void drawCalendarMonth(float startY, float endY, float start, float end, int i, int currentMonth) {
		
	}
	
	@Override
	public void drawXAxis(float startY, float endY) {
	
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		performClick();
		
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Posted on every ACTION_DOWN. longClickEvent checks pointing, so a press that moved
			// or lifted within 130 ms does nothing.
			Handler mHandler = new Handler();
			
			// Treat a press held for longClickDuration as a long click
			mHandler.postDelayed(new Runnable() {
			      public void run() {
			    	  longClickEvent();
			      }
			  }, 
			  longClickDuration);
		}

		PointF mAuxMotionEvetn = null;
	      switch (event.getActionMasked()) {
	      case MotionEvent.ACTION_DOWN:
	    	  
	    	    pointing = true;
	    	    
	            distanceTraveled = 0;
	            
	            mPreviousePoint = new PointF(event.getX(), event.getY());
	            
	            pointingEvents(mPreviousePoint.x, mPreviousePoint.y);
	            
	            break;
	            
	      case MotionEvent.ACTION_POINTER_UP:
	            // Only a change from two pointers to one is handled. That change passes the
	            // remaining pointer's position on to the zoom/pan code.
	            if (event.getPointerCount() > 2) {
	                  break;
	            }
	            
	            // Continue with the pointer that stays down
	            if (event.getActionIndex() == 0) {
	                  mAuxMotionEvetn = new PointF(event.getX(1), event.getY(1));
	            } else {
	                  mAuxMotionEvetn = new PointF(event.getX(0), event.getY(0));
	            }
	            break;
	            
	      case MotionEvent.ACTION_MOVE:
	    	    PointF currentPoint = new PointF(event.getX(), event.getY());     
	            distanceTraveled += MedicZoomPann.
	            		getSpacing(mPreviousePoint, currentPoint);
	            
	            mPreviousePoint = currentPoint;
	            
	            if (distanceTraveled >= panning_threshold_comit) { 
	            	pointing = false;
	            }
	            
	            pointingEvents(mPreviousePoint.x, mPreviousePoint.y);
	            
	            break;
	            
	      case MotionEvent.ACTION_UP:
	    	    pointing = false;
	    	    break;
	            
	      case MotionEvent.ACTION_CANCEL:
	      case MotionEvent.ACTION_OUTSIDE:
	    	    pointing = false;
	            break;
	      }
		
		if (mAuxMotionEvetn == null) {
			mAuxMotionEvetn = new PointF(event.getX(), event.getY());
		}
		
		float x = 0;
		
		// With two or more pointers, the distance between the first two is passed as the pinch
		// spacing. Otherwise the spacing is 0.
		if (event.getPointerCount() >= 2) {
			x = MedicZoomPann.
						getSpacing(
								new PointF(event.getX(0), event.getY(0)),
								new PointF(event.getX(1), event.getY(1)));
		}
		
		mCurrentMotionEvent = new PointF(event.getX(0), event.getY(0));
		
		if (mSelectionMode == false) {
			MedicZoomPann.onZoomPannEvent(getContext(), 
	                     mRenderer, 
	                     event.getActionMasked(), 
	                     mAuxMotionEvetn, 
	                     x);
			
			if (distanceTraveled > mTextMonthpadding) {
				pointing = false;
				dateSelected(null);
			}
			
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
	    		if (distanceTraveled < panning_threshold_comit) {
					mSelectionMode = true;
					selectedEvents(event.getX(), event.getY());
					mSelectionMode = false;
	    		} 
				
	    	}
			
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
					  event.getActionMasked() == MotionEvent.ACTION_CANCEL ||
					  event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
			MedicZoomPann.onZoomPannEvent(getContext(), 
	                     mRenderer, 
	                     event.getActionMasked(), 
	                     mAuxMotionEvetn, 
	                     x);
			selectedEvents(mAuxMotionEvetn.x, mCurrentMotionEvent.y);
			
			pointing = false;
			mSelectionMode = false;
		}

		this.invalidate();
		
		// Stops a scrolling parent from taking over the gesture while a pinch zoom is in progress.
		if (mRenderer.isZooming()) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		
		return super.onTouchEvent(event);
	}
	
	
	/**
	 * Reports the date under the finger only in selection mode, and only when it differs from the
	 * current selection. It does not set mSelectedDate itself; the callback's owner must call
	 * selectedDate, or the same date keeps being reported.
	 */
	protected void pointingEvents(float pointEx, float pointEy) {
		if (!mSelectionMode) {
			return;
		}
		float pointExCorrected = changeEx(pointEx - (mLeftPadding + mX_PADDING));
		DateTime date = mRenderer.getSelectedDate(pointExCorrected);
		DateTime datePrevious = getSelectedDate();
		
			
		if (date == null || isDatesEqual(date, datePrevious)) {
			return;
		}
		
		datePointed(date);
	}
	
	/**
	 * Same mapping as pointingEvents but without the selection-mode check. It is used for taps and
	 * for the end of a long-press drag.
	 */
	protected void selectedEvents(float pointEx, float pointEy) {
		float pointExCorrected = changeEx(pointEx - (mLeftPadding + mX_PADDING));
		DateTime date = mRenderer.getSelectedDate(pointExCorrected);
		DateTime datePrevious = getSelectedDate();

		if (date == null || isDatesEqual(date, datePrevious)) {
			return;
		}
		
		dateSelected(date);
	}
	
	private void datePointed(DateTime date) {
		if (mHistogramCanvasCallback != null) {
			mHistogramCanvasCallback.dayClickedNotifier(date);
		}
	}
	
	private void dateSelected(DateTime date) {
		if (mHistogramCanvasCallback != null) {
			mHistogramCanvasCallback.dayClickedNotifier(date);
		}
	}
	
	/**
	 * Stores the date and returns true only if the selection changed. A date on the same calendar
	 * day as the current one returns false and keeps the old instance. Passing null clears the
	 * selection.
	 */
	public boolean selectedDate(DateTime date) {
		if (mSelectedDate == null && date != null) {
			mSelectedDate = date;
			return true;
		} 
		if (mSelectedDate != null && date == null) {
			mSelectedDate = null;
			return true;
		}
		if (mSelectedDate != null && date != null &&
				!mSelectedDate.toString("YYYY/MM/dd").equals(date.toString("YYYY/MM/dd")))
		{
			mSelectedDate = date;
			return true;
		}
		
		return false;
	}
	
	private DateTime getSelectedDate() {
		return mSelectedDate;
	}
	
	public boolean isDateSelected() {
		return mSelectedDate != null;
	}
	
	public void setClickCallback(HistogramCanvasCallback histogramCanvasCallback) {
		mHistogramCanvasCallback  = histogramCanvasCallback;
	}
}
