/*
 * Picks the dose configuration, treatment regimens and compliance windows that apply at a given
 * time or on a given day. Regimens are split into patient and default ones. Patient ones are
 * filtered by start and stop timestamps, where a stop of zero or less means open-ended. Default
 * ones are used only when no patient window qualifies. Day bounds come from atStartOfDay and
 * atEndOfDay in the JVM default time zone, and sortComplianceWindows orders the windows by begin
 * time.
 */
package imc.tag.utils;

import imc.compliance.treatment_regimen.ComplianceWindow;
import imc.compliance.treatment_regimen.PackageConfig;
import imc.compliance.treatment_regimen.TreatmentRegimen;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplianceUtils {

    /**
     * Walks the list in order and returns the first patient configuration whose range holds
     * checkTime, both ends inclusive, with a stop at or below zero meaning no end. Non-patient
     * configurations and those with neither bound set are not matched; the first of them is
     * returned only when nothing matches, and null comes back for a null or empty list or when
     * there is no such fallback. Example: start 100, stop 0 matches checkTime 150 but not 50.
     */
    public static PackageConfig.DoseConfiguration getDoseConfigurationAtTime(List<PackageConfig.DoseConfiguration> doseConfigurationList, long checkTime) {
      PackageConfig.DoseConfiguration doseConfiguration = null;

      if (doseConfigurationList != null && !doseConfigurationList.isEmpty()) {
        for (PackageConfig.DoseConfiguration doseConfig : doseConfigurationList) {
          long startTime = doseConfig.getStartTS();
          long stopTime = doseConfig.getStopTS();

          if (!doseConfig.isPatientRegimen() || (startTime <= 0 && stopTime <= 0)) {
            if (doseConfiguration == null) {
              doseConfiguration = doseConfig;
            }
            continue;
          }

          if (stopTime <= 0 && checkTime >= startTime) {
            return doseConfig; // current config
          } else if (checkTime <= stopTime && checkTime >= startTime) {
            return doseConfig; // past config
          }
        }
      }
      return doseConfiguration;
    }
    
    public static boolean isComplianceWindowIn(long startTS, long stopTS, long dayStart, ComplianceWindow complianceWindow) {
      // Example: dayStart 1000 plus a dose offset of 500 gives 1500, which is in for startTS 1200
      // with stopTS 0 but out for stopTS 1400.
      long doseTime = dayStart + complianceWindow.getDoseTimeInMs();
      return doseTime >= startTS && (stopTS <= 0 || doseTime <= stopTS);
    }

    public static Map<ComplianceWindow, TreatmentRegimen> getWindowTreatmentRegimenMapOnSelectedDate(List<TreatmentRegimen> treatmentRegimenList, Date date) {

      Map<ComplianceWindow, TreatmentRegimen> windowRegimenMap = new HashMap<>();
      if (treatmentRegimenList == null || treatmentRegimenList.isEmpty()) {
        return windowRegimenMap;
      }

      long startTimeCheck = atStartOfDay(date).getTime();
      long endTimeCheck = atEndOfDay(date).getTime();
      List<TreatmentRegimen> patientRegimens = new ArrayList<>();
      List<TreatmentRegimen> defaultRegimens = new ArrayList<>();
      for (TreatmentRegimen treatmentRegimen : treatmentRegimenList) {
        if (treatmentRegimen.isPatientRegimen()) {
          patientRegimens.add(treatmentRegimen);
        } else {
          defaultRegimens.add(treatmentRegimen);
        }
      }

      loop_regimen:
      for (TreatmentRegimen treatmentRegimen : patientRegimens) {
        long startTS = treatmentRegimen.getStartTS();
        long stopTS = treatmentRegimen.getStopTS();

        // Only regimens with a stop are skipped here, when they end before the day starts or begin
        // after it ends; open-ended ones are filtered window by window below.
        if ( stopTS > 0 && (stopTS < startTimeCheck || startTS > endTimeCheck)) {
          continue loop_regimen;
        }

        for (ComplianceWindow complianceWindow : treatmentRegimen.generateComplianceWindows()) {
          if (isComplianceWindowIn(startTS, stopTS, startTimeCheck, complianceWindow)) {
            // Keys follow ComplianceWindow's equals and hashCode, so a later regimen replaces an
            // earlier one for an equal window.
            windowRegimenMap.put(complianceWindow, treatmentRegimen);
          }
        }
      }

      if (windowRegimenMap.isEmpty()) { // no patient regimen matches the selected date, fall back to default regimens
        for (TreatmentRegimen treatmentRegimen : defaultRegimens) {
          for (ComplianceWindow complianceWindow : treatmentRegimen.generateComplianceWindows()) {
            // Default windows are taken without any date check.
            windowRegimenMap.put(complianceWindow, treatmentRegimen);
          }
        }
      }

      return windowRegimenMap;
    }

    public static List<ComplianceWindow> getComplianceWindowOnSelectedDate(List<TreatmentRegimen> treatmentRegimenList, Date date) {

      List<ComplianceWindow> complianceWindowList = new ArrayList<>();
      if (treatmentRegimenList == null || treatmentRegimenList.isEmpty()) {
        return complianceWindowList;
      }

      long startTimeCheck = atStartOfDay(date).getTime();
      long endTimeCheck = atEndOfDay(date).getTime();
      List<TreatmentRegimen> patientRegimens = new ArrayList<>();
      List<TreatmentRegimen> defaultRegimens = new ArrayList<>();
      for (TreatmentRegimen treatmentRegimen : treatmentRegimenList) {
        if (treatmentRegimen.isPatientRegimen()) {
          patientRegimens.add(treatmentRegimen);
        } else {
          defaultRegimens.add(treatmentRegimen);
        }
      }

      loop_regimen:
      for (TreatmentRegimen treatmentRegimen : patientRegimens) {
        long startTS = treatmentRegimen.getStartTS();
        long stopTS = treatmentRegimen.getStopTS();

        // Same date filter as the map variant, but here windows from different regimens are all
        // kept, equal ones included.
        if ( stopTS > 0 && (stopTS < startTimeCheck || startTS > endTimeCheck)) {
          continue loop_regimen;
        }

        for (ComplianceWindow complianceWindow : treatmentRegimen.generateComplianceWindows()) {
          if (isComplianceWindowIn(startTS, stopTS, startTimeCheck, complianceWindow)) {
            complianceWindowList.add(complianceWindow);
          }
        }
      }

      if (complianceWindowList.isEmpty()) { // no patient regimen matches the selected date, fall back to default regimens
        for (TreatmentRegimen treatmentRegimen : defaultRegimens) {
          complianceWindowList.addAll(treatmentRegimen.generateComplianceWindows());
        }
      }

      return complianceWindowList;
    }

    public static ArrayList<ComplianceWindow> sortComplianceWindows(ArrayList<ComplianceWindow> originComplianceWindows)
    {
      // Sorts the caller's list in place and returns the same list. Windows go by begin time with
      // day offset; equal begin times with the same medication type order by dose count, other
      // ties by window name.
      Collections.sort(originComplianceWindows, new Comparator<ComplianceWindow>()
      {
         public int compare(ComplianceWindow config1
            , ComplianceWindow config2)
         {
           if (config1.getBeginTimeInMsWithDayOffset() == config2.getBeginTimeInMsWithDayOffset() && config1.getMedicationType() == config2.getMedicationType()) {
             return config1.getDoseCount() > config2.getDoseCount() ? 1 : (config1.getDoseCount() < config2.getDoseCount() ? -1 : 0);
           }
           if (config1.getBeginTimeInMsWithDayOffset() == config2.getBeginTimeInMsWithDayOffset()){
             return config1.getWindowName().compareTo(config2.getWindowName());
           }
            // Reached only when begin times differ, so >= acts as >.
            return config1.getBeginTimeInMsWithDayOffset() >= config2.getBeginTimeInMsWithDayOffset() ? 1 : -1;
        }
      });
      return originComplianceWindows;
    }

  public static Date atEndOfDay(Date date) {
    // Calendar.getInstance uses the default time zone and locale, so both day bounds depend on the
    // JVM's settings.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // Last millisecond of the day, so comparisons with <= and >= cover the whole day.
    calendar.set(Calendar.HOUR_OF_DAY, 23);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);
    calendar.set(Calendar.MILLISECOND, 999);
    return calendar.getTime();
  }

  public static Date atStartOfDay(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime();
  }
}
