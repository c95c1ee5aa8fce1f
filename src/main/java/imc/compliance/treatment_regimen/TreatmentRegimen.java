/*
 * Builds a treatment regimen from a loosely typed key/value map, turning Integer-or-String values
 * into window names, intervals, tolerances, medication labels, per-window dose counts, flags, a
 * first-window time and package configurations. Patient regimens append "@" plus the patient
 * regimen ID to the regimen ID and to medication keys, so they stay apart from the study regimen.
 * Dose counts are nested as window index, then unique medication key, then a node holding
 * medication type, count and window name. generateComplianceWindows walks that nesting in
 * ascending window order and emits one ComplianceWindow per dose. IsPackageSetupMatch picks the
 * package configuration that fits a parsed config label and line map.
 */
package imc.compliance.treatment_regimen;

import imc.tag.PackageConfigLabelParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class TreatmentRegimen implements Serializable {
    // Keys read from the constructor's input map; the names, intervals, tolerances and per-window
    // regimen sections are keyed by window index as a decimal string.
    private static final String REGIMEN_ID = "id";
    private static final String VERSION = "ver";
    private static final String MEDICATION_LABEL = "med_labels";
    private static final String WINDOW_INTERVALS_MAP = "win_intvls";
    private static final String WINDOW_NAMES_MAP = "win_names";
    private static final String REGIMEN_MAP = "regimen";
    private static final String DESCRIPTION = "desc";
    private static final String ADJUSTABLE = "adjustable";
    private static final String FIRST_WINDOW_TIME = "win0_time";
    private static final String WINDOW_TOLORANCE_MAP = "win_tols";
    private static final String PACKAGE_CONFIGURATION = "pack_conf";
    private static final String COMPLIANCE_ENABLED = "comp_enable";
    private static final String FIXED_WINDOW = "fix_win";

    // Upper bound applied to each parsed per-window dose count, so one entry can never expand into
    // more than 100 compliance windows.
    private static final int max_dose_number = 100;

    // Filled from the map in the constructor and read while building the dose windows, so each
    // dose node carries its window's name, or null if it has none.
    private HashMap<Integer, String> mWindowIndexNameMap = new HashMap<>();
    private HashMap<Integer, Integer> mWindowIndexIntervalMap = new HashMap<>();
    private HashMap<Integer, Integer> mWindowIndexToleranceMap = new HashMap<>();
    // Keyed by the unique medication indicator, which is the patient-suffixed form for patient
    // regimens, and valued by medication type.
    private HashMap<String, String> mMedicationLabelMap = new HashMap<>();
    // Keyed by the package name taken from the package configuration section.
    private HashMap<String, PackageConfig> mPackageConfigurations = new HashMap<>();
    private String patientRegimenDBID = "";
    private long startTS;
    private long stopTS;
    // Window index to medication key to dose count, filled only by the constructor.
    private DoseWindows mDoseRegimens = new DoseWindows();
    private String mStudy;
    private boolean isPatientRegimen;
    private String mVersion;
    private String mRegimenID;
    private String mDescription;
    private boolean mAdjustable;
    private TreatmentRegimenTime mDoseStartTime;
    private boolean mComplianceEnable;
    private boolean mIsFixedWindow;

    // For a patient regimen, type "A" with ID "7" gives "A@7"; otherwise the type is returned
    // unchanged.
    public static String generateUniqueMedicationTypeIndicator(String medicationType, boolean isPatientRegimen, String patientRegimenID) {
        return (isPatientRegimen) ? medicationType + "@" + patientRegimenID : medicationType;
    }

    // Sections are parsed in order: names and labels come before the regimen section because
    // building dose nodes looks up both. The names, intervals, tolerances, labels and package
    // configuration sections must be present. Inside a section, only NumberFormatException and
    // ClassCastException are swallowed, and they end that section's loop early, so entries read
    // before the bad one are kept and later ones are lost.
    public TreatmentRegimen(String study, Map<String, Object> map, boolean isPatientRegimen, String patientRegimenID, long startTS, long stopTS) {
        mStudy = study;
        mVersion = (String) map.get(VERSION);
        mRegimenID = (String) map.get(REGIMEN_ID);
        mDescription = (String) map.get(DESCRIPTION);
        this.isPatientRegimen = isPatientRegimen;
        this.patientRegimenDBID = patientRegimenID;
        this.startTS = startTS;
        this.stopTS = stopTS;
        // The suffix keeps the regimen ID distinct per patient regimen, and it feeds equals,
        // hashCode and every ComplianceWindow.
        if (isPatientRegimen)
            mRegimenID += "@" + this.patientRegimenDBID;

        // An Integer counts as true when it is non-zero, and a String when it is anything but "0".
        // Any other type, or no entry, leaves the flag false.
        Object adjustableObj = map.get(ADJUSTABLE);
        if (adjustableObj != null) {
            if (adjustableObj instanceof Integer)
                mAdjustable = (Integer) adjustableObj != 0;
            else if (adjustableObj instanceof String)
                mAdjustable = !adjustableObj.equals("0");
        }

        // The raw Map cast lets a value of the wrong type surface as a ClassCastException inside
        // the loop, where the catch below ends this section.
        Map<String, Object> windowNames = (Map) map.get(WINDOW_NAMES_MAP);
        try {
            for (Map.Entry<String, Object> entry : windowNames.entrySet())
                mWindowIndexNameMap.put(Integer.valueOf(entry.getKey()), (String) entry.getValue());
        } catch (NumberFormatException ignored) {
        } catch (ClassCastException ignored) {
        }

        // Interval values may be Integer or numeric String; entries of any other type are skipped
        // without ending the loop.
        Map<String, Object> windowTimes = (Map) map.get(WINDOW_INTERVALS_MAP);
        try {
            for (Map.Entry<String, Object> entry : windowTimes.entrySet()) {
                Integer windowIndex = Integer.valueOf(entry.getKey());
                Integer intervalTime = null;
                Object interval = entry.getValue();
                if (interval instanceof Integer) {
                    intervalTime = (Integer) interval;
                } else if (interval instanceof String) {
                    intervalTime = Integer.parseInt((String) interval);
                } else {
                    continue;
                }
                mWindowIndexIntervalMap.put(windowIndex, intervalTime);
            }
        } catch (NumberFormatException ignored) {
        } catch (ClassCastException ignored) {
        }

        // Same parsing as the intervals; a window with no tolerance entry later yields a null
        // tolerance in its compliance windows.
        Map<String, Object> toleranceTimes = (Map) map.get(WINDOW_TOLORANCE_MAP);
        try {
            for (Map.Entry<String, Object> entry : toleranceTimes.entrySet()) {
                Integer windowIndex = Integer.valueOf(entry.getKey());
                Integer toleranceTime = null;
                Object tolerance = entry.getValue();
                if (tolerance instanceof Integer)
                    toleranceTime = (Integer) tolerance;
                else if (tolerance instanceof String)
                    toleranceTime = Integer.parseInt((String) tolerance);
                else
                    continue;
                mWindowIndexToleranceMap.put(windowIndex, toleranceTime);
            }
        } catch (NumberFormatException ignored) {
        } catch (ClassCastException ignored) {
        }

        // Keys are stored already suffixed, so getMedicationType has to be asked with the unique
        // indicator, not with the raw label.
        Map<String, Object> medicationLabels = (Map) map.get(MEDICATION_LABEL);
        try {
            for (Map.Entry<String, Object> entry : medicationLabels.entrySet())
                mMedicationLabelMap.put(generateUniqueMedicationTypeIndicator(entry.getKey(), isPatientRegimen, this.patientRegimenDBID), (String) entry.getValue());
        } catch (NumberFormatException ignored) {
        } catch (ClassCastException ignored) {
        }

        // Unlike the other sections, a missing regimen section is allowed and leaves the dose
        // windows empty.
        try {
            HashMap<String, Object> windowRegimens = (HashMap) map.get(REGIMEN_MAP);
            if (windowRegimens != null) {
                for (Map.Entry<String, Object> entry : windowRegimens.entrySet()) {
                    Integer windowIndex = Integer.valueOf(entry.getKey());
                    for (Map.Entry<String, Object> medsPerWindow : ((HashMap<String, Object>) entry.getValue()).entrySet()) {
                        String type = medsPerWindow.getKey();
                        Integer intervalTime = null;
                        Object interval = medsPerWindow.getValue();
                        if (interval instanceof Integer)
                            intervalTime = (Integer) interval;
                        else if (interval instanceof String)
                            intervalTime = Integer.parseInt((String) interval);
                        else
                            continue;
                        // For example, a count of "150" parses to 150 and is stored as 100; zero
                        // or negative counts are kept and produce no compliance windows.
                        if (intervalTime > max_dose_number)
                            intervalTime = max_dose_number;
                        // The key is suffixed before the label lookup, which matches how the label
                        // map was keyed above.
                        type = generateUniqueMedicationTypeIndicator(type, isPatientRegimen, this.patientRegimenDBID);
                        // A repeated medication key in the same window replaces the earlier node,
                        // because the inner map is keyed by the unique indicator.
                        mDoseRegimens.add(windowIndex, getMedicationType(type), type, intervalTime, mWindowIndexNameMap.get(windowIndex));
                    }
                }
            }
        } catch (NumberFormatException ignored) {
        } catch (ClassCastException ignored) {
        }

        // Same truth rule as the adjustable flag: any String other than "0" counts as true.
        Object complianceObj = map.get(COMPLIANCE_ENABLED);
        if (complianceObj != null) {
            if (complianceObj instanceof Integer)
                mComplianceEnable = (Integer) complianceObj != 0;
            else if (complianceObj instanceof String)
                mComplianceEnable = !complianceObj.equals("0");
        }

        // Here a String is parsed as an integer, so "00" gives false, whereas the other two flags
        // would treat "00" as true.
        Object fixedWindowObj = map.get(FIXED_WINDOW);
        if (fixedWindowObj != null) {
            if (fixedWindowObj instanceof Integer)
                mIsFixedWindow = (Integer) fixedWindowObj != 0;
            else if (fixedWindowObj instanceof String)
                mIsFixedWindow = Integer.parseInt((String) fixedWindowObj) != 0;
        }

        // Expects a list whose first entry is the hour and second the minute, and ignores any
        // further entries.
        ArrayList<Object> startTimeVal = (ArrayList<Object>) map.get(FIRST_WINDOW_TIME);
        if (startTimeVal != null && !startTimeVal.isEmpty() && startTimeVal.size() >= 2) {
            Integer hour = null;
            Integer minute = null;
            Object hourObj, minuteObj;
            hourObj = startTimeVal.get(0);
            minuteObj = startTimeVal.get(1);
            if (hourObj instanceof Integer)
                hour = (Integer) hourObj;
            else if (hourObj instanceof String)
                hour = Integer.parseInt((String) hourObj);
            if (minuteObj instanceof Integer)
                minute = (Integer) minuteObj;
            else if (minuteObj instanceof String)
                minute = Integer.parseInt((String) minuteObj);
            // If either part is neither Integer nor String, no start time is set, and compliance
            // windows then start at minute 0.
            if (hour != null && minute != null)
                mDoseStartTime = new TreatmentRegimenTime(hour, minute);
        }

        // Each PackageConfig is given this regimen and the patient regimen details; this section
        // runs last, so every field above is already filled when they are built.
        HashMap<String, Object> packageConfig = (HashMap) map.get(PACKAGE_CONFIGURATION);
        for (String packageName : packageConfig.keySet()) {
            mPackageConfigurations.put(packageName, new PackageConfig(this, (HashMap) packageConfig.get(packageName), this.isPatientRegimen, this.patientRegimenDBID, packageName));
        }
    }

    // Falls back to the label itself when no mapping exists, so an unmapped key acts as its own
    // medication type.
    public String getMedicationType(String label) {
        if (mMedicationLabelMap != null && mMedicationLabelMap.containsKey(label))
            return mMedicationLabelMap.get(label);
        else
            return label;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getRegimenID() {
        return mRegimenID;
    }

    public String getDescription() {
        return mDescription;
    }

    public TreatmentRegimenTime getDoseStartTime() {
        return mDoseStartTime;
    }

    public HashMap<Integer, Integer> getWindowIndexToleranceMap() {
        return mWindowIndexToleranceMap;
    }

    public HashMap<Integer, Integer> getWindowIndexIntervalMap() {
        return mWindowIndexIntervalMap;
    }

    public PackageConfig getPackageConfig(String packageConfigID) {
        return mPackageConfigurations.get(packageConfigID);
    }

    // Checks configurations in HashMap iteration order and returns the first match, or null. If
    // several match, which one wins is not set by insertion order.
    public PackageConfig getPackageConfigByConfigLabelParser(PackageConfigLabelParser configLabelParser, Map<Integer, Integer> lineMap) {
        Collection<PackageConfig> eligibleConfigurations = mPackageConfigurations.values();
        for (PackageConfig packageConfig : eligibleConfigurations)
            if (IsPackageSetupMatch(packageConfig, configLabelParser, lineMap))
                return packageConfig;
        return null;
    }

    public DoseWindows getDoseRegimens() {
        return mDoseRegimens;
    }

    public long getStartTS() {
        return startTS;
    }

    public long getStopTS() {
        return stopTS;
    }

    public boolean isPatientRegimen() {
        return isPatientRegimen;
    }

    public String getPatientRegimenDBID() {
        return this.patientRegimenDBID;
    }


    // Window indices are sorted so offsets add up in index order, whatever order the HashMap holds
    // them in.
    public ArrayList<ComplianceWindow> generateComplianceWindows() {
        ArrayList<ComplianceWindow> complianeWindows = new ArrayList<>();
        DoseWindows doseWindows = getDoseRegimens();
        ArrayList<Integer> listOfWindow = new ArrayList<>(doseWindows.getKeySet());
        Collections.sort(listOfWindow, new SortTimeAscending());
        TreatmentRegimen.TreatmentRegimenTime doseStartTime = getDoseStartTime();
        int windowStartTimeFromStart = 0;
        // Minutes after midnight for the first window, the same for every window; a 8:30 start
        // gives 510.
        int currentWindowStartTime = (doseStartTime != null) ? doseStartTime.getHour() * 60 + doseStartTime.getMinute() : 0;
        for (Integer windowIndex : listOfWindow) {
            TreatmentRegimen.PackageConfigTypeIndexes configTypeIndexes = doseWindows.get(windowIndex);
            // Medication keys within one window follow HashMap order, so the output order inside a
            // window is not fixed.
            for (String medicationKey : configTypeIndexes.getKeySet()) {
                TreatmentRegimen.PackageConfigTypeNode windowTypeNode = configTypeIndexes.getDoseCountForWindow(medicationKey);
                // Dose numbers run from 1 to the window's count; a count of 3 yields windows
                // numbered 1, 2 and 3, each told the total 3.
                for (int jcurr = 1; jcurr <= windowTypeNode.getDoseCountForWindow(); jcurr++) {
                    ComplianceWindow complianceWindow = new ComplianceWindow(mStudy, getRegimenID(), windowIndex, medicationKey, jcurr, windowTypeNode.getMedicationType(), windowStartTimeFromStart, currentWindowStartTime, getWindowIndexToleranceMap().get(windowIndex), windowTypeNode.getDoseCountForWindow(), windowTypeNode.getWindowName(), isPatientRegimen, patientRegimenDBID);
                    complianeWindows.add(complianceWindow);
                }
            }
            // Offsets add up in ascending window order. Intervals 240 then 360 give offsets 0, 240
            // and 600. A window with doses but no interval entry adds nothing to the offset.
            Integer windowInterval = getWindowIndexIntervalMap().get(windowIndex);
            if (windowInterval != null)
                windowStartTimeFromStart += windowInterval;
        }
        return complianeWindows;
    }


    // Sorts ascending and places null indices before non-null ones.
    private class SortTimeAscending implements Comparator<Integer> {
        public int compare(Integer a, Integer b) {
            if (a != null && b != null)
                return a - b;
            else if (b == null && a != null)
                return 1;
            else if (a == null && b != null)
                return -1;
            else
                return 0;
        }
    }

    // Holds the first window's clock time as hour and minute.
    public class TreatmentRegimenTime implements Serializable {
        private int mHour;
        private int mMinute;

        public TreatmentRegimenTime(int hour, int minute) {
            mHour = hour;
            mMinute = minute;
        }

        public int getHour() {
            return mHour;
        }

        public int getMinute() {
            return mMinute;
        }

        /**
         * No zero padding is added, so 8 and 5 print as "8:5".
         */
        @Override
        public String toString() {
            return mHour + ":" + mMinute;
        }
    }

    // Maps each window index to its medication entries; the constructor fills it through add.
    public class DoseWindows implements Serializable {
        private HashMap<Integer, PackageConfigTypeIndexes> mPackageConfigInWindows = new HashMap<>();

        /**
         * Creates the window's bucket on first use, then adds or replaces the entry for this
         * unique medication indicator.
         */
        public void add(Integer windowIndex, String medicationType, String uniqueMedIndicator, Integer numberOfMeds, String windowName) {
            if (!mPackageConfigInWindows.containsKey(windowIndex))
                mPackageConfigInWindows.put(windowIndex, new PackageConfigTypeIndexes());
            mPackageConfigInWindows.get(windowIndex).add(medicationType, uniqueMedIndicator, numberOfMeds, windowName);
        }

        public PackageConfigTypeIndexes get(Integer windowIndex) {
            return mPackageConfigInWindows.get(windowIndex);
        }

        public int getSize() {
            return mPackageConfigInWindows.size();
        }

        public Set<Integer> getKeySet() {
            return mPackageConfigInWindows.keySet();
        }
    }

    // One window's medication entries, keyed by unique medication indicator.
    public class PackageConfigTypeIndexes implements Serializable {
        private HashMap<String, PackageConfigTypeNode> mDoseRegimen;

        PackageConfigTypeIndexes() {
            mDoseRegimen = new HashMap<>();
        }

        /**
         * Put overwrites, so the latest count for a given indicator in a window wins.
         */
        public void add(String medicationType, String uniqueMedIndicator, Integer numberOfMeds, String windowName) {
            mDoseRegimen.put(uniqueMedIndicator, new PackageConfigTypeNode(medicationType, numberOfMeds, windowName));
        }

        public PackageConfigTypeNode getDoseCountForWindow(String uniqueMedIndicator) {
            return mDoseRegimen.get(uniqueMedIndicator);
        }

        public int getSize() {
            return mDoseRegimen.size();
        }

        public Set<String> getKeySet() {
            return mDoseRegimen.keySet();
        }
    }

    // Holds one medication's type, dose count and window name within a window.
    public class PackageConfigTypeNode implements Serializable {
        private String mMedicationType;
        private Integer mDoseCountForWindow;
        private String mWindowName;

        PackageConfigTypeNode(String medicationType, Integer doseCount, String windowName) {
            mMedicationType = medicationType;
            mDoseCountForWindow = doseCount;
            mWindowName = windowName;
        }

        public Integer getDoseCountForWindow() {
            return mDoseCountForWindow;
        }

        public String getMedicationType() {
            return mMedicationType;
        }

        public String getWindowName() {
            return mWindowName;
        }
    }

    // The product value of the package must equal the label's medic value. When medic is non-zero,
    // the line map must fit, the generic flag must agree, and the commodity ID or an alias must
    // match. When medic is zero, the medication ID is compared with the package type, or else
    // aliases are used.
    public static boolean IsPackageSetupMatch(PackageConfig packageRegimen, PackageConfigLabelParser configLabelParser, Map<Integer, Integer> lineMap) {
        if (packageRegimen.getProduct() != configLabelParser.isMedic())
            return false;

        // A label without a commodity ID never matches, even in the branches that do not otherwise
        // use it.
        String commodityID = configLabelParser.getCommodityID();
        if (commodityID == null)
            return false;
        String packageType = configLabelParser.getMedicationID();
        String lineMapID = configLabelParser.getLineMapIdentifier();
        // The parser gives an int; only exactly 1 counts as generic.
        boolean genericFlag = configLabelParser.isGenericPackage() == 1;

        if (configLabelParser.isMedic() != 0) {
            boolean useLegacy = true;
            // When the label names a line map, only that dose configuration is checked, and if it
            // is absent the package does not match.
            if (lineMapID != null) {
                //Config label defined line ID, must adhere to it
                PackageConfig.DoseConfiguration doseConfig = packageRegimen.getDoseConfiguration(lineMapID);
                if (doseConfig == null)
                    return false;
                if (!doseConfig.isActiveLineMapEqual(lineMap))
                    return false;
                useLegacy = false;
            }
            // Without a line map ID, a match on any dose configuration's active line map is
            // enough.
            if (useLegacy) {
                //No line map defined
                //Iterate all planned doses in the package/regimen and check if any of them matches
                Collection<PackageConfig.DoseConfiguration> doseConfigs = packageRegimen.getAllDoseConfigs();
                boolean match = false;
                for (PackageConfig.DoseConfiguration doseConfig : doseConfigs) {
                    if (!doseConfig.isActiveLineMapEqual(lineMap))
                        continue;
                    match = true;
                    break;
                }
                if (!match)
                    return false;
            }

            if (genericFlag != packageRegimen.isGeneric())
                return false;

            // A direct commodity ID to package type match wins; otherwise aliases are tried.
            if (commodityID.equals(packageRegimen.getPackageType()))
                return true;
            // Aliases only count for traditional config labels, and they are compared with the
            // full config label rather than the commodity ID.
            ArrayList<String> commodityIDs = packageRegimen.getAliases();
            return commodityIDs != null && configLabelParser.isTraditionalConfigLabel() && commodityIDs.contains(configLabelParser.getConfigLabel());
        } else if (packageType != null) {
            return packageType.equals(packageRegimen.getPackageType());
        } else {
            ArrayList<String> commodityIDs = packageRegimen.getAliases();
            return commodityIDs != null && configLabelParser.isTraditionalConfigLabel() && commodityIDs.contains(configLabelParser.getConfigLabel());
        }
    }


    // Two regimens are equal when study, regimen ID, patient flag, patient regimen ID, start and
    // stop all agree. If study or regimen ID is null, the check falls through to object identity.
    @SuppressWarnings({"RedundantIfStatement", "NonFinalFieldReferencedInEquals"})
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TreatmentRegimen) {
            TreatmentRegimen that = (TreatmentRegimen) obj;
            if (that.mStudy != null && mStudy != null && that.mStudy.contentEquals(mStudy))
                if (that.getRegimenID() != null && getRegimenID() != null && that.getRegimenID().contentEquals(getRegimenID()))
                    if (this.isPatientRegimen == that.isPatientRegimen)
                        if (this.patientRegimenDBID.equals(that.patientRegimenDBID))
                            if (this.startTS == that.startTS)
                                if (this.stopTS == that.stopTS)
                                    return true;
        }
        return super.equals(obj);
    }

    // Uses the same six fields as equals, so equal regimens hash alike.
    @Override
    public int hashCode() {
        return Objects.hash(mStudy, mRegimenID, isPatientRegimen, patientRegimenDBID, startTS, stopTS);
    }
}
