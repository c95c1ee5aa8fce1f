package imc.tag.values;

import java.io.Serializable;

/**
 * Base for tag values. FORMATTED_VOID_VALUE "--" is what the formatters return for invalid or
 * empty values.
 */
public abstract class MedicValue implements Serializable
{
    // Public members
    public static final String FORMATTED_VOID_VALUE = "--";


    /**
     * Return the formatted text
     *
     * @return The formatted text
     */
    public abstract String getFormattedText();

    /**
     * Checks if the value is valid
     *
     * @return If the value is valid
     */
    public abstract boolean isValid();
}
