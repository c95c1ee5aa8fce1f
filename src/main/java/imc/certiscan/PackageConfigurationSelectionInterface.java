package imc.certiscan;

import imc.data_store.MedicationSelectionEntry;

import java.util.ArrayList;

/**
 * What a screen offers its medication filter (PackageConfigurationSelectionDialog). A null
 * selected indicator means all medications are shown.
 */
public interface PackageConfigurationSelectionInterface {
    String getSelectedMedicationTypeIndicator();
    String getSelectedMedicationTypeLabel();
    ArrayList<String> getMedicationTypeIndicatorsAvailable();
    ArrayList<MedicationSelectionEntry> getMedicationSelectionEntryFromMedicationTypeIndicator(String medicationTypeIndicator);
    String getMedicationTypeByMedicationTypeIndicators(String medicationTypeIndicator);

    void selectedAllMedicationTypeIndicators(boolean recalculate);
    void selectedMedicationTypeIndicator(String medicationTypeIndicator);
    void deselectedMedicationTypeIndicator(String medicationTypeIndicator);
    void recalculateCompliance();
}
