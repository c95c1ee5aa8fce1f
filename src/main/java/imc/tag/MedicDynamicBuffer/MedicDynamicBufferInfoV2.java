/*
 * Parses a second record layout of a dynamic buffer: a length byte, a flags byte, the payload
 * padded to an even size, and a two-byte CRC. It reuses the parent's fields and its string check,
 * and keeps the flags byte so each flag can be read by a bit test.
 */
package imc.tag.MedicDynamicBuffer;

import imc.tag.security.CRC;

import java.util.Arrays;

public class MedicDynamicBufferInfoV2 extends MedicDynamicBufferInfo
{

    public static final int MAX_BUFFER_BYTE_COUNT = 124;
    public static final int MAX_BUFFER_RECOVERED_BYTE_COUNT = 128;

    public static final byte BUFFER_FLAG_COMPRESSED = 0x04;
    public static final byte BUFFER_FLAG_ENCRYPTED = 0x08;
    public static final byte BUFFER_FLAG_UTF16_ENCODED = 0x20;
    public static final byte BUFFER_FLAG_ECCED = 0x10;
    public static final byte BUFFER_FLAG_TAG_RECOVERED = 0x40;
    public static final byte BUFFER_FLAG_BUFFER_SOURCE = (byte) 0x80;


    /**
     * Flags byte of the last parsed record; 0 after a reset and on the length-mismatch path.
     */
    private int mBufferFlags;

    public MedicDynamicBufferInfoV2(MedicDinamicBufferTypes type)
    {
        super(type);
        mBufferFlags = 0;
    }

    @Override
    public Integer processBuffer(byte[] dataBlocks, Integer offset, int bufferLength) {
        Integer index = offset;
        if (offset == null)
            return null;

        // Reset buffer flags
        mBufferFlags = 0;
        mBufferSane = false;
        try {
            byte dataSize = dataBlocks[index];

            // The stored data is padded to an even byte count
            int paddedSize = dataSize;
            if ((dataSize % 2) != 0) {
                paddedSize++;
            }

            // Example: a data size of 5 pads to 6, so the record must be 10 bytes long. tmp holds
            // 9 bytes starting at the length byte, the flags are tmp[1], the payload is tmp[2..7),
            // and the index advances by 10.
            if (bufferLength == (paddedSize + 4)) {
                byte[] tmpByteBuffer = Arrays.copyOfRange(dataBlocks, index, index + paddedSize + 3);
                // The copied bytes are byte-swapped before the CRC, which is taken from 0 over
                // length-1 bytes; the stored value is the record's last two bytes, big-endian.
                int crcValue = CRC.GenerateChecksumCRC16(CRC.ByteSwap(tmpByteBuffer), 0, tmpByteBuffer.length - 1);
                int tagValue = ((dataBlocks[index + bufferLength - 2] << 8) & 0xFF00) | ((dataBlocks[index + bufferLength - 1]) & 0x00FF);

                if (crcValue == tagValue) {
                    mBufferSane = true;
                }

                // The byte is sign-extended, so a set 0x80 bit makes the int negative. For that
                // reason the source tests compare with 0 rather than testing > 0.
                mBufferFlags = tmpByteBuffer[1];
                mBufferBytes = Arrays.copyOfRange(tmpByteBuffer, 2, dataSize + 2);
                index += bufferLength;
            } else {
                // Unlike the parent, this copy starts at the length byte itself.
                mBufferBytes = Arrays.copyOfRange(dataBlocks, index, index + DYNAMIC_BUFFER_BYTE_COUNT);
                index += DYNAMIC_BUFFER_BYTE_COUNT;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }

        if (mBufferBytes != null) {
            if (getBufferStr() == null) {
                mBufferSane = false;
            }
        }

        return index;
    }

    public boolean isBufferCompressed() { return (mBufferFlags & BUFFER_FLAG_COMPRESSED) > 0; }
    public boolean isBufferEncrypted() { return (mBufferFlags & BUFFER_FLAG_ENCRYPTED) > 0; }
    public boolean isBufferUTF16Enocded() { return (mBufferFlags & BUFFER_FLAG_UTF16_ENCODED) > 0; }
    public boolean isBufferMain() { return (mBufferFlags & BUFFER_FLAG_BUFFER_SOURCE) == 0; }
    public boolean isBufferBackup() { return (mBufferFlags & BUFFER_FLAG_BUFFER_SOURCE) != 0; }
    public boolean isBufferTagRecovered() { return (mBufferFlags & BUFFER_FLAG_TAG_RECOVERED) > 0; }

}
