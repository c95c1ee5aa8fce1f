/*
 * Base class for payload parsers. It checks that raw bytes were supplied and keeps them, and it
 * holds the tag ID, firmware, API version and EPC ID fields that subclasses fill while parsing.
 * The EPC ID is read as a fixed block of twelve bytes and handed out only if it looks set. Each
 * subclass decides whether the tag is in started mode.
 */
package imc.tag;

import imc.exception.FatalParsingException;
import imc.exception.NullMessageException;
import imc.tag.utils.ByteParserAssist;

public abstract class MedicBaseParser {

    protected byte[] mEPCIDBytes;

    protected long mTagID;
    protected String mFirmwareVersion;
    protected int mFirmwareSubVersion;
    private byte[] mPayload;
    protected static final int EPCID_BYTE_COUNT = 12;
    protected int mDataAPIVersion;

    /**
     * Rejects null and zero-length input with NullMessageException before storing the payload.
     */
    protected MedicBaseParser(byte[] rawTagData) throws FatalParsingException {

        this.mEPCIDBytes = null;

        if (rawTagData == null) {
            throw new NullMessageException("Unable to process data, NULL byte data given.");
        } else {
            if (rawTagData.length <= 0) {
                throw new NullMessageException("Unable to process data, no byte data given.");
            }
        }

        this.mPayload = rawTagData;
    }

    /**
     * Replaces any earlier EPC ID with twelve bytes taken from the parser assist through
     * successive getByteAtIndex calls.
     */
    protected void parceEPCIDBytes(ByteParserAssist bp) {
        mEPCIDBytes = new byte[EPCID_BYTE_COUNT];
        for (int i = 0; i < EPCID_BYTE_COUNT; i++) {
            mEPCIDBytes[i] = bp.getByteAtIndex();
        }
    }

    protected byte[] getPayload() {
        return this.mPayload;
    }

    protected long getTagID() {
        return this.mTagID;
    }

    protected String getFirmwareVersion() {
        return this.mFirmwareVersion;
    }

    protected int getFirmwareSubVersion() {
        return this.mFirmwareSubVersion;
    }

    protected int getDataAPIVersion() {
        return this.mDataAPIVersion;
    }

    /**
     * Returns null for a missing array or one that is not exactly twelve bytes long. A mixed array
     * such as 00 FF 00 … with no other byte value also returns null.
     */
    protected byte[] getEPCIDBytes() {
        if (this.mEPCIDBytes == null) {
            return null;
        }
        if (this.mEPCIDBytes.length != EPCID_BYTE_COUNT) {
            return null;
        }
        // An EPC ID made only of 0x00 / 0xFF bytes counts as unset
        for (int i = 0; i < EPCID_BYTE_COUNT; i++) {
            if (this.mEPCIDBytes[i] != (byte) 0xFF && this.mEPCIDBytes[i] != (byte) 0x00) {
                return this.mEPCIDBytes;
            }
        }

        return null;
    }

    protected abstract boolean isTagModeStarted();

}
