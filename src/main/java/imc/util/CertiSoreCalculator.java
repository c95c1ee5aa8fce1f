package imc.util;

import imc.cloud.api.SubjectTreatmentRegimenRecord;
import imc.compliance.treatment_regimen.ComplianceWindow;
import imc.compliance.treatment_regimen.PackageConfig;
import imc.compliance.treatment_regimen.PackageDoseRegimen;
import imc.compliance.treatment_regimen.TreatmentRegimen;
import imc.tag.MedicDoseEvent;
import imc.tag.PackageConfigLabelParser;
import imc.tag.utils.ComplianceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks regimen data by time, for packages and days that more than one regimen covers.
 */
public class CertiSoreCalculator {

    /**
     * The dose configuration of the regimen in effect when the dose was taken, chosen the way
     * MedicEventStore judges dose events. Null when no regimen's package config fits the event.
     */
    public static PackageConfig.DoseConfiguration getDoseConfig(List<TreatmentRegimen> treatmentRegimenList, MedicDoseEvent event) {
        PackageConfigLabelParser parser = new PackageConfigLabelParser(event.getConfigLabel(), event.isMedic());
        HashMap<Integer, Integer> lineMap = event.getLineMap();
        List<PackageConfig.DoseConfiguration> doseConfigs = new ArrayList<>();
        for (TreatmentRegimen regimen : treatmentRegimenList) {
            PackageConfig packageConfig = regimen.getPackageConfigByConfigLabelParser(parser, lineMap);
            if (regimen.getRegimenID() == null || packageConfig == null)
                continue;
            PackageConfig.DoseConfiguration doseConfig = packageConfig.getDoseConfiguration(new PackageDoseRegimen(event));
            if (doseConfig == null)
                continue;
            doseConfig.setStartTS(regimen.getStartTS());
            doseConfig.setStopTS(regimen.getStopTS());
            doseConfig.setRegimenID(regimen.getRegimenID());
            doseConfig.setPatientRegimen(regimen.isPatientRegimen());
            doseConfigs.add(doseConfig);
        }
        // Event timestamps are in seconds, regimen times in milliseconds.
        return ComplianceUtils.getDoseConfigurationAtTime(doseConfigs, event.getTimestamp() * 1000L);
    }

    /**
     * The compliance windows each patient regimen has on the day of date: none for a regimen that
     * has not started or has stopped by then, only those after its start on its first day, and
     * only those up to its stop on its last.
     */
    public static Map<SubjectTreatmentRegimenRecord, List<ComplianceWindow>> generateComplianceWindowsFromPatientRegimenList(List<SubjectTreatmentRegimenRecord> records, Date date) {
        Map<SubjectTreatmentRegimenRecord, List<ComplianceWindow>> map = new HashMap<>();
        for (SubjectTreatmentRegimenRecord record : records) {
            TreatmentRegimen regimen = record.getTreatmentRegimen();
            if (regimen != null)
                map.put(record, ComplianceUtils.getComplianceWindowOnSelectedDate(Collections.singletonList(regimen), date));
        }
        return map;
    }
}
