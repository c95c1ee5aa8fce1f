package imc.tag;

public class PackageConfigLabelParser {
    private static final int GENERIC_PACKAGE_FLAG_MASK = 0x01;

    private String config_label;
    private int is_medic;
    private String commodityID;
    private String lineMapIdentifier;
    private String medicationID;
    private int genericPackage;

    public PackageConfigLabelParser(String configLabel, boolean isMedic) {
        // Initialization of the config label
        config_label = configLabel;
        // Kept as 1 or 0 because isMedic returns an int.
        is_medic = isMedic ? 1 : 0;

        // Default value for generic package flag based on medic
        genericPackage = isMedic ? 0 : 1; // 1 should be the default value for
                                          // eCaps

        // config label could be empty
        if (config_label == null || config_label.isEmpty()) {
            // For a null or empty label every ID stays null, and genericPackage keeps its default
            // of 0 for medics or 1 for eCaps.
            commodityID = null;
            medicationID = null;
            lineMapIdentifier = null;
            return;
        }

        // Parse the label conditional on whether it is a medic
        if (isMedic) {
            /*
             * The string before the first @# or @$ separator is always the
             * commodity ID. Medication IDs are enclosed in angle brackets and
             * generic flags are given as hexadecimal strings.
             */
            if (configLabel.contains("@#")) {
                /*
                 * Fields separated by @#: commodity ID, line map identifier
                 * and optionally a generic flag field.
                 */
                String[] labelSplit = configLabel.split("@#");
                commodityID = labelSplit[0];
                // Three or more fields mean field 2 holds the generic flag.
                if (labelSplit.length > 2) {
                    lineMapIdentifier = labelSplit[1];
                    if (lineMapIdentifier.contains("<") && lineMapIdentifier.contains(">")) {
                        /*
                         * The medication ID is enclosed in the line map
                         * identifier, the generic flag is read from the
                         * hexadecimal data in labelSplit[2].
                         */
                        genericPackage = retrieveGenericFlag(labelSplit[2]);
                        // For "C@#MAP<MED>@#3" this gives commodity ID "C", line map identifier
                        // "MAP<MED>", medication ID "MED" and generic flag 1.
                        medicationID = lineMapIdentifier.split("<")[1].split(">", -1)[0];
                    } else {
                        /*
                         * labelSplit[2] holds the generic flag, optionally
                         * followed by the medication ID in angle brackets
                         */
                        if (labelSplit[2].contains("<") && labelSplit[2].contains(">")) {
                            // For "C@#MAP@#1<MED>" the flag text is "1" and the medication ID is
                            // "MED".
                            String genericFlagInfo = labelSplit[2].split("<")[0];
                            genericPackage = retrieveGenericFlag(genericFlagInfo);
                            medicationID = labelSplit[2].split("<")[1].split(">", -1)[0];
                        } else {
                            genericPackage = retrieveGenericFlag(labelSplit[2]);
                        }
                    }
                } else {
                    // No generic flag field, the line map identifier may contain the medication ID
                    if (labelSplit.length > 1) {
                        lineMapIdentifier = labelSplit[1];
                        medicationID = getMedicationIDFromLineMapID(labelSplit[1]);
                    }
                }
            } else if (configLabel.contains("@$")) {
                /*
                 * Fields separated by @$: the fourth field, if present, holds
                 * the generic flag, optionally followed by the medication ID
                 * in angle brackets.
                 */
                String[] labelSplit = configLabel.split("@\\$");
                // The split above escapes $ because split takes a regex, where $ is an end anchor.
                commodityID = labelSplit[0];
                // Only fields 0 and 3 are read, so the line map identifier stays null in this
                // format.
                if (labelSplit.length > 3) {
                    if (labelSplit[3].contains("<") && labelSplit[3].contains(">")) {
                        String genericFlagInfo = labelSplit[3].split("<")[0];
                        genericPackage = retrieveGenericFlag(genericFlagInfo);
                        // This is a string containing med ID with brackets
                        medicationID = labelSplit[3].split("<")[1].split(">", -1)[0];
                    } else {
                        // Generic Flag section only
                        genericPackage = retrieveGenericFlag(labelSplit[3]);
                    }
                }
            } else {
                // A medic label with neither separator is taken whole as the commodity ID, angle
                // brackets included.
                commodityID = configLabel;
            }
        } else {
            /*
             * If not a medic, configLabel may have one of the following
             * formatting options:
             *
             * 1.) commodityID@#slotplacement<medicationID>
             *
             * 2.) commodityID<medicationID>
             *
             * 3.) commodityID
             */
            if (configLabel.contains("@#")) {
                // Case 1
                String[] labelSplit = configLabel.split("@#");
                commodityID = labelSplit[0];
                if (labelSplit.length > 1 && labelSplit[1].contains("<") && labelSplit[1].contains(">"))
                    medicationID = labelSplit[1].split("<")[1].split(">", -1)[0];
            } else if (configLabel.contains("<") && configLabel.contains(">")) {
                // Case 2
                String[] labelSplit = configLabel.split("<");
                commodityID = labelSplit[0];
                medicationID = labelSplit[1].split(">", -1)[0];
            } else {
                // Case 3
                commodityID = configLabel;
            }
        }

        // Empty parts become null, so callers test only for null; "@#X@#1" gives a null commodity
        // ID.
        if (commodityID != null && commodityID.isEmpty())
            commodityID = null;

        if (medicationID != null && medicationID.isEmpty())
            medicationID = null;

        if (lineMapIdentifier != null && lineMapIdentifier.isEmpty())
            lineMapIdentifier = null;
    }

    /*
     * Parses the generic flag info as a hexadecimal string and masks the
     * generic package flag; returns 0 if the string cannot be parsed.
     */
    private static int retrieveGenericFlag(String genericFlagInfo) {
        try {
            // Only the lowest bit is kept: "3" gives 1 and "2" gives 0. Text that is not hex, or
            // null, gives 0.
            return Integer.parseInt(genericFlagInfo, 16) & GENERIC_PACKAGE_FLAG_MASK;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return 0;
    }

    private static String getMedicationIDFromLineMapID(String lineMapID) {
        String[] splitString = lineMapID.split("<");

        // Exactly one '<' is needed, so "A<B<C>" gives no medication ID.
        if (splitString.length != 2)
            return null;

        if (!splitString[1].contains(">"))
            return null;

        // Any text after the first '>' is dropped.
        return splitString[1].split(">", -1)[0];
    }

    public String getConfigLabel() {
        return config_label;
    }

    public int isMedic() {
        return is_medic;
    }

    public String getCommodityID() {
        return commodityID;
    }

    public String getMedicationID() {
        return medicationID;
    }

    public String getLineMapIdentifier() {
        return lineMapIdentifier;
    }

    public int isGenericPackage() {
        return genericPackage;
    }

    /**
     * The label must not be null here. Traditional means no @# or @$ separator, and for eCaps also
     * no medication ID in angle brackets.
     */
    public boolean isTraditionalConfigLabel() {
        if (config_label.isEmpty()) {
            // Empty string, not traditional
            return false;
        } else if ((config_label.contains("@#")) || (config_label.contains("@$"))) {
            // New format, not traditional
            return false;
        } else {
            // Medic labels without separators count as traditional even when they hold angle
            // brackets.
            if (is_medic != 0) {
                // If its the medic, the string could contain medication ID
                // without @# and @$ formatting
                return true;
            } else {
                // For eCap, contains @# is false but contains < and > could
                // be true
                if (config_label.contains("<") && config_label.contains(">")) {
                    // New format, not traditional
                    return false;
                } else {
                    return true;
                }
            }
        }
    }
}
