/*
 * Packs one tag message into a fixed binary record and reads such records back. The record is a
 * 34-byte header followed by the payload. The header holds a version byte, a 48-bit raw ID,
 * session, protocol and product bytes, the low 32 bits of the finalized timestamp, and 20 zero
 * bytes. One constructor builds the record from a message and the other parses an existing array;
 * both leave mData and mSerializedBytes pointing at the same whole record. The two serialized-byte
 * getters rewrite header bytes 8 and 9 in that shared array before returning it, so the last one
 * called decides what those bytes hold.
 */
package imc.database;

import imc.tag.ECMMessage;
import imc.tag.ECMMessageFactory;
import imc.tag.MedicTagType;

public class TagMessageStorageV1 implements TagMessageStorage
{
    private static final long serialVersionUID = 1L;

    public static final int STORAGE_VERSION = 1;
    /**
     * The first six terms, 14 bytes, carry fields and the last three, 20 bytes, are written as
     * zeros, so the total is 34 and the payload always starts at index 34.
     */
    public static final int OVERHEAD_BYTE_COUNT =
            1 + 6 + 1 + 1 + 1 + 4 + 8 + 8 + 4;

    private int mVersion;
    private long mRawID;
    private int mSessionID;
    private int mProtocolVersion;
    private int mProductVersion;
    private long mFinalizedUTS;
    /**
     * Holds the whole record including the header, not just the payload; getDataBytes strips the
     * header back off.
     */
    private byte[] mData;
    /**
     * Is the same array as mData once either constructor finishes, and the getters return it
     * without copying, so every holder sees each rewrite of bytes 8 and 9.
     */
    private byte[] mSerializedBytes;

    public TagMessageStorageV1(ECMMessage tagMessage)
    {
        mVersion = STORAGE_VERSION;
        mRawID = tagMessage.getTagRawID();
        // Records built from a message always carry session 0; only the byte-array constructor can
        // yield another session value.
        mSessionID = 0;
        mProtocolVersion = tagMessage.getProtocolVersion();
        mProductVersion = tagMessage.getProductVersion();
        mFinalizedUTS = tagMessage.getFinalizedTimestamp();
        mData = tagMessage.getPayload();

        long temp;
        // A null payload gives a header-only record of 34 bytes; a 10-byte payload gives 44.
        int byteCount = (mData != null) ?
            OVERHEAD_BYTE_COUNT + mData.length :
            OVERHEAD_BYTE_COUNT;
        mSerializedBytes = new byte[byteCount];
        // Store the version number
        mSerializedBytes[0] = (byte)STORAGE_VERSION;
        // Store the rawID
        temp = mRawID;
        // Stored big-endian, keeping only the low 48 bits; for example raw ID 0xA1B2C3D4E5F6
        // becomes A1 B2 C3 D4 E5 F6, and any higher bits are dropped.
        mSerializedBytes[1] = (byte)((temp >> 40) & 0x00FF);
        mSerializedBytes[2] = (byte)((temp >> 32) & 0x00FF);
        mSerializedBytes[3] = (byte)((temp >> 24) & 0x00FF);
        mSerializedBytes[4] = (byte)((temp >> 16) & 0x00FF);
        mSerializedBytes[5] = (byte)((temp >> 8) & 0x00FF);
        mSerializedBytes[6] = (byte)(temp & 0x00FF);
        // Store the session id
        mSerializedBytes[7] = (byte)(mSessionID & 0x00FF);
        // Store the protocol version
        mSerializedBytes[8] = (byte)(mProtocolVersion & 0x00FF);
        // Store the product version
        mSerializedBytes[9] = (byte)(mProductVersion & 0x00FF);
        // Store the finalized UTS
        temp = mFinalizedUTS;
        // Only the low 32 bits of the timestamp are stored, big-endian; 0x5F5E1000 is written as
        // 5F 5E 10 00, and the parser reads it back as an unsigned value.
        mSerializedBytes[10] = (byte)((temp >> 24) & 0x00FF);
        mSerializedBytes[11] = (byte)((temp >> 16) & 0x00FF);
        mSerializedBytes[12] = (byte)((temp >> 8) & 0x00FF);
        mSerializedBytes[13] = (byte)(temp & 0x00FF);
        // Remaining header bytes are written as zeros
        mSerializedBytes[14] = (byte)0;
        mSerializedBytes[15] = (byte)0;
        mSerializedBytes[16] = (byte)0;
        mSerializedBytes[17] = (byte)0;
        mSerializedBytes[18] = (byte)0;
        mSerializedBytes[19] = (byte)0;
        mSerializedBytes[20] = (byte)0;
        mSerializedBytes[21] = (byte)0;
        mSerializedBytes[22] = (byte)0;
        mSerializedBytes[23] = (byte)0;
        mSerializedBytes[24] = (byte)0;
        mSerializedBytes[25] = (byte)0;
        mSerializedBytes[26] = (byte)0;
        mSerializedBytes[27] = (byte)0;
        mSerializedBytes[28] = (byte)0;
        mSerializedBytes[29] = (byte)0;
        mSerializedBytes[30] = (byte)0;
        mSerializedBytes[31] = (byte)0;
        mSerializedBytes[32] = (byte)0;
        mSerializedBytes[33] = (byte)0;
        if (mData != null)
        {
            System.arraycopy(mData, 0, mSerializedBytes, OVERHEAD_BYTE_COUNT, mData.length);
        }
        // As in the other constructor, mData holds the whole record, header included.
        mData = mSerializedBytes;
    }

