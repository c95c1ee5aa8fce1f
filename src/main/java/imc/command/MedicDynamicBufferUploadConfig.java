/*
 * Serializes the identifier and label strings of MedicDynamicBufferUploadData into one stream of
 * tagged entries. generateUploadBytes checks each field's validity flag in a fixed order. For each
 * valid field it writes the field's index byte followed by the entry that formatBuffer builds. A
 * 0xFF terminator ends the stream, and the whole result becomes null if it exceeds the caller's
 * limit. Because formatBuffer is overridable, a subclass can change the layout of each entry while
 * the order, tags and terminator stay the same.
 */
package imc.command;

import imc.tag.security.CRC;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class MedicDynamicBufferUploadConfig
{
    /**
     * Written after all entries. It never equals a field tag, since the tags run from 0x00 to
     * 0x0A.
     */
    public static final byte BUFFER_TERMINATION_INDEX = (byte)0xFF;

    /**
     * Tag byte written before each valid field's entry. Fields always appear in this ascending
     * order, however they were set.
     */
    protected static final byte PACKAGE_ID_INDEX = 0x00;
    protected static final byte KIT_ID_INDEX = 0x01;
    protected static final byte SUBJECT_ID_INDEX = 0x02;
    protected static final byte SITE_ID_INDEX = 0x03;
    protected static final byte STUDY_ID_INDEX = 0x04;
    protected static final byte CUSTOM_DATA_1_INDEX = 0x05;
    protected static final byte CUSTOM_DATA_2_INDEX = 0x06;
    protected static final byte CONFIG_LABEL_INDEX = 0x07;
    protected static final byte ECM_LABEL_INDEX = 0X08;
    protected static final byte MANUFACTURER_INFO_INDEX = 0X09;
    protected static final byte NDEF_INTRO_RECORDS_INDEX = 0X0A;

    /**
     * 98 is the largest entry formatBuffer can build: one length byte, 95 payload bytes and two
     * CRC bytes. 98 − 1 = 97, and 97 − 2 = 95 gives the payload limit.
     */
    protected static final int DYNAMIC_BUFFER_BYTE_COUNT = 98;
    protected static final int DYNAMIC_BUFFER_PAYLOAD_BYTE_COUNT = DYNAMIC_BUFFER_BYTE_COUNT - 1;
    protected static final int DYNAMIC_BUFFER_PAYLOAD_WITH_CRC_BYTE_COUNT = DYNAMIC_BUFFER_PAYLOAD_BYTE_COUNT - 2;

    private MedicDynamicBufferUploadData mMedicDynamicBufferUploadData;

    public MedicDynamicBufferUploadConfig(MedicDynamicBufferUploadData medicDynamicBufferUploadData)
    {
        mMedicDynamicBufferUploadData = medicDynamicBufferUploadData;
    }

    /**
     * this function will generate the upload configuration bytes based on MedicDynamicBufferUploadData structure
     * @param max_byte_count maximum number of bytes allowed
     * @return the configuration bytes in order to upload them to Medic, or null if they exceed max_byte_count
     */
    public byte[] generateUploadBytes(int max_byte_count)
    {
        ArrayList<Byte> byteList = new ArrayList<>();
        // A null data object produces just {0xFF}, which fits any limit of 1 or more.
        if (mMedicDynamicBufferUploadData != null)
        {
            if (mMedicDynamicBufferUploadData.isPackageIDStrValid())
            {
                byteList.add((byte)PACKAGE_ID_INDEX);
                byteList.addAll(formatBuffer(mMedicDynamicBufferUploadData.getPackageIDStr()));
            }
            if (mMedicDynamicBufferUploadData.isKitIDStrValid())
            {
                byteList.add((byte)KIT_ID_INDEX);
                byteList.addAll(formatBuffer(mMedicDynamicBufferUploadData.getKitIDStr()));
            }
            if (mMedicDynamicBufferUploadData.isSubjectIDStrValid())
            {
                byteList.add((byte)SUBJECT_ID_INDEX);
                byteList.addAll(formatBuffer(mMedicDynamicBufferUploadData.getSubjectIDStr()));
            }
            if (mMedicDynamicBufferUploadData.isSiteIDStrValid())
            {
                byteList.add((byte)SITE_ID_INDEX);
                byteList.addAll(formatBuffer(mMedicDynamicBufferUploadData.getSiteIDStr()));
            }
            if (mMedicDynamicBufferUploadData.isStudyIDStrValid())
            {
                byteList.add((byte)STUDY_ID_INDEX);
                byteList.addAll(formatBuffer(mMedicDynamicBufferUploadData.getStudyIDStr()));
            }
            if (mMedicDynamicBufferUploadData.isCustomData1StrValid())
            {
                byteList.add((byte)CUSTOM_DATA_1_INDEX);
                byteList.addAll(formatBuffer(mMedicDynamicBufferUploadData.getCustomData1Str()));
            }
            if (mMedicDynamicBufferUploadData.isCustomData2StrValid())
            {
                byteList.add((byte)CUSTOM_DATA_2_INDEX);
                byteList.addAll(formatBuffer(mMedicDynamicBufferUploadData.getCustomData2Str()));
            }
            if (mMedicDynamicBufferUploadData.isConfigLabelStrValid())
            {
                byteList.add((byte)CONFIG_LABEL_INDEX);
                byteList.addAll(formatBuffer(mMedicDynamicBufferUploadData.getConfigLabelStr()));
            }
            if (mMedicDynamicBufferUploadData.isECMLabelStrValid())
            {
                byteList.add((byte)ECM_LABEL_INDEX);
                byteList.addAll(formatBuffer(mMedicDynamicBufferUploadData.getECMLabelStr()));
            }
            if (mMedicDynamicBufferUploadData.isManufacturerInfoStrValid())
            {
                byteList.add((byte)MANUFACTURER_INFO_INDEX);
                byteList.addAll(formatBuffer(mMedicDynamicBufferUploadData.getManufacturerInfoStr()));
            }
            if (mMedicDynamicBufferUploadData.isNDEFIntroRecordsStrValid())
            {
                byteList.add((byte)NDEF_INTRO_RECORDS_INDEX);
                byteList.addAll(formatBuffer(mMedicDynamicBufferUploadData.getNDEFIntroRecordsStr()));
            }
        }

        // Termination char
        byteList.add(BUFFER_TERMINATION_INDEX);
        // The limit covers the whole stream, tags and terminator included. Under the limit of 57
        // used for start, a single field can carry at most 52 payload bytes (1 tag + 1 length + 52
        // + 2 CRC + 1 terminator = 57). An oversized stream returns null rather than being cut
        // short.
        if (byteList.size() > max_byte_count || byteList.size() <= 0)
        {
            return null;
        }
        byte[] result = new byte[byteList.size()];
        int i = 0;
        for (Byte b : byteList)
        {
            result[i] = b;
            i++;
        }
        return result;
    }

    /**
     * Formats a string as an entry prefixed with its length and followed by a CRC16.
     * @param unformattedBufferString string to be added
     * @return byte list of entry
     */
    protected ArrayList<Byte> formatBuffer(String unformattedBufferString)
    {
        ArrayList<Byte> returnBytes = new ArrayList<>();
        byte[] rawBytes;
        try
        {
            // UTF-8 is a charset every Java platform must support. If the catch did run, an empty
            // list with no length or CRC would come back.
            rawBytes = unformattedBufferString.getBytes("UTF-8");
            for (byte b : rawBytes)
            {
                returnBytes.add(b);
                // The byte is added before the check, so up to 95 payload bytes are kept. Cutting
                // by bytes can split a multi-byte UTF-8 character.
                if (returnBytes.size() >= DYNAMIC_BUFFER_PAYLOAD_WITH_CRC_BYTE_COUNT)
                {
                    break;
                }
            }
        } catch (UnsupportedEncodingException e)
        {
            return returnBytes;
        }

        // Add buffer length to beginning of array
        returnBytes.add(0, (byte)(returnBytes.size() + 3));
        // The CRC covers the length byte and the payload, because it is computed after the length
        // is inserted at index 0.
        int checksum_result = CRC.GenerateChecksumCRC16(returnBytes);
        // Add CRC16 at end of bytes
        returnBytes.add((byte)(checksum_result >> 8 & 0xFF)); // High byte
        returnBytes.add((byte)(checksum_result & 0xFF)); // Low byte
        return returnBytes;
    }
}
