/*
 * Packs a setting for each line of a grid into bytes, two bits per line. setLine stores settings
 * in a map and tracks the highest index set. getGridLineConfigurationBytes returns null until at
 * least one line has been set. After that it walks lines in order, ORs each setting into its slot,
 * and logs the resulting bytes.
 */
package imc.command;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

public class GridLineConfiguration
{
    private HashMap<Integer, LINE_CONFIG_TYPE> mLineConfigSettings;
    /**
     * -1 means no line has been set yet. The value is read only for that check and for logging.
     */
    private int mHighestIndex = -1;

    public GridLineConfiguration()
    {
        mLineConfigSettings = new HashMap<>();
    }

    public void setLine(int lineIndex, LINE_CONFIG_TYPE lineConfig)
    {
        // Negative indexes are dropped. Setting an index again replaces its earlier value.
        if (lineIndex >= 0)
        {
            if (mHighestIndex < lineIndex)
            {
                mHighestIndex = lineIndex;
            }
            mLineConfigSettings.put(lineIndex, lineConfig);
        }
    }

    protected byte[] getGridLineConfigurationBytes(int line_count)
    {
        if (mHighestIndex < 0)
        {
            return null;
        }
        // For example, 10 lines need ceil(2.5) = 3 bytes. Lines at index 4 × that count or above
        // are never read.
        int config_grid_byte_count = (int)Math.ceil(line_count / 4.0);
        byte[] line_config_grid_bytes = new byte[config_grid_byte_count];
        // DISABLED is 0, so unset lines stay 00 and OR-ing can build each byte.
        Arrays.fill(line_config_grid_bytes, LINE_CONFIG_TYPE.DISABLED.getByteValue());
        int line_index = 0;
        int byte_index = 0;
        // Each byte holds four lines, two bits per line, first line in the highest bits
        while(byte_index < config_grid_byte_count)
        {
            if (mLineConfigSettings.containsKey(line_index))
            {
                // A null setting stored by setLine makes this switch throw NullPointerException.
                switch (mLineConfigSettings.get(line_index))
                {
                    case DISABLED:
                        line_config_grid_bytes[byte_index] |= (byte)(LINE_CONFIG_TYPE.DISABLED.getValue() << (2 * (3 - (line_index % 4))));
                        break;
                    case ENABLED:
                        line_config_grid_bytes[byte_index] |= (byte)(LINE_CONFIG_TYPE.ENABLED.getValue() << (2 * (3 - (line_index % 4))));
                        break;
                    case IGNORED:
                        line_config_grid_bytes[byte_index] |= (byte)(LINE_CONFIG_TYPE.IGNORED.getValue() << (2 * (3 - (line_index % 4))));
                        break;
                }
            }
            line_index++;
            if (line_index % 4 == 0)
            {
                byte_index++;
            }
        }
        Log.i("medic_debuging", "-------------------- mHighestIndex: " + mHighestIndex);
        Log.i("medic_debuging", "-------------------- config_grid_byte_count: " + config_grid_byte_count);
        String line_config_test = "";
        for (int i = 0 ; i < config_grid_byte_count ; i++)
        {
            line_config_test += (int)(line_config_grid_bytes[i]) + ",";
        }
        Log.i("medic_debuging", "-------------------- line_config_test: " + line_config_test);
        return line_config_grid_bytes;
    }

    public enum LINE_CONFIG_TYPE
    {
        DISABLED(0x00), ENABLED(0x01), IGNORED(0x02);

        private int mValue;
        LINE_CONFIG_TYPE(int value)
        {
            mValue = value;
        }

        public int getValue()
        {
            return mValue;
        }

        public byte getByteValue()
        {
            return (byte)(mValue & 0xFF);
        }
    }
}
