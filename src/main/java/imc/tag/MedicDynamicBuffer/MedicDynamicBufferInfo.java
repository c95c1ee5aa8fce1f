/*
 * Holds one dynamic buffer of a given type and tracks whether it passed its checks. The buffer is
 * either given directly through setBuffer or parsed from a block of tag bytes by processBuffer.
 * processBuffer reads a length byte at the offset, checks a CRC16 against the record's last two
 * bytes, copies the payload and returns the offset just past the record, or null on a null offset
 * or an out-of-range read. isBufferSane and getErrorFlag report the outcome.
 */
package imc.tag.MedicDynamicBuffer;

import imc.tag.security.CRC;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class MedicDynamicBufferInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final int MODEL_VERSION = 0;
	/**
	 * Stride used when the length byte does not match the expected length; the copy then takes the
	 * bytes from offset+1 up to offset+98.
	 */
	public static final int DYNAMIC_BUFFER_BYTE_COUNT = 98;
	
	protected byte[] mBufferBytes;
	protected boolean mBufferSane;
	private boolean mBufferRecovered;
	private MedicDinamicBufferTypes mType;
	
	public MedicDynamicBufferInfo(MedicDinamicBufferTypes type)
	{
		mType = type;
		mBufferBytes = null;
		mBufferRecovered = false;
		mBufferSane = false;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(MODEL_VERSION);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
	}
	
	/**
	 * An empty array or one holding only 0xFF bytes is stored as a new empty array; any other
	 * array is kept by reference. The buffer is marked sane with no CRC check.
	 */
	public void setBuffer(byte[] bufferBytes) {
		boolean containsData = false;
		for (int i = 0; i < bufferBytes.length; i++) {
			if (bufferBytes[i] != (byte) 0xFF) {
				containsData = true;
				break;
			}
		}
		
		if (containsData) {
			mBufferBytes = bufferBytes;
		} else {
			mBufferBytes = new byte[0];
		}
		mBufferRecovered = false;
		mBufferSane = true;
	}
	
	/**
	 * Example: with bufferLength 10 and a length byte of 10, the CRC helper gets the index and 8,
	 * the stored CRC is read big-endian from offset+8 and offset+9, the payload is offset+1 to
	 * offset+7, and offset+10 is returned.
	 */
	public Integer processBuffer(byte[] dataBlocks, Integer offset, int bufferLength) {
		Integer index = offset;
		if (offset == null)
			return null;
		
		// Reset buffer flags
		mBufferRecovered = false;
		mBufferSane = false;
		try {
			// The length byte is signed, so stored values above 127 read as negative and cannot
			// match a positive bufferLength.
			byte size = dataBlocks[index];
			if (bufferLength == size) {
				int crcValue;
				int tagValue;
				
				crcValue = CRC.GenerateChecksumCRC16(dataBlocks, index, size - 2);
				
				tagValue =
						((dataBlocks[index + size - 2] << 8) & 0xFF00) |
								((dataBlocks[index + size - 1]) & 0x00FF);
				
				
				if (crcValue == tagValue) {
					mBufferSane = true;
				}
				
				mBufferBytes = Arrays.copyOfRange(dataBlocks, index + 1, index + size - 2);
				index += size;
			} else {
				// On a length mismatch the bytes are still copied but sanity stays false;
				// copyOfRange pads with zeros past the end of the array.
				mBufferBytes = Arrays.copyOfRange(dataBlocks, index + 1, index + DYNAMIC_BUFFER_BYTE_COUNT);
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
	
	public String getName() {
		return mType.getName();
	}
	
	public boolean isBufferSane() {return mBufferSane;}
	
	/**
	 * 0 when sane, otherwise this type's bit; for example a failed SITE_ID gives 8.
	 */
	public int getErrorFlag() {return isBufferSane() ? 0 : mType.getPosition();}
	
	public boolean isBufferRecovered() {return mBufferRecovered;}
	
	public byte[] getBufferBytes() {return mBufferBytes;}
	
	/**
	 * Decodes as UTF-8 and trims leading and trailing characters up to U+0020. Invalid byte
	 * sequences become replacement characters.
	 */
	public String getBufferStr() {
		if (mBufferBytes != null) {
			try {
				return new String(mBufferBytes, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		} else {
			return null;
		}
	}
}
