package imc.gui.graphs.histogram_activity;

import imc.exception.ECMTimestampException;
import imc.gui.cardlayout.TagCardActivityInterface;
import imc.gui.graphs.histogram_activity.compliance.ComplianceLimits;
import imc.gui.graphs.renderer.Renderer;
import imc.tag.MedicDoseEvent;
import imc.tag.values.MedicDateTime;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;

/**
 * Renders a calendar histogram: one column per day on the X axis and the
 * time of day (in minutes) on the Y axis.
 */
public class HistogramRendererDemo extends Renderer {
	/**
	 * Fling velocity is divided by this on every friction step, so a speed of 100 drops to about
	 * 93.46, then 87.34, and so on toward zero.
	 */
	private final static float ENERTIA = (float) 1.07;

	/** one entry per day between first and last date */
	private ArrayList<DateTime> mDateMap = new ArrayList<DateTime>();

	private DateTime mFirstDate; // first day shown
	private DateTime mLastDate; // last day shown

	/**
	 * width of one day before scaling, dependent on graph width (set in
	 * setDimensions())
	 */
	private double mHorizontalTic = 1l;

	protected double mVerticalTic = 1; // height of one minute

	protected int mYmin;
	protected int mYmax;

	private int mXmin; // min values are 0
	private int mXmax;

	protected HistogramInterface mHistogramInterface;

	enum THRESHOLDS {
		NONE(0), MIN(1), DAY(2), BY_DAYLY(3), WEEKEND(4), MONTH(5), YEAR(6), MAX(
				7);

		private int mValue;

		THRESHOLDS(int v) {
			mValue = v;
		}

		public int getValue() {
			return mValue;
		}
	}

	/**
	 * TIme of day of first event 00:00 START TIME
	 */
	public DateTime getFirstDoseDate() {
		// Only the hour field is set to its minimum; the minutes, seconds and millis of the event
		// timestamp are kept.
		return getEventDataInterfase()
				.getFirstEventTimestamp()
				.hourOfDay()
				.withMinimumValue();
	}

	/**
	 * END TIME
	 */
	public DateTime getLastDoseDate() {
		return getEventDataInterfase()
				.getLastEventTimestamp()
				.hourOfDay()
				.withMaximumValue();
	}

	/**
	 * Return datetime from date map at index, or null if index is out of range
	 * 
	 * @param index
	 */
	public DateTime getCoppyOfDateAtIndex(int index) {

		if (!mDateMap.isEmpty() && index >= 0 && index < mDateMap.size()) {
			return mDateMap.get(index);
		}

		return null;
	}

	/**
	 * Return index of date in mDateMap (match depends on the time part because
	 * of equals method)
	 * 
	 * @param date
	 */
	public int getIndexOfDate(DateTime date) {
		// DateTime.equals compares the instant and the chronology, so the argument must carry the
		// same time of day and zone as the stored entry.
		return mDateMap.indexOf(date);
	}

	/**
	 * width of every day (scale dependent)
	 */
	public float getHorizontalTic() {
		return (float) (mHorizontalTic * getScailX());
	}

	/**
	 * Return rendered position of index day
	 * 
	 * @param index
	 */
	protected float getXposition(int index) {
		// With a scaled tic of 20, index 5 and pan 30, the day is drawn at 5 * 20 - 30 = 70.
		return index * getHorizontalTic() - getRealPann();
	}

	public int getDaysOfData() {
		// mXmin stays 0, so this equals mXmax, the index of the last day.
		return mXmax - mXmin;
	}

	public int getXAxisSpan() {
		return getDaysOfData() + 1;
	}

	public THRESHOLDS getSizeThresholdLevel() {
		return getSizeThresholdLevel(getHorizontalTic());
	}

	/**
	 * Compares multiples of the scaled tic with the maximum tic. With a maximum of 720 and a tic
	 * of 10, 30 * 10 = 300 < 720 gives MONTH; with a tic of 1, 720 <= 720 gives MAX.
	 */
	private THRESHOLDS getSizeThresholdLevel(float tic) {
		final float dim = mHistogramInterface.getMaxHorizontalTic();

		// NONE only when both the maximum is negative and the tic is not positive.
		if (dim < 0 && tic <= 0) {
			return THRESHOLDS.NONE;
		}

		if (720 * tic <= dim) {
			return THRESHOLDS.MAX;
		} else if (360 * tic <= dim) {
			return THRESHOLDS.YEAR;
		} else if (30 * tic < dim) {
			return THRESHOLDS.MONTH;
		} else if (4 * tic < dim) {
			return THRESHOLDS.WEEKEND;
		} else if (1 * tic < dim) {
			return THRESHOLDS.DAY;
		}
		return THRESHOLDS.MIN;
	}

