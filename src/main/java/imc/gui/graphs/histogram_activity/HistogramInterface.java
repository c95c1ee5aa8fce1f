package imc.gui.graphs.histogram_activity;

import imc.gui.graphs.histogram_activity.compliance.ComplianceLimits;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Implementations must be serializable, along with whatever they keep in fields.
 */
public interface HistogramInterface extends Serializable {

	public void drawDateRange(DateTime start, DateTime end); //The graph starts at the given time.

	public void drawNoData();
	
	/**
	 * The point type carries shape, fill or stroke style and compliance colour, and the
	 * coordinates name the centre of the point.
	 */
	public void drawPoint(HistogramPointTypes type, float centerX, float centerY);
	
	public void drawYAxis(float X, float headTopY);

	public void drawYAxisTicks(float X, float lowValue, float highValue, float totalYAxisLength);
	
	public void drawXAxis(float headValue, float leftX);
	
	public void drawXAxisTicks(float headValue, float leftX, float rightX, DateTime start);

	public float getSelectionRadius();
	
	public void redraw();
	
	public float getMaxHorizontalTic(); //Returns the maximum number of horizontal tics that can fit on the axis
	
	/**
	 * @param leftX
	 * @param rightX
	 * @param topY
	 * @param bottomY
	 * @param month - Month to draw the calendar month for.
	 * @param year - Year of that month.
	 */
	public void drawCalendarMonth(float leftX, float rightX, float topY, float bottomY, int month, int year);
	
	public boolean isPointOnGraphFromRight(float date);
	
	public void drawSelectionPerimiter(float startX, float endX);
	public void drawSelectionArea(float startX, float endX);

	/************************* The following are for the calendar YEAR *************************/

	public void drawCalendarWeekend(float x, float y, float w, float h);

	public void drawCalendarYear(float leftX, float rightX, float topY, float bottomY, int year);

	public void drawCalendarSaturday(float dateX, float minY, float maxY, DateTime day);

	public void drawCalendarSunday(float dateX, float minY, float maxY, DateTime day);

	public void drawCalendarComplianceBand(ComplianceLimits compliance, float x1, float y1, float h, float w);

	public float getDataXPadding();

}
