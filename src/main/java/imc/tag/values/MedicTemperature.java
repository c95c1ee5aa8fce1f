package imc.tag.values;

import imc.tag.types.TemperatureUnitType;

import java.util.Locale;

/**
 * The value is always stored in Celsius; the native unit and the static global unit only choose
 * how it is shown. NaN means no value, and positive or negative infinity select the max or min
 * label.
 */
public class MedicTemperature extends MedicValue
{
    // Public members
    public static final float MIN_TEMPERATURE = Float.NEGATIVE_INFINITY;
    public static final float MAX_TEMPERATURE = Float.POSITIVE_INFINITY;
    /**
     * Static and mutable, so changing it alters the output of every instance in the JVM.
     */
    public static TemperatureUnitType GLOBAL_TEMPERATURE_UNIT = TemperatureUnitType.AUTOMATIC;
    public static String FORMATTED_MAX_TEMPERATURE_LABEL = "Max-Temp";
    public static String FORMATTED_MIN_TEMPERATURE_LABEL = "Min-Temp";
    public static final String CELSIUS_LABEL = "°C";
    public static final String FAHRENHEIT_LABEL = "°F";
    public static final String AUTOMATIC_LABEL = "Automatic";

    // Private members
    private float mTemperatureInC;
    private TemperatureUnitType mNativeTemperatureUnit;

    /**
     * Constructor for medic temperature
     *
     * @param temperatureInC The temperature in Celsius
     * @param nativeTemperatureUnit native type
     */
    public MedicTemperature(float temperatureInC, TemperatureUnitType nativeTemperatureUnit) {
        mTemperatureInC = temperatureInC;
        mNativeTemperatureUnit = nativeTemperatureUnit;

    }

    /**
     * Check if the global unit is Fahrenheit
     *
     * @return If the global unit is Fahrenheit
     */
    public static boolean isGlobalTemperatureUnitFahrenheit()
    {
        return GLOBAL_TEMPERATURE_UNIT == TemperatureUnitType.F;
    }

    /**
     * Set the global unit to show all the temperatures
     *
     * @param unit The unit to use as global
     */
    public static void setGlobalTemperatureUnit(String unit) {
        // Matches the exact symbol strings only; anything else, null included, selects automatic.
        if(CELSIUS_LABEL.equals(unit)) {
            MedicTemperature.setGlobalTemperatureUnitCelsius();
        }
        else if(FAHRENHEIT_LABEL.equals(unit)) {
            MedicTemperature.setGlobalTemperatureUnitFahrenheit();
        }
        else {
            MedicTemperature.setGlobalTemperatureUnitAutomatic();
        }
    }

    /**
     * Set the global unit to show all the temperatures
     *
     */
    public static void setGlobalTemperatureUnitCelsius()
    {
        GLOBAL_TEMPERATURE_UNIT = TemperatureUnitType.C;
    }

    /**
     * Set the global unit to show all the temperatures
     *
     */
    public static void setGlobalTemperatureUnitFahrenheit()
    {
        GLOBAL_TEMPERATURE_UNIT = TemperatureUnitType.F;
    }

    /**
     * Set the global unit to show all the temperatures
     *
     */
    public static void setGlobalTemperatureUnitAutomatic()
    {
        GLOBAL_TEMPERATURE_UNIT = TemperatureUnitType.AUTOMATIC;
    }
    /**
     * Get the global unit to show all the temperatures
     *
     * @return The global unit
     */
    public static TemperatureUnitType getGlobalTemperatureUnit() {
        return GLOBAL_TEMPERATURE_UNIT;
    }

    /**
     * Get the name of the unit used to show the temperatures
     *
     * @param nativeType The native unit, used when the global unit is automatic
     * @return The unit name
     */
    public static String getGlobalTemperatureUnitString(TemperatureUnitType nativeType) {
        // Under automatic, any native unit other than C, null included, gives "fahrenheit".
        if(GLOBAL_TEMPERATURE_UNIT == TemperatureUnitType.AUTOMATIC)
        {
            if(nativeType == TemperatureUnitType.C)
            {
                return "celsius";
            }
            else
            {
                return "fahrenheit";
            }
        }
        else if(GLOBAL_TEMPERATURE_UNIT == TemperatureUnitType.C)
        {
            return "celsius";
        }
        else
        {
            return "fahrenheit";
        }

    }