	public DateTime getSelectedDate(float x) {
		int offset = 0;
		int add;
		if (getRealPann() == 0) {
			add = (int) ((getRealPann() + x + (getHorizontalTic() / 2)) / getHorizontalTic());
			if (getRealPann() % getHorizontalTic() != 0) {offset = 1;}
		} else {
			add = (int) ((getRealPann() + x - (getHorizontalTic() / 2)) / getHorizontalTic());
			if (getRealPann() % getHorizontalTic() != 0) {offset = 1;}
		}
		int index = add + offset;
		// Clamping keeps the index in 0..mXmax, which is size - 1 whenever the map is filled, so
		// the get below stays in range.
		if (index < mXmin) {
			index = mXmin;
		}

		if (index > mXmax) {
			index = mXmax;
		}

		if (mDateMap.size() > 0)
			return mDateMap.get(index);
		return null;
	}

	public HistogramRendererDemo(TagCardActivityInterface tcai,
			HistogramInterface histogramInterface) {
		super(tcai);

		mHistogramInterface = histogramInterface;

		mYmin = 0;
		// The Y axis spans the minutes of one day, 0 to 1440.
		mYmax = 24 * 60;

		mXmin = 0;
		mXmax = 0;

	}

	private void setData() {
		DateTime runner;
		int numOfDays = 0;

		// Cleared first so an invalid timestamp range leaves an empty map and mXmax 0, not stale
		// days.
		mDateMap.clear();

		mFirstDate = null;
		mLastDate = null;

		if (getEventDataInterfase().isFirstLastTimestampValid()) {
			mFirstDate = getEventDataInterfase().getLastEventTimestamp()
					.dayOfMonth().withMinimumValue();
			mLastDate = getEventDataInterfase().getFirstEventTimestamp()
					.dayOfMonth().withMaximumValue();
			mFirstDate = mFirstDate.hourOfDay().withMinimumValue();
			mLastDate = mLastDate.hourOfDay().withMaximumValue();
			numOfDays = Days.daysBetween(mFirstDate, mLastDate).getDays();

			runner = mFirstDate;
			// The inclusive bound adds numOfDays + 1 entries, so mXmax = numOfDays indexes the
			// last one.
			for (int i = 0; i <= numOfDays; i++) {
				mDateMap.add(runner);
				runner = runner.plusDays(1);
			}

		}

		mXmin = 0;
		mXmax = numOfDays;
	}

	@Override
	public void init() {
		// setDimensions() and every draw method read mXmax and the date map, so they are rebuilt
		// before the base init.
		setData();

		super.init();
	}

	@Override
	protected void setDimensions() {
		int span = 1;

		// The width is split into mXmax intervals so the last day sits on the right edge. A width
		// of 300 and mXmax 3 give a tic of 100, with days at 0, 100, 200 and 300.
		if (getXAxisSpan() > 1) {
			span = getXAxisSpan() - 1;
		}

		// With a single day the tic is 0 and every day position collapses to minus the pan.
		if (mXmax != 0) {
			mHorizontalTic = (double) getGraphWidth() / span;
		} else {
			mHorizontalTic = 0;
		}

		if (mYmax != 0) {
			// Pixels per minute. A height of 720 gives 0.5.
			mVerticalTic = (double) getGraphHeight() / (mYmax - mYmin);
		} else {
			mVerticalTic = 0;
		}
	}

	@Override
	public void setPann(float x) {
		// The argument is a delta added to the current pan.
		x = getRealPann() + x;

		// Pan is kept in 0..(scaled width - width) and stored as a percentage of the scaled width.
		// With a scaled width of 2000 and a width of 500, a request of 1600 becomes 1500 and pannX
		// becomes 75.
		final float panThreshRight = getScaledGraphWidth() - getGraphWidth();
		final float panThreshLeft = 0;

		if (x > panThreshRight) {
			x = panThreshRight;
		}

		if (x < panThreshLeft) {
			x = panThreshLeft;
		}

		this.pannX = (100 * x / getScaledGraphWidth());
	}

