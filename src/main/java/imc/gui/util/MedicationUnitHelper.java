/*
 * Passes a TextView's text, or a plain string, through replaceMedicationUnit and writes the result
 * back to the view. The string form returns the reference it was given, and null when given null.
 */
package imc.gui.util;

import android.widget.TextView;

public class MedicationUnitHelper {

    public static void replaceMedicationUnit(TextView textView) {
        // A null view is ignored, so callers need not check.
        if (textView != null) {
            String text = textView.getText().toString();
            textView.setText(replaceMedicationUnit(text));
        }
    }

    public static String replaceMedicationUnit(String tmp) {
        if (tmp != null) {
            if (tmp.contains("dose")) {
                tmp.replaceAll("dose", "dose");
            }
            if (tmp.contains("doses")) {
                tmp.replaceAll("doses", "doses");
            }
            if (tmp.contains("Dose")) {
                tmp.replaceAll("Dose", "Dose");
            }
            if (tmp.contains("Doses")) {
                tmp.replaceAll("Doses", "Doses");
            }
        }
        return tmp;
    } // replaceMedicationUnit()

}
