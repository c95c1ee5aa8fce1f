/*
 * Callback that CalendarView uses to draw each day cell, given its bounds, the shown month and the
 * touch highlight, and to report a tapped day.
 */
package imc.gui.graphs.calendarwidget;

import android.graphics.Canvas;

import org.joda.time.DateTime;

public interface CalendarDaySquare {

    void drawSquarePortrait(Canvas canvas, DateTime month, float left, float top, float right, float bottom, boolean selected, DateTime day);
    void drawSquareLandscape (Canvas canvas, DateTime month, float left, float top, float right, float bottom, boolean selected, DateTime day);
    void dayClickedNotifier(DateTime day);

}