	@Override
	protected void doZoom(final float newZoomDistance, final float mZoomCenterX,
			final float mZoomCenterY) {
		// d is the absolute change in distance. For last 100 and new 120, d = 20, average = 90 and
		// scale = 100 / 90, about 1.11.
		final float d = newZoomDistance > lastZoomDistance ? newZoomDistance
				- lastZoomDistance : lastZoomDistance - newZoomDistance;
		final float average = newZoomDistance > lastZoomDistance ? lastZoomDistance
				- d / 2 : lastZoomDistance + d / 2;
		float scale = 1;

		scale = lastZoomDistance / average;

		/* zoom dependent drawings check */
		if (mHistogramInterface.getMaxHorizontalTic() > 0
		&& THRESHOLDS.MIN == getSizeThresholdLevel((float) (mHorizontalTic
				* scailX * scale))) {
			scale = (float) (mHistogramInterface.getMaxHorizontalTic() / scailX / mHorizontalTic);
		}

		// Shift that keeps the zoom center in place. It uses the step scale before it is combined
		// with scailX.
		final float pan = mZoomCenterX * scale - mZoomCenterX;

		scale *= scailX;
		if (scale < 1) { // minimum zoom is 1:1
			scale = 1;
		}
		// The scale is set before setPann() because the pan limits use the new scaled width.
		setScailX(scale);

		lastZoomDistance = newZoomDistance;
		setPann(pan);

	}

	@Override
	protected float enertiaFrictionModifyer(float velocity) {
		// Runs on every fling frame, so each frame also triggers a redraw.
		mHistogramInterface.redraw();

		return velocity / ENERTIA;
	}

	public void drawComplianceBands() {
		float x1, x2;
		if (getEventDataInterfase().isFirstLastTimestampValid()) {
			x1 = Days
					.daysBetween(
							mFirstDate,
							getEventDataInterfase().getFirstEventTimestamp()
									.hourOfDay().withMinimumValue()).getDays()
					* getHorizontalTic() - getRealPann();

			x2 = Days
					.daysBetween(
							mFirstDate,
							getEventDataInterfase().getLastEventTimestamp()
									.hourOfDay().withMaximumValue()).getDays()
					* getHorizontalTic() - getRealPann();

			for (ComplianceLimits cl : getEventDataInterfase()
					.getComplianceLimmits(null)) {
				mHistogramInterface.drawCalendarComplianceBand(cl, x1,
						(float) (cl.getHighTime() * mVerticalTic), x2,
						(float) (cl.getLowTime() * mVerticalTic));
			}

		}
	}

	public void drawYAxisTicks() {
		float y, x3;
		// Ticks at 0, 360, 720, 1080 and 1440 minutes.
		for (int t = mYmin; t <= mYmax; t += 6 * 60) { // every 6 hours
			y = (float) (t * mVerticalTic);
			x3 = getScaledGraphWidth() - getRealPann();
			// Lines reach at least the full graph width even when the data ends earlier.
			if (getGraphWidth() > x3) {
				x3 = getGraphWidth();
			}
			mHistogramInterface.drawYAxisTicks(t, y, mXmin, x3);
		}
	}
	