    /**
     * Any unit other than C is treated as Fahrenheit: 37 with native F gives 98.6. NaN and the
     * infinities pass through the arithmetic unchanged.
     */
    public static float convertCelsiusToNativeTemperatureMode(float celsiusTemperature, TemperatureUnitType nativeUnit)
    {
        if(nativeUnit == TemperatureUnitType.C)
        {
            return celsiusTemperature;

        }
        else
        {
            if(celsiusTemperature == Float.NaN)
            {
                return celsiusTemperature;
            }
            else
            {
                return 1.80f * celsiusTemperature + 32.0f;
            }
        }
    }

    /**
     * Return the formatted text
     *
     * @return The formatted text
     */
    @Override
    public String getFormattedText()
    {
        // Float.compare is used because NaN == NaN is false, while compare reports NaN equal to
        // itself. Infinities are checked before formatting so they show labels, not "Infinity".
        if (Float.compare(mTemperatureInC, Float.NaN) == 0)
        {
            return FORMATTED_VOID_VALUE;
        }
        else if (Float.compare(mTemperatureInC, Float.POSITIVE_INFINITY) == 0)
        {
            return FORMATTED_MAX_TEMPERATURE_LABEL;
        }
        else if (Float.compare(mTemperatureInC, Float.NEGATIVE_INFINITY) == 0)
        {
            return FORMATTED_MIN_TEMPERATURE_LABEL;
        }
        else
        {
            // Automatic follows the native unit; a native unit other than C, null included, shows
            // Fahrenheit.
            if(GLOBAL_TEMPERATURE_UNIT == TemperatureUnitType.AUTOMATIC)
            {
                if(mNativeTemperatureUnit == TemperatureUnitType.C)
                {
                    // Rounds before %.1f, so 36.96 gives 37.0 and then "37.0°C". No locale is
                    // passed, so the default locale picks the decimal separator.
                    return String.format("%.1f%s", round(mTemperatureInC), CELSIUS_LABEL);
                }
                else
                {
                    return String.format("%.1f%s",
                            round(convertCelsiusToFahrenheit(mTemperatureInC)), FAHRENHEIT_LABEL);
                }
            }
            else if(GLOBAL_TEMPERATURE_UNIT == TemperatureUnitType.F)
            {
                return String.format("%.1f%s",
                        round(convertCelsiusToFahrenheit(mTemperatureInC)), FAHRENHEIT_LABEL);
            }
            else
            {
                return String.format("%.1f%s", round(mTemperatureInC), CELSIUS_LABEL);
            }
        }
    }


    /**
     * Return the formatted text
     *
     * @return The formatted text
     */
    public String getFormattedTextNoUnit()
    {
        // Same rules as getFormattedText without the unit symbol; the default locale picks the
        // decimal separator.
        if (Float.compare(mTemperatureInC, Float.NaN) == 0)
        {
            return FORMATTED_VOID_VALUE;
        }
        else if (Float.compare(mTemperatureInC, Float.POSITIVE_INFINITY) == 0)
        {
            return FORMATTED_MAX_TEMPERATURE_LABEL;
        }
        else if (Float.compare(mTemperatureInC, Float.NEGATIVE_INFINITY) == 0)
        {
            return FORMATTED_MIN_TEMPERATURE_LABEL;
        }
        else
        {
            if(GLOBAL_TEMPERATURE_UNIT == TemperatureUnitType.AUTOMATIC)
            {
                if(mNativeTemperatureUnit == TemperatureUnitType.C)
                {
                    return String.format("%.1f", round(mTemperatureInC));
                }
                else
                {
                    return String.format("%.1f",
                            round(convertCelsiusToFahrenheit(mTemperatureInC)));
                }
            }
            else if(GLOBAL_TEMPERATURE_UNIT == TemperatureUnitType.F)
            {
                return String.format("%.1f",
                        round(convertCelsiusToFahrenheit(mTemperatureInC)));
            }
            else
            {
                return String.format("%.1f", round(mTemperatureInC));
            }
        }
    }

