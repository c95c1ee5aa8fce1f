package imc.tag;

/**
 * Temperature tables of the ECap thermistor, in degrees Celsius, indexed by resistance ratio.
 * <p>
 * The ratio is ACCURACY_COEFFICIENT times the measured resistance over REFERENCE_RESISTANCE,
 * where the measured resistance is the thermistor in parallel with PARALLEL_RESISTANCE; so it
 * stays below 4096 (MAX_RATIO is 4095). The temperature of each ratio comes from the
 * Steinhart-Hart curve 1/T = A + B ln(R) + C ln(R)^3 through the three calibration points of
 * MedicECapThermistor. Ratio 0 (no resistance) has no temperature and holds NaN.
 */
public class MedicECapThermistorDataTables {

    public static final float[] MedicNFC_V1_CharacterizationTable =
            new float[(int) MedicECapThermistor.ACCURACY_COEFFICIENT];

    static {
        final double kelvin = 273.15;
        double l1 = Math.log(MedicECapThermistor.DEFAULT_TEMP_CAL_PT_1_R1_X2);
        double l2 = Math.log(MedicECapThermistor.DEFAULT_TEMP_CAL_PT_2_R1_X2);
        double l3 = Math.log(MedicECapThermistor.DEFAULT_TEMP_CAL_PT_3_R1_X2);
        double y1 = 1.0 / (MedicECapThermistor.DEFAULT_TEMP_CAL_PT_1 + kelvin);
        double y2 = 1.0 / (MedicECapThermistor.DEFAULT_TEMP_CAL_PT_2 + kelvin);
        double y3 = 1.0 / (MedicECapThermistor.DEFAULT_TEMP_CAL_PT_3 + kelvin);
        double g2 = (y2 - y1) / (l2 - l1);
        double g3 = (y3 - y1) / (l3 - l1);
        double c = (g3 - g2) / (l3 - l2) / (l1 + l2 + l3);
        double b = g2 - c * (l1 * l1 + l1 * l2 + l2 * l2);
        double a = y1 - (b + c * l1 * l1) * l1;

        MedicNFC_V1_CharacterizationTable[0] = Float.NaN;
        for (int ratio = 1; ratio < MedicNFC_V1_CharacterizationTable.length; ratio++) {
            double measured = ratio * MedicECapThermistor.REFERENCE_RESISTANCE
                    / MedicECapThermistor.ACCURACY_COEFFICIENT;
            double thermistor = measured * MedicECapThermistor.PARALLEL_RESISTANCE
                    / (MedicECapThermistor.PARALLEL_RESISTANCE - measured);
            double lnR = Math.log(thermistor);
            MedicNFC_V1_CharacterizationTable[ratio] =
                    (float) (1.0 / (a + b * lnR + c * lnR * lnR * lnR) - kelvin);
        }
    }
}
