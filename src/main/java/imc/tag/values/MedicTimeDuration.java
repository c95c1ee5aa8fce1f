package imc.tag.values;

import imc.tag.utils.MedicMath;

import java.util.HashMap;
import java.util.Locale;

/**
 * Duration in whole seconds, with Integer.MAX_VALUE marking an invalid value.
 */
public class MedicTimeDuration extends MedicValue
{
    // Public members
    public static final int DURATION_ERROR = Integer.MAX_VALUE;
    public static final String[] POS_SUFFIX = {"", "k", "M", "G", "T"};
    public static final String[] NEG_SUFFIX = {"m", "u", "n", "p", "f"};
    public static String DAYS_LABEL = "Days";
    public static String DAY_LABEL = "Day";
    public static String HOURS_LABEL = "Hours";
    public static String HOUR_LABEL = "Hour";
    public static String MINUTES_LABEL = "Minutes";
    public static String MINUTE_LABEL = "Minute";

    // Private members
    private int mDurationInSecs;

    /**
     * Constructor
     *
     * @param durationAsOptValue The duration in seconds
     */
    public MedicTimeDuration(int durationAsOptValue)
    {
        mDurationInSecs = durationAsOptValue;
    }

    /**
     * Get the duration in seconds
     *
     * @return The duration in seconds
     */
    public int getDurationInSeconds()
    {
        return mDurationInSecs;
    }

    /**
     * Check if the duration is valid
     *
     * @return If the duration is valid
     */
    @Override
    public boolean isValid()
    {
        return mDurationInSecs != Integer.MAX_VALUE;
    }

    /**
     * Return the duration in minutes in engineering notation with a metric suffix
     *
     * @param significantDigits The number of digits after the decimal point
     * @return The formatted text
     */
    public String getFormattedMinutesEngineeringText(int significantDigits)
    {
        // This holds minutes: 90 seconds gives 1.5.
        float valueInSec = mDurationInSecs / 60f;
        // Invalid duration?
        if (mDurationInSecs == Integer.MAX_VALUE)
        {
            return FORMATTED_VOID_VALUE;
        }
        int significantDigitsWithoutComma =  significantDigits;
        // Three extra mantissa digits let the point move up to two places and still leave
        // significantDigits after it. For example, 1500 minutes with 2 gives "1.50000E+03".
        String intervalString = String.format(String.format("%%.%dE", significantDigitsWithoutComma+3), valueInSec);
        boolean positive = true;
        // The sign is removed so the mantissa's first digit sits at index 0 and the separator at
        // index 1.
        if("-".equals(intervalString.substring(0,1)))
        {
                intervalString = intervalString.substring(1, intervalString.length());
                positive = false;
        }
        // For any nonzero int seconds the exponent stays between -2 and 7, so both suffix indexes
        // stay in bounds.
        int suffixIndex = 0;
        if(intervalString.contains("E+"))
        {
            int radix = Integer.parseInt(intervalString.split("E\\+")[1]);
            suffixIndex = radix/3;
            int remainder = MedicMath.mod(radix, 3);
            // An exponent of 3k+r moves r digits before the point and picks suffix k. 1.50000E+03
            // gives "1.50k", 1.50000E+04 gives "15.00k" and zero gives "0.00".
            intervalString = intervalString.substring(0,1) + intervalString.substring(2,2+remainder) + "." + intervalString.substring(2+remainder, 2 + remainder + significantDigitsWithoutComma);
            intervalString += POS_SUFFIX[suffixIndex];

        }
        else
        {
            int radix = Integer.parseInt(intervalString.split("E\\-")[1]);
            // Negative exponents round up to the next group of three. For example, 0.1 minutes
            // ("1.00000E-01") gives remainder 2 and "100.00m".
            suffixIndex = MedicMath.mod(radix,3) == 0 ? radix/3 - 1 : radix/3;
            int remainder = MedicMath.mod(radix, 3) == 0 ? 0 : 3 - MedicMath.mod(radix,3);
            intervalString = intervalString.substring(0,1) + intervalString.substring(2,2+remainder) + "." + intervalString.substring(2+remainder, 2 + remainder + significantDigitsWithoutComma);
            intervalString += NEG_SUFFIX[suffixIndex];
        }

        if(positive == false)
        {
                intervalString = "-" + intervalString;
        }
        return intervalString;
    }

    /**
     * Return the formatted day text
     *
     * @return The formatted day text
     */
    public String getFormattedDayText()
    {
        // Invalid duration?
        if (mDurationInSecs == Integer.MAX_VALUE)
        {
            return FORMATTED_VOID_VALUE;
        }

        // Time values
        int days = (int) (mDurationInSecs / (24 * 60 * 60));

        String dayLabel = days != 1 ? DAYS_LABEL: DAY_LABEL;

        // Return formatted text
        return String.format(Locale.getDefault(),"%d %s", days, dayLabel);
    }