    /**
     * Return the integer formatted text
     *
     * @return The formatted text
     */
    public String getFormattedTextIntegerNoUnit()
    {
        // Math.round rounds halves upward: 36.5 gives "37" and -0.5 gives "0".
        if (Float.compare(mTemperatureInC, Float.NaN) == 0)
        {
            return FORMATTED_VOID_VALUE;
        }
        else if (Float.compare(mTemperatureInC, Float.POSITIVE_INFINITY) == 0)
        {
            return FORMATTED_MAX_TEMPERATURE_LABEL;
        }
        else if (Float.compare(mTemperatureInC, Float.NEGATIVE_INFINITY) == 0)
        {
            return FORMATTED_MIN_TEMPERATURE_LABEL;
        }
        else
        {
            if(GLOBAL_TEMPERATURE_UNIT == TemperatureUnitType.AUTOMATIC)
            {
                if(mNativeTemperatureUnit == TemperatureUnitType.C)
                {
                    return String.format("%d", Math.round(mTemperatureInC));
                }
                else
                {
                    return String.format("%d",
                            Math.round(convertCelsiusToFahrenheit(mTemperatureInC)));
                }
            }
            else if(GLOBAL_TEMPERATURE_UNIT == TemperatureUnitType.F)
            {
                return String.format("%d",
                        Math.round(convertCelsiusToFahrenheit(mTemperatureInC)));
            }
            else
            {
                return String.format("%d", Math.round(mTemperatureInC));
            }
        }
    }


    /**
     * Return the formatted text always in the native temperature mode
     *
     * @return The formatted text
     */
    public String getFormattedTextInNativeTemperatureUnit()
    {
        if (Float.compare(mTemperatureInC, Float.NaN) == 0)
        {
            return FORMATTED_VOID_VALUE;
        }
        else if (Float.compare(mTemperatureInC, Float.POSITIVE_INFINITY) == 0)
        {
            return FORMATTED_MAX_TEMPERATURE_LABEL;
        }
        else if (Float.compare(mTemperatureInC, Float.NEGATIVE_INFINITY) == 0)
        {
            return FORMATTED_MIN_TEMPERATURE_LABEL;
        }
        else
        {
            // Ignores the global unit. Only an explicit F native unit converts; any other unit,
            // null included, shows Celsius.
            if(mNativeTemperatureUnit == TemperatureUnitType.F)
            {
                return String.format("%.1f%s",
                        round(convertCelsiusToFahrenheit(mTemperatureInC)), FAHRENHEIT_LABEL);
            }
            else
            {
                return String.format("%.1f%s", round(mTemperatureInC), CELSIUS_LABEL);
            }

        }
    }

    /**
     * Return the formatted text always in the native temperature mode no unit
     *
     * @return The formatted text
     */
    public String getFormattedTextInNativeTemperatureNoUnit()
    {
        if (Float.compare(mTemperatureInC, Float.NaN) == 0)
        {
            return FORMATTED_VOID_VALUE;
        }
        else if (Float.compare(mTemperatureInC, Float.POSITIVE_INFINITY) == 0)
        {
            return FORMATTED_MAX_TEMPERATURE_LABEL;
        }
        else if (Float.compare(mTemperatureInC, Float.NEGATIVE_INFINITY) == 0)
        {
            return FORMATTED_MIN_TEMPERATURE_LABEL;
        }
        else
        {
            // Locale.US fixes the decimal point, so 36.96 gives "37.0" in every locale.
            if(mNativeTemperatureUnit == TemperatureUnitType.F)
            {
                return String.format(Locale.US,"%.1f",
                        round(convertCelsiusToFahrenheit(mTemperatureInC)));
            }
            else
            {
                return String.format(Locale.US,"%.1f", round(mTemperatureInC));
            }
        }
    }

