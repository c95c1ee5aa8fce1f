/*
 * Holds the identity and version data shared by every message type, copied from a MedicBaseParser
 * once in the constructor and read through getters afterwards. The tag type is not stored; it is
 * looked up from the message factory using the protocol and product versions. The EPC ID bytes
 * give two views: a decompressed label text and a decimal number.
 */
package imc.tag;

import imc.tag.utils.TagDataUtils;

import java.io.Serializable;
import java.math.BigInteger;

public abstract class MedicBaseMessage implements Serializable {

    private byte[] mMessagePayload;
    private int mProtocolVersion;
    private int mProductVersion;
    private long mTagID;
    private String mFirmwareVersion;
    protected int mFirmwareSubVersion;
    private byte[] mEPCIDBytes;
    private int mDataAPIVersion;
    private boolean mTagStarted;

    protected MedicBaseMessage(MedicBaseParser parser, int protocolVersion, int productVersion) {

        this.mMessagePayload = parser.getPayload();
        this.mProtocolVersion = protocolVersion;
        this.mProductVersion = productVersion;
        this.mTagID = parser.getTagID();
        this.mFirmwareVersion = parser.getFirmwareVersion();
        this.mFirmwareSubVersion = parser.getFirmwareSubVersion();
        this.mEPCIDBytes = parser.getEPCIDBytes();
        this.mDataAPIVersion = parser.getDataAPIVersion();
        this.mTagStarted = parser.isTagModeStarted();
    }

    public byte[] getPayload() {
        return this.mMessagePayload;
    }

    public abstract String getECMID();

    public long getTagRawID() {
        return this.mTagID;
    }

    public String getFirmwareVersion() {
        return this.mFirmwareVersion;
    }

    public int getFirmwareSubVersion() {
        return this.mFirmwareSubVersion;
    }

    public int getProtocolVersion() {
        return this.mProtocolVersion;
    }

    public int getProductVersion() {
        return this.mProductVersion;
    }

    /**
     * Asks the factory singleton on every call instead of storing the result.
     */
    public MedicTagType getTagType() {
        return ECMMessageFactory.getInstance().getECMType(getProtocolVersion(), getProductVersion());
    }

    public int getDataAPIVersion() {
        return this.mDataAPIVersion;
    }

    protected boolean isTagStarted() {
        return this.mTagStarted;
    }

    /**
     * Null, empty or undecodable EPC bytes all yield an empty string, so callers never receive
     * null.
     */
    public String getTagLabel() {
        if (this.mEPCIDBytes == null)
            return "";
        else if (this.mEPCIDBytes.length == 0)
            return "";
        else {
            String retString = TagDataUtils.DecompressTagLabel(this.mEPCIDBytes);
            return (retString == null) ? "" : retString;
        }
    }

    protected byte[] getEPCIDBytes() {
        return this.mEPCIDBytes;
    }

    protected String getEPCID() {
        // BigInteger reads the bytes as a signed big-endian value: {0x01, 0x00} gives "256", and a
        // first byte of 0x80 or above gives a negative number.
        return (this.mEPCIDBytes == null) ? null : new BigInteger(this.mEPCIDBytes).toString();
    }

}
