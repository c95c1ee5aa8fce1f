/*
 * Keeps a tag's temperature status bitmask and raw resistance-ratio readings, and turns those
 * ratios into Celsius temperatures only when a getter asks. The three error checks each test one
 * status bit and report false when no status was supplied. Every temperature getter passes its
 * stored ratio through formatRatio, which yields null for an absent or unset ratio and otherwise
 * converts it with a thermistor built over the characterization table. The last-record temperature
 * is also withheld whenever the measurement-error bit is set.
 */
package imc.tag;

import imc.tag.types.TemperatureUnitType;
import imc.tag.values.MedicTemperature;

import java.io.Serializable;

/**
 * Medical representation of the temperature state of an ECap Tag.
 */
public class MedicECapTemperatureState implements Serializable {

    /**
     * Status bits are independent and may combine; for example a status of 0x05 sets both the
     * measurement and thermistor error bits, so isLastTemperatureMeasurementInError and
     * isLastThermistorMeasurementInError return true while the reference check returns false.
     */
    public static final byte TEMP_STATUS_MEASUREMENT_ERROR = 0x01;

    public static final byte TEMP_STATUS_REFERENCE_MEASUREMENT_ERROR = 0x02;

    public static final byte TEMP_STATUS_THERMISTOR_MEASUREMENT_ERROR = 0x04;

    /**
     * Any argument may be null; nulls are stored as they are and handled by the getters rather
     * than rejected here.
     */
    protected MedicECapTemperatureState(Integer temperatureStatus, Integer lastThermistorCount, Integer lastReferenceCount,
            Integer lastResistanceRatio, Integer currentUseMinTemperature, Integer currentUseMaxTemperature,
            Integer globalMinTemperature, Integer globalMaxTemperature) {
        mTemperatureStatus = temperatureStatus;
        mLastThermistorCount = lastThermistorCount;
        mLastReferenceCount = lastReferenceCount;
        mLastResistanceRatio = lastResistanceRatio;
        mCurrentUseMinTemperatureRatio = currentUseMinTemperature;
        mCurrentUseMaxTemperatureRatio = currentUseMaxTemperature;
        mGlobalMinTemperatureRatio = globalMinTemperature;
        mGlobalMaxTemperatureRatio = globalMaxTemperature;

        mThermistor = new MedicECapThermistor(MedicECapThermistor.MEDIC_NFC_V1_TEMP_LOOKUP_TABLE_TYPE);
    }

    public boolean isLastTemperatureMeasurementInError() {
        if( mTemperatureStatus == null ) {
            return false;
        } else {
            return (mTemperatureStatus & TEMP_STATUS_MEASUREMENT_ERROR) > 0;
        }
    }

    public boolean isLastReferenceMeasurementInError() {
        if( mTemperatureStatus == null ) {
            return false;
        } else {
            return (mTemperatureStatus & TEMP_STATUS_REFERENCE_MEASUREMENT_ERROR) > 0;
        }
    }

    public boolean isLastThermistorMeasurementInError() {
        if( mTemperatureStatus == null ) {
            return false;
        } else {
            return (mTemperatureStatus & TEMP_STATUS_THERMISTOR_MEASUREMENT_ERROR) > 0;
        }
    }

    public Integer getLastThermistorCount() {
        return mLastThermistorCount;
    }

    public Integer getLastReferenceCount() {
        return mLastReferenceCount;
    }

    public Integer getLastResistanceRatio() {
        return mLastResistanceRatio;
    }

    public MedicTemperature getCurrentUseMinTemperature() {
        return formatRatio(mCurrentUseMinTemperatureRatio);
    }

    public MedicTemperature getCurrentUseMaxTemperature() {
        return formatRatio(mCurrentUseMaxTemperatureRatio);
    }

    public MedicTemperature getGlobalMinTemperature() {
        return formatRatio(mGlobalMinTemperatureRatio);
    }

    public MedicTemperature getGlobalMaxTemperature() {
        return formatRatio(mGlobalMaxTemperatureRatio);
    }

    public MedicTemperature getLastRecordTemperature() {
        // A set measurement-error bit makes this return null whatever ratio is stored; otherwise
        // the last resistance ratio goes through the same conversion as the min and max values.
        if( isLastTemperatureMeasurementInError() ) {
            return null;
        } else {
            return formatRatio(mLastResistanceRatio);
        }
    }

    private MedicTemperature formatRatio(Integer ratio) {
        if( ratio == null ) {
            return (null);
        }

        // 0 and 65535 mark an unset ratio
        if( ratio == 0 || ratio == 65535 ) {
            return (null);
        }

        // A new thermistor is created on each call, so every getter call repeats the conversion
        // and nothing is cached between calls.
        MedicThermistor thermistor = new MedicThermistor(MedicECapThermistorDataTables.MedicNFC_V1_CharacterizationTable);

        return (new MedicTemperature(thermistor.CalculateTemperatureFromResistanceRatio(ratio), TemperatureUnitType.C));
    }

    private Integer mTemperatureStatus;

    private Integer mLastThermistorCount;

    private Integer mLastReferenceCount;

    private Integer mLastResistanceRatio;

    private Integer mCurrentUseMinTemperatureRatio;

    private Integer mCurrentUseMaxTemperatureRatio;

    private Integer mGlobalMinTemperatureRatio;

    private Integer mGlobalMaxTemperatureRatio;

    private MedicECapThermistor mThermistor;

}