    /**
     * Return the formatted text always in the native temperature mode no unit
     *
     * @return The formatted text
     */
    public String getFormattedTextIntegerInNativeTemperatureNoUnit()
    {
        if (Float.compare(mTemperatureInC, Float.NaN) == 0)
        {
            return FORMATTED_VOID_VALUE;
        }
        else if (Float.compare(mTemperatureInC, Float.POSITIVE_INFINITY) == 0)
        {
            return FORMATTED_MAX_TEMPERATURE_LABEL;
        }
        else if (Float.compare(mTemperatureInC, Float.NEGATIVE_INFINITY) == 0)
        {
            return FORMATTED_MIN_TEMPERATURE_LABEL;
        }
        else
        {
            if(mNativeTemperatureUnit == TemperatureUnitType.F)
            {
                return String.format(Locale.US,"%d",
                        Math.round(convertCelsiusToFahrenheit(mTemperatureInC)));
            }
            else
            {
                return String.format(Locale.US,"%d", Math.round(mTemperatureInC));
            }
        }
    }


    /**
     * Return the XML text.
     *
     * @return The formatted text
     */
    public String getXMLFormattedText()
    {
        // Always Celsius whatever the global or native unit, with two decimals, no one-decimal
        // rounding and Locale.US: 36.956 gives "36.96".
        if (Float.compare(mTemperatureInC, Float.NaN) == 0)
        {
            return FORMATTED_VOID_VALUE;
        }
        else if (Float.compare(mTemperatureInC, Float.POSITIVE_INFINITY) == 0)
        {
            return FORMATTED_MAX_TEMPERATURE_LABEL;
        }
        else if (Float.compare(mTemperatureInC, Float.NEGATIVE_INFINITY) == 0)
        {
            return FORMATTED_MIN_TEMPERATURE_LABEL;
        }
        else
        {
            return String.format(Locale.US, "%.2f", mTemperatureInC);
        }
    }

    /**
     * Check if the temperature is valid
     *
     * @return If the temperature is valid
     */
    @Override
    public boolean isValid()
    {
        // Only NaN is invalid; infinities count as valid and are reported by isMaxTemperature and
        // isMinTemperature.
        return !(Float.compare(mTemperatureInC, Float.NaN) == 0);
    }

    /**
     * Check if the temperature is the maximum temperature
     *
     * @return If the temperature is the maximum temperature
     */
    public boolean isMaxTemperature()
    {
        return Float.compare(mTemperatureInC, Float.POSITIVE_INFINITY) == 0;
    }

    /**
     * Check if the temperature is the minimum temperature
     *
     * @return If the temperature is the minimum temperature
     */
    public boolean isMinTemperature()
    {
        return Float.compare(mTemperatureInC, Float.NEGATIVE_INFINITY) == 0;
    }

    /**
     * Return the temperature in C
     *
     * @return The temperature in C
     */
    public float getTemperatureInC() {
        return mTemperatureInC;
    }

    /**
     * Round a float to one decimal place
     *
     * @param input The input to round
     * @return The rounded value
     */
    private float round(float input)
    {
        // Scales by 10, rounds half up and scales back: 98.64 gives 986.4, then 986, then 98.6.
        // The float result may not be exact, so callers still format with %.1f.
        return Math.round(input * 10.0f) / 10.0f;
    }

    /**
     * Convert the celsius to fahrenheit
     * @param celsiusValue The temperature in celsius that will convert
     * @return temperature in fahrenheit
     */
    private float convertCelsiusToFahrenheit(float celsiusValue)
    {
        if(celsiusValue == Float.NaN)
        {
            return celsiusValue;
        }
        else
        {
            // For example, 100 gives 212 and -40 gives -40.
            return celsiusValue * 1.80f + 32.0f;
        }
    }
}
