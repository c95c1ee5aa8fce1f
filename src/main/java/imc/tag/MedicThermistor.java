/*
 * Converts an integer resistance ratio into a temperature by indexing a lookup table given at
 * construction, using NaN as the error value for unusable readings.
 */
package imc.tag;

/**
 * Thermistor functionality, i.e. resistance ratio to temperature calculation.
 *
 */
public class MedicThermistor {

    public static final float TEMPERATURE_ERROR = Float.NaN;

    // temperature per resistance ratio, indexed by the ratio
    private float[] mThermistorLookupTable;

    /**
     * Needed because NaN never equals itself, so comparing a result with TEMPERATURE_ERROR using
     * == would always be false.
     */
    public static boolean isTemperatureError(float temperature) {
        return Float.isNaN(temperature);
    }

    protected MedicThermistor(float[] thermistorLookupTable) {
        mThermistorLookupTable = thermistorLookupTable;
    }

    protected float CalculateTemperatureFromResistanceRatio(int resistanceRatio) {
        // 0x0000 and 0xFFFF are rejected before the lookup, even if the table has entries at those
        // indexes.
        if (resistanceRatio == 0x0000) {
            return TEMPERATURE_ERROR;
        } else if (resistanceRatio == 0xFFFF) {
            return TEMPERATURE_ERROR;
        } else {
            // A negative or out-of-range ratio (e.g. 500 on a 300-entry table) throws, and the
            // catch turns that into NaN instead of an exception.
            try {
                return mThermistorLookupTable[resistanceRatio];
            } catch (Exception e) {
                return TEMPERATURE_ERROR;
            }
        }
    }
}
