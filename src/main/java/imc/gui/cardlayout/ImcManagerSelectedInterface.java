/*
 * Callback a hosting context implements to receive the card manager's selected date.
 */
package imc.gui.cardlayout;

import org.joda.time.DateTime;

public interface ImcManagerSelectedInterface {
    void imcManagerDateSelected(DateTime dateTime);
}