	public void drawXAxis() {
		float x = getHorizontalTic() * mXmax - getRealPann();

		if (getGraphWidth() > x) {
			x = getGraphWidth();
		}

		mHistogramInterface.drawXAxis(mXmin, x);
	}
	public void drawYAxis() {
		mHistogramInterface.drawYAxis(mYmin, (float) (mYmax * mVerticalTic));
	}
	/**
	 * Draw day ticks and, when zoomed in enough, saturday/sunday separators
	 * and weekend bands for the visible days
	 */
	public void drawXAxisTicks() {
		boolean calendar_shown;

		/* position of the current day */
		float x;

		/* [x] start of current weekend band, before start of axis by default */
		float x_1 = -mHistogramInterface.getDataXPadding();

		/* position of the previous day */
		float x_2;

		/* first visible position */
		float x_0;

		int xo = 0;
		DateTime ddt = null;

		/* calculate first visiable date */
		x_0 = getRealPann() - mHistogramInterface.getDataXPadding();
		if (x_0 < 0)
			x_0 = 0; // axess beginning offset! is stil otside visible graph
			// space
		xo = (int) (x_0 / getHorizontalTic()) + (x_0 % getHorizontalTic() == 0 ? 0 : 1)
				- 1;
		if (xo < 0)
			xo = 0;

		/* condition for calendar */
		calendar_shown = (getSizeThresholdLevel().getValue() <= THRESHOLDS.WEEKEND
				.getValue() ? true : false);

		/* starting position x for actual interval loop */
		if (calendar_shown) {
			ddt = getCoppyOfDateAtIndex(xo);
			x = getXposition(xo);
			// If the first processed day is a visible Saturday, the weekend band starts there.
			// Otherwise x_1 keeps its default left of the axis.
			if (x >= -mHistogramInterface.getDataXPadding()
					&& ddt.getDayOfWeek() == DateTimeConstants.SATURDAY)
				x_1 = x;
		}

		/* actual drawning */
		for (int i = xo; i <= mXmax; i++) {
			x = getXposition(i);
			// The loop stops only once the previous day is past the right edge, so one day beyond
			// it is still handled.
			x_2 = getXposition(i - 1);

			ddt = getCoppyOfDateAtIndex(i);
			if (ddt == null)
				continue;

			/* sunday - separator in middle */
			if (calendar_shown && x >= -mHistogramInterface.getDataXPadding())
				if (ddt.getDayOfWeek() == DateTimeConstants.SUNDAY)
					mHistogramInterface.drawCalendarSunday(x,
							(float) (mYmin), (float) (mYmax * mVerticalTic), ddt);
			/* saturday - separator on right */
			if (calendar_shown && x >= -mHistogramInterface.getDataXPadding())
				if (ddt.getDayOfWeek() == DateTimeConstants.SATURDAY) {
					mHistogramInterface.drawCalendarSaturday(x,
							(float) (mYmin), (float) (mYmax * mVerticalTic), ddt);
				}

			/* previous day is past the right edge: stop drawing */
			if (!mHistogramInterface.isPointOnGraphFromRight(x_2)) {
				/* last partial interwall witing loop boundary */
				if (ddt.getDayOfWeek() == DateTimeConstants.SUNDAY
						&& calendar_shown)
					mHistogramInterface.drawCalendarWeekend(x_1, (float) (mYmin), x,
							(float) (mYmax * mVerticalTic));
				return;
			}

			if (calendar_shown && x >= -mHistogramInterface.getDataXPadding())
				mHistogramInterface.drawXAxisTicks(mYmin, (float) (mYmax * mVerticalTic),
						x, ddt);

			// x_1 is tracked even when the calendar is hidden.
			if (ddt.getDayOfWeek() == DateTimeConstants.SATURDAY) {
				/* print last weekend before last day */
				if (i == mXmax) {
					// A Saturday on the last day gives a zero-width band.
					mHistogramInterface.drawCalendarWeekend(x, (float) (mYmin), x,
							(float) (mYmax * mVerticalTic));
				}

				/* keep weekend bounderies */
				x_1 = x;
			}

			/* sunday - interval separator on right (middle) */
			if (ddt.getDayOfWeek() == DateTimeConstants.SUNDAY
					&& calendar_shown) {
				mHistogramInterface.drawCalendarWeekend(x_1, (float) (mYmin), x,
						(float) (mYmax * mVerticalTic));
			}
		}

	}

	/**
	 * Draw months and years marks for the visible days and the visible date
	 * range
	 */
	public void drawDateMarkers() {
		if (mDateMap.size() == 0)
			return;

		int prevoius_month = 0;
		int index_of_first_date = 0;
		DateTime ddt = null;
		float x = 0;
		float x_month = 0;// last beginning position of for month
		float x_year = 0;// last beginning position of for year
		int previous_year = 0;

		DateTime print_first_date = null;
		DateTime print_last_date = null;

		x = getRealPann();
		x = x - mHistogramInterface.getDataXPadding();
		if (x < 0)
			x = 0; // axess beginning offset! is stil otside visible graph
					// space
		index_of_first_date = (int) (x / getHorizontalTic())
				+ (x % getHorizontalTic() == 0 ? 0 : 1);
		// The month and year are seeded from the day at floor(pan / tic).
		prevoius_month = getCoppyOfDateAtIndex((int)((long)getRealPann()/getHorizontalTic())).getMonthOfYear();
		previous_year = getCoppyOfDateAtIndex((int)((long)getRealPann()/getHorizontalTic())).getYear();

		boolean show_months_years = getSizeThresholdLevel().getValue() <= THRESHOLDS.YEAR
				.getValue();

		print_first_date = getCoppyOfDateAtIndex(index_of_first_date - 1 < 0 ? 0
				: index_of_first_date);
		print_last_date = getCoppyOfDateAtIndex(index_of_first_date - 1 < 0 ? 0
				: index_of_first_date - 1);

		// A single day gets one month and one year band spanning the whole width.
		if (mDateMap.size() == 1) {
			if (show_months_years) {
				mHistogramInterface.drawCalendarMonth(0, (float) (mYmin),
						getGraphWidth(), (float) (mYmax * mVerticalTic),
						prevoius_month, previous_year);
			}
			mHistogramInterface.drawCalendarYear(0, (float) (mYmin),
					getGraphWidth(), (float) (mYmax * mVerticalTic),
					previous_year);
		} else
			for (int i = index_of_first_date - 1 < 0 ? 0 : index_of_first_date - 1; i <= mXmax; i++) {
				x = getXposition(i);

				ddt = getCoppyOfDateAtIndex(i);

				/* past the right edge: close the open month and year */
				if (!mHistogramInterface.isPointOnGraphFromRight(x)) {
					if (show_months_years) {
						mHistogramInterface.drawCalendarMonth(x_month,
								(float) (mYmin), x, (float) (mYmax * mVerticalTic),
								prevoius_month, previous_year);
					}
					mHistogramInterface.drawCalendarYear(x_year, (float) (mYmin), x,
							(float) (mYmax * mVerticalTic), previous_year);
					break;
				}

				// i == mXmax forces the open year band to close at the last day.
				if (ddt.getYear() != previous_year || i == mXmax) {
					mHistogramInterface.drawCalendarYear(x_year, (float) (mYmin), x,
							(float) (mYmax * mVerticalTic), previous_year);
					previous_year = ddt.getYear();
					x_year = x;
				}

				if (ddt.getMonthOfYear() != prevoius_month || i == mXmax) {
					if (show_months_years) {
						mHistogramInterface.drawCalendarMonth(x_month,
								(float) (mYmin), x, (float) (mYmax * mVerticalTic),
								prevoius_month, previous_year);
						// Updated only while months are shown, so hidden months are not tracked.
						prevoius_month = ddt.getMonthOfYear();
						x_month = x;
					}
				}

				/* last date that is still visible */
				print_last_date = ddt;
			}
		// Always drawn, including after an early break.
		mHistogramInterface.drawDateRange(print_first_date, print_last_date);
	}

