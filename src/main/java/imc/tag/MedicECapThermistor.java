/*
 * Gathers fixed circuit and calibration constants for a tag thermistor and converts a resistance
 * ratio to a temperature by looking it up directly in the characterization table. Calibration
 * points come back as three temperature and value pairs built from the constants, and the name and
 * version getters return constants.
 */
package imc.tag;

import java.io.Serializable;

/**
 * Medic representation of the thermistor on an ECap Tag.
 */
public class MedicECapThermistor implements Serializable {

    public static final double REFERENCE_RESISTANCE = 20000.0;

    public static final double PARALLEL_RESISTANCE = 20000.0;

    public static final int REFERENCE_COUNT = 2;

    public static final int THERMISTOR_COUNT = 2;

    public static final double ACCURACY_COEFFICIENT = 4096.0;

    public static final double MAX_RATIO = 4095.0;

    public static final double DEFAULT_TEMP_CAL_PT_1 = 20.0;

    public static final double DEFAULT_TEMP_CAL_PT_2 = 0.0;

    public static final double DEFAULT_TEMP_CAL_PT_3 = -20.0;

    public static final double DEFAULT_TEMP_CAL_PT_1_R1_X2 = 12158.0;

    public static final double DEFAULT_TEMP_CAL_PT_1_R2 = 12110.0;

    public static final double DEFAULT_TEMP_CAL_PT_2_R1_X2 = 27560.0;

    public static final double DEFAULT_TEMP_CAL_PT_2_R2 = 27640.0;

    public static final double DEFAULT_TEMP_CAL_PT_3_R1_X2 = 70360.0;

    public static final double DEFAULT_TEMP_CAL_PT_3_R2 = 70370.0;

    public static final byte MEDIC_NFC_V1_TEMP_LOOKUP_TABLE_TYPE = 0x00;

    public static final String DEFAULT_THERMISTOR_NAME = "Panasonic ERT-J1VG103F";

    protected MedicECapThermistor(byte tableType) {
        mTableType = tableType;
        mLookupTable = MedicECapThermistorDataTables.MedicNFC_V1_CharacterizationTable;
    }

    /**
     * Builds a new array on each call, ordered from the warmest point to the coldest, pairing each
     * temperature with its R1_X2 constant; for example the first row is {20.0, 12158.0}.
     */
    public double[][] getCalibrationDataPoints() {
        return new double[][] { { DEFAULT_TEMP_CAL_PT_1, DEFAULT_TEMP_CAL_PT_1_R1_X2 },
                { DEFAULT_TEMP_CAL_PT_2, DEFAULT_TEMP_CAL_PT_2_R1_X2 },
                { DEFAULT_TEMP_CAL_PT_3, DEFAULT_TEMP_CAL_PT_3_R1_X2 } };
    }

    /**
     * The ratio is used as the array index with no scaling, so it must lie from zero to one less
     * than the table length or an ArrayIndexOutOfBoundsException is thrown.
     */
    public float calculateTemperatureFromResistanceRatio(int ratio) {
        return (float) mLookupTable[ratio];
    }

    public String getHardwareName() {
        return (DEFAULT_THERMISTOR_NAME);
    }

    public int getVersion() {
        return 0;
    }

    private float[] mLookupTable;

    private byte mTableType;

}
