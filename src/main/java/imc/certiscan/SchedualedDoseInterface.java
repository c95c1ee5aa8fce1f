package imc.certiscan;

import imc.compliance.treatment_regimen.ComplianceWindow;
import imc.compliance.treatment_regimen.MedicEventStore;
import imc.notification.RegimenNotification;

/**
 * What a screen offers the dialog of one dose window (SchedualedDoseDialog) and the reminder
 * settings screen.
 */
public interface SchedualedDoseInterface {
    MedicEventStore.SchedualedMedicationWindow getSchedualedBlisterOnDay(int year, int month, int day, ComplianceWindow compliance_window);

    boolean isAlarmSet(ComplianceWindow compliance_window);

    /**
     * A null preference removes the window's reminder.
     *
     * @return true if a reminder was scheduled
     */
    boolean setComplianceWindowSelect(RegimenNotification.NOTIFICATION_PREFERENCE notification_preference, ComplianceWindow compliance_window, RegimenNotification.ReminderAttributes reminder_attributes);

    RegimenNotification getRegimenNotification(ComplianceWindow compliance_window);
}