    /**
     * Parses a record in place without copying it. The array needs at least 14 bytes or the reads
     * below throw ArrayIndexOutOfBoundsException, and the version byte is kept as given.
     */
    public TagMessageStorageV1(byte[] serializedBytes)
    {
        long temp;

        mSerializedBytes = serializedBytes;

        mVersion = serializedBytes[0] & 0x00FF;
        // Each byte is masked with 0xFF before widening, so a byte such as 0xA1 contributes 0xA1
        // rather than a sign-extended negative value.
        temp = (long)(serializedBytes[1] & 0x00FF);
        mRawID = (temp << 40);
        temp = (long)(serializedBytes[2] & 0x00FF);
        mRawID |= (temp << 32);
        temp = (long)(serializedBytes[3] & 0x00FF);
        mRawID |= (temp << 24);
        temp = (long)(serializedBytes[4] & 0x00FF);
        mRawID |= (temp << 16);
        temp = (long)(serializedBytes[5] & 0x00FF);
        mRawID |= (temp << 8);
        temp = (long)(serializedBytes[6] & 0x00FF);
        mRawID |= temp;
        mSessionID = serializedBytes[7] & 0x00FF;
        mProtocolVersion = serializedBytes[8] & 0x00FF;
        mProductVersion = serializedBytes[9] & 0x00FF;
        temp = (long)(serializedBytes[10] & 0x00FF);
        mFinalizedUTS = (temp << 24);
        temp = (long)(serializedBytes[11] & 0x00FF);
        mFinalizedUTS |= (temp << 16);
        temp = (long)(serializedBytes[12] & 0x00FF);
        mFinalizedUTS |= (temp << 8);
        temp = (long)(serializedBytes[13] & 0x00FF);
        mFinalizedUTS |= temp;

        // mData aliases the caller's array, so later rewrites made through the serialized-byte
        // getters also reach that array.
        mData = serializedBytes;
    }

    @Override
    public int getProtocolVersion()
    {
        return mProtocolVersion;
    }

    @Override
    public int getProductVersion()
    {
        return mProductVersion;
    }

    @Override
    public MedicTagType getTagType()
    {
        // The type is worked out again from the stored protocol and product values on each call,
        // not cached.
        ECMMessageFactory factory = ECMMessageFactory.getInstance();
        MedicTagType rawTagType = factory.getECMType(getProtocolVersion(), getProductVersion());

        return rawTagType;
    }

    @Override
    public MedicTagType getCloudTagType()
    {
        MedicTagType cloudTagType;

        // The NFC and non-NFC variants of each tag family map to the same base type; any other
        // type maps to UNKNOWN_TAG_TYPE.
        switch(getTagType())
        {
            case MEDIC_SYRINGE_TAG_TYPE:
            case NFC_MEDIC_SYRINGE_TAG_TYPE:
            {
                cloudTagType = MedicTagType.MEDIC_SYRINGE_TAG_TYPE;
                break;
            }
            case G2_MEDIC_TAG_TYPE:
            case NFC_G2_MEDIC_TAG_TYPE:
            {
                cloudTagType = MedicTagType.G2_MEDIC_TAG_TYPE;
                break;
            }
            case MEDIC_BTLE_TAG_TYPE:
            case NFC_MEDIC_BTLE_TAG_TYPE:
            {
                cloudTagType = MedicTagType.MEDIC_BTLE_TAG_TYPE;
                break;
            }
            case G2_ECAP_TAG_TYPE:
            case NFC_G2_ECAP_TAG_TYPE:
            {
                cloudTagType = MedicTagType.G2_ECAP_TAG_TYPE;
                break;
            }
            case ECAP_BTLE_TAG_TYPE:
            case NFC_ECAP_BTLE_TAG_TYPE:
            {
                cloudTagType = MedicTagType.ECAP_BTLE_TAG_TYPE;
                break;
            }
            default:
            {
                cloudTagType = MedicTagType.UNKNOWN_TAG_TYPE;
            }
        }

        return cloudTagType;
    }

    @Override
    public long getRawID()
    {
        return mRawID;
    }

    @Override
    public byte[] getDataBytes()
    {
        byte[] bytes;
        // Returns a fresh copy of the bytes from index 34 on. A header-only record, or one shorter
        // than 34 bytes, gives null rather than an empty array.
        if (mData.length > OVERHEAD_BYTE_COUNT)
        {
            bytes = new byte[mData.length - OVERHEAD_BYTE_COUNT];
            System.arraycopy(mData, OVERHEAD_BYTE_COUNT, bytes, 0, bytes.length);
        }
        else
        {
            bytes = null;
        }

        return bytes;
    }

    @Override
    public byte[] getECMDataBytes()
    {
        // Returns the full record including its header, the same array that getSerializedBytes
        // returns.
        return mData;
    }

    @Override
    public long getFinalizedUTS()
    {
        return mFinalizedUTS;
    }

    @Override
    public int getSessionID()
    {
        return mSessionID;
    }

    @Override
    public byte[] getSerializedBytes()
    {
        // Restores the message's own protocol and product values, undoing any cloud values written
        // earlier by getSerializedBytesForCloudStore.
        mSerializedBytes[8] = (byte)(mProtocolVersion & 0x00FF);
        mSerializedBytes[9] = (byte)(mProductVersion & 0x00FF);
        return mSerializedBytes;
    }

    @Override
    public byte[] getSerializedBytesForCloudStore()
    {
        MedicTagType cloudTagType = getCloudTagType();
        // Writes the base type's protocol and product values into the shared record, so an NFC
        // tag's record reads as its non-NFC family. The fields are left unchanged, so getTagType
        // still reports the original type.
        mSerializedBytes[8] = (byte)(cloudTagType.getProtocolVersion() & 0x00FF);
        mSerializedBytes[9] = (byte)(cloudTagType.getProductVersion() & 0x00FF);
        return mSerializedBytes;
    }

    @Override
    public int getVersion()
    {
        return mVersion;
    }
}
