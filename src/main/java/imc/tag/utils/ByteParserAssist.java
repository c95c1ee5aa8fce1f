/*
 * Reads integers of 1 to 6 bytes, or bit fields, from a byte array through a cursor. The
 * sequential getters read big-endian at the cursor, or little-endian in the Reverse variant, and
 * advance it by the bytes consumed. getIntegerAtSpecificIndex reads at a given position, and
 * getIntAtBitIndex reads relative to the cursor; neither of them moves it. setBufferIndex and
 * incBufferIndex reposition the cursor between reads.
 */
package imc.tag.utils;

public class ByteParserAssist {
    /**
     * Held by reference, so later changes to the caller's array show up in reads.
     */
    private byte[] mBuffer;
    private int mBufferIndex = 0;
    
    public ByteParserAssist(byte[] buffer)
    {
        mBuffer = buffer;
    }
    
    public void setBufferIndex(int bufferIndex)
    {
        mBufferIndex = bufferIndex;
    }

    public void incBufferIndex(int inc)
    {
        mBufferIndex += inc;
    }

    public int getBufferIndex()
    {
        return mBufferIndex;
    }

    public byte getByteAtIndex()
    {
        // Reading past the end throws ArrayIndexOutOfBoundsException; Java's left-to-right
        // evaluation makes each ++ in the multi-byte getters take bytes in order.
        return mBuffer[mBufferIndex++];
    }

    public long getLongAtIndex(int buff_data)
    {
    	// Any size other than 2 to 6 reads a single byte. Sizes 2 and 3 are built in int and
    	// widened; wider ones use 0xffL so the result stays unsigned, e.g. 80 00 00 00 with size 4
    	// yields 2147483648.
    	switch (buff_data)
    	{
    	case 2:
    	    {
                return (mBuffer[mBufferIndex++] & 0xff) << 8
                        | (mBuffer[mBufferIndex++] & 0xff);
    	    }
        case 3:
        {
            return (mBuffer[mBufferIndex++] & 0xff) << 16
                    | (mBuffer[mBufferIndex++] & 0xff) << 8
                    | (mBuffer[mBufferIndex++] & 0xff);
        }
    	case 4:
    	{
            return (mBuffer[mBufferIndex++] & 0xffL) << 24
                    | (mBuffer[mBufferIndex++] & 0xffL) << 16
                    | (mBuffer[mBufferIndex++] & 0xffL) << 8
                    | (mBuffer[mBufferIndex++] & 0xffL);
    	}
        case 5:
        {
            return (mBuffer[mBufferIndex++] & 0xffL) << 32
                    | (mBuffer[mBufferIndex++] & 0xffL) << 24
                    | (mBuffer[mBufferIndex++] & 0xffL) << 16
                    | (mBuffer[mBufferIndex++] & 0xffL) << 8
                    | (mBuffer[mBufferIndex++] & 0xffL);
        }
        case 6:
        {
            return (mBuffer[mBufferIndex++] & 0xffL) << 40
                    | (mBuffer[mBufferIndex++] & 0xffL) << 32
                    | (mBuffer[mBufferIndex++] & 0xffL) << 24
                    | (mBuffer[mBufferIndex++] & 0xffL) << 16
                    | (mBuffer[mBufferIndex++] & 0xffL) << 8
                    | (mBuffer[mBufferIndex++] & 0xffL);
        }
    	default:
    	{
            return (mBuffer[mBufferIndex++] & 0xffL);
    	}
    	}
    }
    public int getIntegerAtIndex(int buff_data)
    {
    	// Same layout in int: with 4 bytes a top byte of 0x80 or above gives a negative value,
    	// e.g. 80 00 00 00 yields -2147483648.
    	switch (buff_data)
    	{
    	case 2:
    	{
            return (mBuffer[mBufferIndex++] & 0xff) << 8
            | (mBuffer[mBufferIndex++] & 0xff);
    	}
        case 3:
        {
            return (mBuffer[mBufferIndex++] & 0xff) << 16
                    | (mBuffer[mBufferIndex++] & 0xff) << 8
                    | (mBuffer[mBufferIndex++] & 0xff);
        }
    	case 4:
    	{
            return (mBuffer[mBufferIndex++] & 0xff) << 24
                    | (mBuffer[mBufferIndex++] & 0xff) << 16
                    | (mBuffer[mBufferIndex++] & 0xff) << 8
                    | (mBuffer[mBufferIndex++] & 0xff);
    	}
        default:
    	{
            return (mBuffer[mBufferIndex++] & 0xff);
    	}
    	}
    }