    /**
     * Return the formatted text
     *
     * @return The formatted text
     */
    @Override
    public String getFormattedText()
    {
        // Invalid duration?
        if (mDurationInSecs == Integer.MAX_VALUE)
        {
            return FORMATTED_VOID_VALUE;
        }

        // Time values
        int days = mDurationInSecs / 86400;
        int hours = mDurationInSecs / 3600 - days * 24;
        // Splits into days, hours within the day and minutes within the hour, dropping the
        // seconds. 90061 gives 1 day, 1 hour and 1 minute.
        int minutes = mDurationInSecs / 60 - days * 1440 - hours * 60;

        // Labels to show
        String daysLabelToUse = (days != 1) ? DAYS_LABEL : DAY_LABEL;
        String hoursLabelToUse = (hours != 1) ? HOURS_LABEL : HOUR_LABEL;
        String minutesLabelToUse = (minutes != 1) ? MINUTES_LABEL : MINUTE_LABEL;

        // Prepare text

        // If zero days
        if (days == 0)
        {
            // If zero hours
            if (hours == 0)
            {
                // If zero minutes
                if (minutes == 0)
                {
                    // Return void value
                    return FORMATTED_VOID_VALUE;
                }
                else
                {
                    return String.format("%d %s", minutes, minutesLabelToUse);
                }
            }
            else
            {
                return String.format("%d %s %d %s", hours, hoursLabelToUse, minutes, minutesLabelToUse);
            }
        }
        else
        {
            return String.format("%d %s %d %s %d %s", days, daysLabelToUse, hours, hoursLabelToUse, minutes, minutesLabelToUse);
        }
    }


    /**
     * Return the formatted text
     *
     * @return The formatted text
     */
    public String getFormattedShortText()
    {
        // Invalid duration?
        if (mDurationInSecs == Integer.MAX_VALUE)
        {
            return FORMATTED_VOID_VALUE;
        }

        // Time values
        int days = mDurationInSecs / 86400;
        int hours = mDurationInSecs / 3600 - days * 24;
        int minutes = mDurationInSecs / 60 - days * 1440 - hours * 60;

        // Labels to show
        String daysLabelToUse = "D";
        String hoursLabelToUse = "H";
        String minutesLabelToUse = "M";

        // Prepare text

        // If zero days
        if (days == 0)
        {
            // If zero hours
            if (hours == 0)
            {
                // If zero minutes
                if (minutes == 0)
                {
                    // Return void value
                    return FORMATTED_VOID_VALUE;
                }
                else
                {
                    return String.format("%d%s", minutes, minutesLabelToUse);
                }
            }
            else
            {
                return String.format("%d%s %d%s", hours, hoursLabelToUse, minutes, minutesLabelToUse);
            }
        }
        else
        {
            return String.format("%d%s %d%s %d%s", days, daysLabelToUse, hours, hoursLabelToUse, minutes, minutesLabelToUse);
        }
    }

    /**
     * Return the XML text.
     * <minutes>10</minutes>
     * <hours>1</hours>
     * <days>12</days>
     *
     * @return The formatted text
     */
    public HashMap<String, String> getFormattedXMLExport()
    {
        // Init
        HashMap<String, String> xmlExport = new HashMap<>();

        // Invalid duration?
        if (mDurationInSecs == Integer.MAX_VALUE)
        {
            return xmlExport;
        }

        // Time values
        int days = mDurationInSecs / 86400;
        int hours = mDurationInSecs / 3600 - days * 24;
        int minutes = mDurationInSecs / 60 - days * 1440 - hours * 60;

        // Prepare xml format
        if (days == 0)
        {
            if (hours == 0)
            {
                if (minutes == 0)
                {
                    // Add xml format
                    xmlExport.put("minutes", "0");
                }
                else
                {
                    // Add xml format
                    xmlExport.put("minutes", String.format(Locale.US, "%d", minutes));
                }
            }
            else
            {
                // Add xml format
                xmlExport.put("minutes", String.format(Locale.US, "%d", minutes));
                xmlExport.put("hours", String.format(Locale.US, "%d", hours));
            }
        }
        else
        {
            // Add xml format
            xmlExport.put("minutes", String.format(Locale.US, "%d", minutes));
            xmlExport.put("hours", String.format(Locale.US, "%d", hours));
            xmlExport.put("days", String.format(Locale.US, "%d", days));
        }

        return xmlExport;
    }
}
