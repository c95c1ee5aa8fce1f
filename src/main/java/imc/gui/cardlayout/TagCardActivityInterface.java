/*
 * Queries a hosting Activity implements so that cards can read event data. They cover the first
 * and last event timestamps, treatment regimens, the selected medication indicator, scheduled
 * windows and dose events for a given day, and per-event dose configuration, compliance and
 * medication index. ImcCardView reaches it by unwrapping its context to the Activity.
 */
package imc.gui.cardlayout;

import imc.compliance.treatment_regimen.MedicEventStore;
import imc.compliance.treatment_regimen.PackageConfig;
import imc.compliance.treatment_regimen.TreatmentRegimen;
import imc.compliance.types.ComplianceUnitType;
import imc.gui.graphs.histogram_activity.compliance.ComplianceLimits;
import imc.tag.MedicDoseEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public interface TagCardActivityInterface {
    boolean isFirstLastTimestampValid();
    DateTime getFirstEventTimestamp();
    DateTime getLastEventTimestamp();
    List<TreatmentRegimen> getAllTreatmentRegimen();
    String getSelectedMedicationTypeIndicator();

    ArrayList<MedicEventStore.SchedualedMedicationWindow> getSchedualedBlistersOnDay(int year, int month, int day);
    ArrayList<MedicDoseEvent> getEventsOnDay(int year, int month, int day);
    PackageConfig.DoseConfigurationRow getDoseConfig(MedicDoseEvent event);
    ComplianceUnitType getCompliance(MedicDoseEvent event);

    ArrayList<MedicDoseEvent> getEventList();
    ArrayList<ComplianceLimits> getComplianceLimmits(Date day);
    int getMedicationTypeIndex(MedicDoseEvent event);
}
