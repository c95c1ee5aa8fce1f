/*
 * Holds an interval in whole seconds and renders it either as display text or as a one-entry XML
 * map, choosing minutes once the interval reaches 60 seconds and seconds below that.
 * Integer.MAX_VALUE marks an invalid interval, and both renderers also treat zero as empty. The
 * labels are public non-final statics, so changing one affects every instance.
 */
package imc.tag.values;

import java.util.HashMap;
import java.util.Locale;

public class MedicInterval extends MedicValue
{
    /**
     * declare constants
     */
    public static final int INTERVAL_ERROR = Integer.MAX_VALUE;

    /**
     * declare static strings
     */
    public static String SECONDS_LABEL = "Seconds";
    public static String SECOND_LABEL = "Second";
    public static String MINUTES_LABEL = "Minutes";
    public static String MINUTE_LABEL = "Minute";

    /**
     * declare variables
     */
    private int mIntervalInSecs;

    public MedicInterval(int interval)
    {
        mIntervalInSecs = interval;
    }

    public int getIntervalSeconds()
    {
        return mIntervalInSecs;
    }

    public int getIntervalMinutes()
    {
        return mIntervalInSecs / 60;
    }

    @Override
    public String getFormattedText()
    {
        // Invalid or empty interval?
        if (mIntervalInSecs == Integer.MAX_VALUE || mIntervalInSecs == 0)
        {
            return MedicValue.FORMATTED_VOID_VALUE;
        }

        String formattedText =  "";

        int minutes = 0;

        // Integer division truncates, so 150 s gives minutes = 2 and drops the extra 30 s, while
        // 59 s leaves minutes at 0 and falls to the seconds branch.
        if(mIntervalInSecs/60 >= 1)
        {
            minutes = mIntervalInSecs/60;
        }

        if(minutes > 0 )
        {
            // minutes is at least 1 here, so this test only matches exactly 1 and picks the
            // singular label.
            if(minutes <= 1)
            {
                formattedText = String.format("%d %s",
                        minutes, MINUTE_LABEL);
            }
            else
            {
                formattedText = String.format("%d %s",
                        minutes, MINUTES_LABEL);
            }
        }
        else
        {
            // Negative intervals also land here because their division never reaches 1; -5 gives
            // "-5 Second".
            if(mIntervalInSecs <= 1)
            {
                formattedText = String.format("%d %s",
                        mIntervalInSecs, SECOND_LABEL);
            }
            else
            {
                formattedText = String.format("%d %s",
                        mIntervalInSecs, SECONDS_LABEL);
            }
        }

        return formattedText;
    }

    /**
     * Fills a single key, "minutes" (truncated) at 60 s or more, else "seconds", formatted with
     * Locale.US; an empty map means invalid or zero.
     */
    public HashMap<String, String> getFormattedXMLExport()
    {
        // Init
        HashMap<String, String> xmlExport = new HashMap<>();

        // Invalid interval?
        if (mIntervalInSecs == Integer.MAX_VALUE || mIntervalInSecs == 0)
        {
            return xmlExport;
        }

        // Time values
        int minutes = mIntervalInSecs / 60;

        // Prepare xml format
        if (minutes >= 1)
        {
            // Add xml format
            xmlExport.put("minutes", String.format(Locale.US, "%d", minutes));
        }
        else
        {
            // Add xml format
            xmlExport.put("seconds", String.format(Locale.US, "%d", mIntervalInSecs));
        }

        return xmlExport;
    }


    /**
     * Returns is valid
     * @return If the interval is valid
     */
    @Override
    public boolean isValid()
    {
        // Only the sentinel counts as invalid, so zero is valid here even though both formatters
        // show it as empty.
        return mIntervalInSecs != Integer.MAX_VALUE;
    }
}
