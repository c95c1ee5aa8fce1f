package imc.tag.values;

import imc.exception.ECMTimestampException;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Holds a Unix time in whole seconds. Long.MAX_VALUE marks an invalid value, and every formatter
 * checks it first.
 */
public class MedicDateTime extends MedicValue
{
    public static final long TIMESTAMP_ERROR = Long.MAX_VALUE;
    public static final String FORMATTED_TEXT = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMATTED_TEXT_WITH_TIME_ZONE = "yyyy-MM-dd'T'HH:mm:ssZZ";
    public static final String FORMATTED_DATE_TEXT = "yyyy-MM-dd";
    public static final String FORMATTED_DISPLAY_DATE = "EE, MMM d, yyyy";
    public static final String FORMATTED_TIME_TEXT = "H:mm:ss";
    public static final String FORMATTED_TIME24 = "H:mm";
    public static final String FORMATTED_TIME12 = "h:mm aa";

    /**
     * declare variables
     */
    private long mUnixTimeStamp;

    /**
     * Constructor with an unix time stamp
     *
     * @param unixTimeStamp The unix time stamp
     */
    public MedicDateTime(long unixTimeStamp)
    {
        mUnixTimeStamp = unixTimeStamp;
    }

    /**
     * Constructor with no params
     */
    public MedicDateTime()
    {
        // An instance built with no argument is invalid: isValid is false and getFormattedText
        // returns FORMATTED_VOID_VALUE.
        this(TIMESTAMP_ERROR);
    }

    public static DateTimeZone getTimeZone()
    {
        // The zone is read on every call, so a later change to the JVM default zone also applies
        // to values already built.
        return DateTimeZone.forID(TimeZone.getDefault().getID());
    }

    /**
     * No state is kept, so getDateTime() always uses the JVM default zone.
     */
    public static void setTimeZone(DateTimeZone timeZone)
    {
        // Does nothing.
    }

    /**
     * Return the formatted text
     *
     * @return The formatted text
     */
    @Override
    public String getFormattedText()
    {
        // Init
        DateTime dateTime;
        // This stays as the void value when getDateTime throws for an invalid stamp.
        String formattedText = FORMATTED_VOID_VALUE;

        // Parse
        try
        {
            // Parse date time
            dateTime = getDateTime();
            // Parse date time to text
            formattedText = dateTime.toString(FORMATTED_TEXT);
        }
        catch (ECMTimestampException e)
        {
            // Ignore exception
        }

        // Return formatted text
        return formattedText;
    }

    /**
     * Return the unix time stamp in seconds
     *
     * @return The unix time stamp in seconds
     */
    public long getSeconds()
    {
        return mUnixTimeStamp;
    }

    /**
     * Return the date time
     *
     * @param zone The time zone, must not be null
     * @return The joda date time
     * @throws ECMTimestampException The time stamp is invalid or the zone is null
     */
    public DateTime getDateTime(DateTimeZone zone) throws ECMTimestampException
    {
        // Invalid time stamp?
        if (!isValid() || zone == null) throw new ECMTimestampException();

        // Joda takes milliseconds, so the seconds are scaled by 1000: 1700000000 becomes
        // 1700000000000.
        return new DateTime(mUnixTimeStamp * 1000, zone);
    }

    /**
     * Return the date time
     *
     * @return The joda date time
     * @throws ECMTimestampException The time stamp is invalid
     */
    public DateTime getDateTime() throws ECMTimestampException
    {
        return getDateTime(getTimeZone());
    }

    /**
     * Check if the unix time stamp is valid
     *
     * @return If the unix time stamp is valid
     */
    @Override
    public boolean isValid()
    {
        return mUnixTimeStamp != TIMESTAMP_ERROR;
    }
}
