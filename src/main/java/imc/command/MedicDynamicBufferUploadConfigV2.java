package imc.command;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class MedicDynamicBufferUploadConfigV2 extends MedicDynamicBufferUploadConfig
{

    public MedicDynamicBufferUploadConfigV2(MedicDynamicBufferUploadData medicDynamicBufferUploadData)
    {
        super(medicDynamicBufferUploadData);
    }

    /**
     * no CRC of string is added, but first byte is the length of the string.
     * @param unformattedBufferString string to be formatted
     * @return return list of formatted bytes
     */
    @Override
    protected ArrayList<Byte> formatBuffer(String unformattedBufferString)
    {
        ArrayList<Byte> returnBytes = new ArrayList<>();
        byte[] rawBytes;
        try
        {
            rawBytes = unformattedBufferString.getBytes("UTF-8");

            // Add string length as first byte
            returnBytes.add((byte)(unformattedBufferString.length() & 0xff));
            // Second byte is always 0
            returnBytes.add((byte)(0 & 0xff));
            for (byte b : rawBytes)
            {
                returnBytes.add(b);
                // The two header bytes count toward the limit, so at most 94 payload bytes are
                // kept. No CRC follows.
                if (returnBytes.size() > DYNAMIC_BUFFER_PAYLOAD_WITH_CRC_BYTE_COUNT)
                {
                    break;
                }
            }
            // First byte holds the number of payload bytes actually written
            returnBytes.set(0, (byte)((returnBytes.size() - 2) & 0xff));
        } catch (UnsupportedEncodingException e) {}

        return returnBytes;
    }
}
