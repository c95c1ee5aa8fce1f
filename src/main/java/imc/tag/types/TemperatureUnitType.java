/*
 * Lists the temperature units a tag can use and maps each to a lowercase label.
 */
package imc.tag.types;

import java.io.Serializable;

public enum TemperatureUnitType implements Serializable {
    C,
    F,
    AUTOMATIC;

    /**
     * Any value other than C or F, null included, yields "automatic".
     */
    public static String getTypeLabel(TemperatureUnitType type) {
        if (C == type) {
            return "celsius";
        } else if (F == type) {
            return "fahrenheit";
        } else {
            return "automatic";
        }
    }
}