	public void drawPoints() {
		/**
		 * loop variables
		 */
		int first_index;
		DateTime point_date_time = null;
		float x = 0;
		float x_padding;

		x_padding = mHistogramInterface.getDataXPadding(); // maximum visible
															// charts point
															// padding

		x = getRealPann();
		x = x - x_padding;
		if (x < 0)
			x = 0; // axess beginning offset! is stil otside visible graph
					// space
		first_index = (int) ((long) x / getHorizontalTic())
				+ (x % getHorizontalTic() == 0 ? 0 : 1);
		first_index = first_index - 1 < 0 ? 0 : first_index - 1;

		for (int i = first_index; i <= mXmax; i++) {
			/* for all requested indexes */
			x = getXposition(i);
			point_date_time = getCoppyOfDateAtIndex(i);// next point

			if (!mHistogramInterface.isPointOnGraphFromRight(x)) {
				break; // optimisation
			}

			drawPointsOnDay(point_date_time, x);
		}
	}

	private void drawPointsOnDay(DateTime ddt, float x) {
		int shapes = HistogramPointTypes.HistogramPointShape.values().length;
		int styles = HistogramPointTypes.HistogramPointBrushStyle.values().length;
		// Number of shape and style combinations. With 4 shapes and 3 styles, 12 combinations, so
		// type index 13 maps to 1.
		int ctype = shapes * styles;

		ArrayList<MedicDoseEvent> events = getEventDataInterfase()
				.getEventsOnDay(ddt.getYear(), ddt.getMonthOfYear(),
						ddt.getDayOfMonth());

		if (events == null)
			return;

		// Iterates from the last event to the first, so earlier events are drawn after later ones.
		for (int i = events.size() - 1; i >= 0; i--)

			try {

				MedicDoseEvent e = events.get(i);

				MedicDateTime et = new MedicDateTime(e.getTimestamp());
				DateTime ed = et.getDateTime();
				/* minute of day */
				float Y_MIN = (ed.getHourOfDay() * 60 + ed.getMinuteOfHour() + ed
						.getSecondOfMinute() / 60f);
				HistogramPointTypes.HistogramPointBrushColor color;
				switch (getEventDataInterfase().getCompliance(e)) {
				case COMPLIANT:
					color = HistogramPointTypes.HistogramPointBrushColor.COMPLIANT;
					break;
				case NOT_COMPLIANT:
					color = HistogramPointTypes.HistogramPointBrushColor.NONCOMPLIANT;
					break;

				default:
					color = HistogramPointTypes.HistogramPointBrushColor.COMPLIANCE_NOT_APPLICABLE;
					break;
				}

				HistogramPointTypes hpt = new HistogramPointTypes(getEventDataInterfase()
						.getMedicationTypeIndex(e) % ctype, color);

				mHistogramInterface.drawPoint(hpt, x, (float) (Y_MIN
						* mVerticalTic));

			} catch (ECMTimestampException e1) {
				e1.printStackTrace();
			}
	}

}