    public int getIntegerAtIndexReverse(int buff_data)
    {
        // First byte is least significant: 34 12 with size 2 yields 0x1234.
        switch (buff_data)
        {
            case 2:
        {
            return (mBuffer[mBufferIndex++] & 0xff) << 0
                    | (mBuffer[mBufferIndex++] & 0xff) << 8;
        }
        case 3:
        {
            return (mBuffer[mBufferIndex++] & 0xff) << 0
                    | (mBuffer[mBufferIndex++] & 0xff) << 8
                    | (mBuffer[mBufferIndex++] & 0xff) << 16;
        }
        case 4:
        {
            return (mBuffer[mBufferIndex++] & 0xff) << 0
                    | (mBuffer[mBufferIndex++] & 0xff) << 8
                    | (mBuffer[mBufferIndex++] & 0xff) << 16
                    | (mBuffer[mBufferIndex++] & 0xff) << 24;
        }
        default:
        {
            return (mBuffer[mBufferIndex++] & 0xff);
        }
    }
    }

    public int getIntegerAtSpecificIndex(int index, int buff_data)
    {
        // Only the starting index is range-checked, giving 0 outside; for sizes above 1 the caller
        // must keep index + size - 1 inside the buffer.
        if (index < 0 || index >= mBuffer.length)
        {
            return 0;
        }

    	switch (buff_data)
    	{
        // default sits above case 1, so unknown sizes read one byte.
        default:
        case 1:
            {
                return (mBuffer[index] & 0xff);
            }
    	case 2:
    	{
            return ((mBuffer[index] & 0xff) << 8 | (mBuffer[index+1] & 0xff));
    	}
    	case 3:
    	{
            return (mBuffer[index] & 0xff) << 16
            | (mBuffer[index+1] & 0xff) << 8
            | (mBuffer[index+2] & 0xff);
    	}
    	case 4:
    	{
            return (mBuffer[index] & 0xff) << 24
            | (mBuffer[index+1] & 0xff) << 16
            | (mBuffer[index+2] & 0xff) << 8
            | (mBuffer[index+3] & 0xff);
    	}
    	}
    }
    public int getIntAtBitIndex(int startBitOffset, int numBits)
    {
        // The window starts at the byte holding startBitOffset, counted from the cursor; bits are
        // numbered from the most significant bit of that byte.
        int currentByteIndex = mBufferIndex + (startBitOffset / 8);
        // bytes past the end of the buffer are filled with set bits
        int value = 0x7F000000;
        // When the first byte exists this assignment replaces the 0x7F000000 filler; each caught
        // exception leaves its filler in place.
        try {
            value = (mBuffer[currentByteIndex] & 0xff) << 24;
        } catch (Exception e)
        {

        }
        try {
            value |= (mBuffer[currentByteIndex + 1] & 0xff) << 16;
        } catch (Exception e)
        {
            value |= 0xFF0000;
        }
        try {
            value |= (mBuffer[currentByteIndex + 2] & 0xff) << 8;
        } catch (Exception e)
        {
            value |= 0xFF00;
        }
        try {
            value |= (mBuffer[currentByteIndex + 3] & 0xff);
        } catch (Exception e)
        {
            value |= 0x000ff;
        }
        //need to bit shift to the right by (31 - startbitoffset % 8)+1-numbits
        //then bitand by (2^numbits)-1, and AND the result again with 0x7fffffff to force it to be positive
        int shifted = value >> 31 - startBitOffset % 8 - numBits + 1;
        int masked = (shifted) & ((1 << numBits) - 1);
        return masked & 0x7fffffff;
    }
}
