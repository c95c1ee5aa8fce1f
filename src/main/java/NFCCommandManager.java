/*
 * Builds single-record NDEF messages that carry start and stop commands for a tag. Each payload is
 * a command code, the current Unix time in seconds and trailing bytes, sealed with a CRC-16
 * computed by GenerateChecksumCRC16. The four public builders are static and share no state. Each
 * one reads the clock, frames the bytes, wraps them in an NdefRecord with TNF 0x05 and an empty
 * type and id, logs the record through printConsole and Log, and returns the message. Start
 * payloads are 11 bytes and stop payloads 8 bytes, CRC included.
 */
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;

import java.util.Calendar;

public class NFCCommandManager {

	/**
	 * Start command: code 2, four big-endian time bytes, four zero bytes, then the CRC of those
	 * nine bytes, high byte first.
	 */
	public static NdefMessage getECapStartNDEFMessage() {
		
		// Epoch milliseconds divided by 1000 gives seconds; the cast to int keeps only the low 32
		// bits of that long.
		int time = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
		byte commandCode = (byte) 2;
		// Splits the time big-endian: for time 0x5F5E1000, b0 through b3 are 0x5F, 0x5E, 0x10 and
		// 0x00.
		byte b0 = (byte) ((time >> 24) & 0xff);
		byte b1 = (byte) ((time >> 16) & 0xff);
		byte b2 = (byte) ((time >> 8) & 0xff);
		byte b3 = (byte) ((time >> 0) & 0xff);
		
		byte[] eCapStartData = new byte[] { commandCode, b0, b1, b2, b3,
				(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
		
		// The checksum covers only the nine command bytes, so it is computed before they are
		// copied into the longer buffer that also holds the CRC.
		int CRC16 = GenerateChecksumCRC16(eCapStartData);
		printConsole("CRC: " + CRC16);
		
		byte[] dataToSend = new byte[eCapStartData.length + 2];
		System.arraycopy(eCapStartData, 0, dataToSend, 0, eCapStartData.length);
		
		// The CRC is appended high byte first at indexes 9 and 10; a CRC of 0xEFDF becomes 0xEF
		// then 0xDF.
		dataToSend[eCapStartData.length] = (byte) ((CRC16 >> 8) & 0xff);
		dataToSend[eCapStartData.length+1] = (byte) ((CRC16 >> 0) & 0xff);
		
		// TNF 0x05 is the NDEF "unknown" type, which Android's NdefRecord accepts only with an
		// empty type field, hence the empty arrays.
		byte b = (byte) 0x05;
		byte[] type = new byte[] { };
		byte[] id = new byte[] { };
		byte[] payload = dataToSend;
		NdefRecord aFileRecord = new NdefRecord( b,
	    type, id, payload);

		NdefRecord[] nDefRecords = new NdefRecord[] { aFileRecord };
		NdefMessage ndefMessage = new NdefMessage(nDefRecords);
		
		

		//NDEF Debugging
		printConsole("Tnf: " + aFileRecord.getTnf());
		// Debug output only, run after the message is built; type and id are empty, so these loops
		// log nothing.
		for (byte databyte : aFileRecord.getType()) {
			printConsole((new StringBuilder("Type Byte: ").append((int) databyte).toString()));
		}
		for (byte databyte : aFileRecord.getId()) {
			printConsole((new StringBuilder("ID Byte: ").append((int) databyte).toString()));
		}
		printConsole((new StringBuilder("Command Data Len: ").append(eCapStartData.length)
				.toString()));
		printConsole((new StringBuilder("Payload Len: ").append(aFileRecord.getPayload()
				.length).toString()));
		printConsole((new StringBuilder("Raw: ").append(aFileRecord.toString()).toString()));
		Log.e("nfc","Raw: " + aFileRecord.toString());
		
		return ndefMessage;
	}
	
	/**
	 * Stop command: code 3, the same four time bytes, a 0xff byte, then the CRC of those six
	 * bytes, giving an 8-byte payload.
	 */
	public static NdefMessage getECapStopNDEFMessage() {
		printConsole("Executing command");

		int time = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
		byte commandCode = (byte) 3;
		byte b0 = (byte) ((time >> 24) & 0xff);
		byte b1 = (byte) ((time >> 16) & 0xff);
		byte b2 = (byte) ((time >> 8) & 0xff);
		byte b3 = (byte) ((time >> 0) & 0xff);
		// Where the start command has four zero bytes, a single 0xff follows the timestamp here.
		byte b4 = (byte) 0xff;

		byte[] commandData = new byte[] { commandCode, b0, b1, b2, b3, b4 };
		int CRC16 = GenerateChecksumCRC16(commandData);
		
		byte[] dataToSend = new byte[commandData.length + 2];
		System.arraycopy(commandData, 0, dataToSend, 0, commandData.length);
		
		// The CRC bytes land at indexes 6 and 7, high byte first.
		dataToSend[commandData.length] = (byte) ((CRC16 >> 8) & 0xff);
		dataToSend[commandData.length+1] = (byte) ((CRC16 >> 0) & 0xff);
		
		byte b = (byte) 0x05;
		byte[] type = new byte[] { };
		byte[] id = new byte[] { };
		byte[] payload = dataToSend;
		NdefRecord aFileRecord = new NdefRecord( b,
	    type, id, payload);
		
		NdefRecord[] nDefRecords = new NdefRecord[] { aFileRecord };
		NdefMessage ndefMessage = new NdefMessage(nDefRecords);
		
		//NDEF Debugging
		printConsole("Tnf: " + aFileRecord.getTnf());
		for (byte databyte : aFileRecord.getType()) {
			printConsole((new StringBuilder("Type Byte: ").append((int) databyte).toString()));
		}
		for (byte databyte : aFileRecord.getId()) {
			printConsole((new StringBuilder("ID Byte: ").append((int) databyte).toString()));
		}
		printConsole((new StringBuilder("Command Data Len: ").append(commandData.length)
				.toString()));
		printConsole((new StringBuilder("Payload Len: ").append(aFileRecord.getPayload()
				.length).toString()));
		printConsole((new StringBuilder("Raw: ").append(aFileRecord.toString()).toString()));
		Log.e("nfc","Raw: " + aFileRecord.toString());
		
		return ndefMessage;
	}
	
	
	
	/**
	 * Produces the same byte layout as getECapStartNDEFMessage, command code 2 included; only the
	 * timestamp varies between calls.
	 */
	public static NdefMessage getMedicStartNDEFMessage() {
		
		int time = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
		byte commandCode = (byte) 2;
		byte b0 = (byte) ((time >> 24) & 0xff);
		byte b1 = (byte) ((time >> 16) & 0xff);
		byte b2 = (byte) ((time >> 8) & 0xff);
		byte b3 = (byte) ((time >> 0) & 0xff);
		
		byte[] eCapStartData = new byte[] { commandCode, b0, b1, b2, b3,
				(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
		
		int CRC16 = GenerateChecksumCRC16(eCapStartData);
		printConsole("CRC: " + CRC16);
		
		byte[] dataToSend = new byte[eCapStartData.length + 2];
		System.arraycopy(eCapStartData, 0, dataToSend, 0, eCapStartData.length);
		
		dataToSend[eCapStartData.length] = (byte) ((CRC16 >> 8) & 0xff);
		dataToSend[eCapStartData.length+1] = (byte) ((CRC16 >> 0) & 0xff);
		
		byte b = (byte) 0x05;
		byte[] type = new byte[] { };
		byte[] id = new byte[] { };
		byte[] payload = dataToSend;
		NdefRecord aFileRecord = new NdefRecord( b,
	    type, id, payload);

		NdefRecord[] nDefRecords = new NdefRecord[] { aFileRecord };
		NdefMessage ndefMessage = new NdefMessage(nDefRecords);
		
		

		//NDEF Debugging
		printConsole("Tnf: " + aFileRecord.getTnf());
		for (byte databyte : aFileRecord.getType()) {
			printConsole((new StringBuilder("Type Byte: ").append((int) databyte).toString()));
		}
		for (byte databyte : aFileRecord.getId()) {
			printConsole((new StringBuilder("ID Byte: ").append((int) databyte).toString()));
		}
		printConsole((new StringBuilder("Command Data Len: ").append(eCapStartData.length)
				.toString()));
		printConsole((new StringBuilder("Payload Len: ").append(aFileRecord.getPayload()
				.length).toString()));
		printConsole((new StringBuilder("Raw: ").append(aFileRecord.toString()).toString()));
		Log.e("nfc","Raw: " + aFileRecord.toString());
		
		return ndefMessage;
	}
	
	/**
	 * Produces the same layout as getECapStopNDEFMessage: code 3, then the time, 0xff and the CRC.
	 */
	public static NdefMessage getMedicStopNDEFMessage() {
		printConsole("Executing command");

		int time = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
		byte commandCode = (byte) 3;
		byte b0 = (byte) ((time >> 24) & 0xff);
		byte b1 = (byte) ((time >> 16) & 0xff);
		byte b2 = (byte) ((time >> 8) & 0xff);
		byte b3 = (byte) ((time >> 0) & 0xff);
		byte b4 = (byte) 0xff;

		byte[] commandData = new byte[] { commandCode, b0, b1, b2, b3, b4 };
		int CRC16 = GenerateChecksumCRC16(commandData);
		
		byte[] dataToSend = new byte[commandData.length + 2];
		System.arraycopy(commandData, 0, dataToSend, 0, commandData.length);
		
		dataToSend[commandData.length] = (byte) ((CRC16 >> 8) & 0xff);
		dataToSend[commandData.length+1] = (byte) ((CRC16 >> 0) & 0xff);
		
		byte b = (byte) 0x05;
		byte[] type = new byte[] { };
		byte[] id = new byte[] { };
		byte[] payload = dataToSend;
		NdefRecord aFileRecord = new NdefRecord( b,
	    type, id, payload);
		
		NdefRecord[] nDefRecords = new NdefRecord[] { aFileRecord };
		NdefMessage ndefMessage = new NdefMessage(nDefRecords);
		
		//NDEF Debugging
		printConsole("Tnf: " + aFileRecord.getTnf());
		for (byte databyte : aFileRecord.getType()) {
			printConsole((new StringBuilder("Type Byte: ").append((int) databyte).toString()));
		}
		for (byte databyte : aFileRecord.getId()) {
			printConsole((new StringBuilder("ID Byte: ").append((int) databyte).toString()));
		}
		printConsole((new StringBuilder("Command Data Len: ").append(commandData.length)
				.toString()));
		printConsole((new StringBuilder("Payload Len: ").append(aFileRecord.getPayload()
				.length).toString()));
		printConsole((new StringBuilder("Raw: ").append(aFileRecord.toString()).toString()));
		Log.e("nfc","Raw: " + aFileRecord.toString());
		
		return ndefMessage;
	}

	/**
	 * Logs at info level under the tag NFCCommand; the method is synchronized on the class object.
	 */
	private synchronized static void printConsole(String s) {
		Log.i("NFCCommand", s);
	}

	/**
	 * Computes CRC-16 bit by bit with polynomial 0x1021, initial value 0xffff, most significant
	 * bit first and no final XOR, which are the CRC-16/CCITT-FALSE parameters. The result lies in
	 * 0..0xffff. An empty array returns 0xffff, and a null array throws NullPointerException.
	 */
	public static int GenerateChecksumCRC16(byte[] pData) {

		int Poly16 = 0x1021;
		int tmp;
		int CRC16 = 0xffff; // 16 bit mode

		for (int i = 0; i < pData.length; i++) {
			// Masking with 0xff turns a negative Java byte such as (byte)0xff into 255, so later
			// shifts see only that byte's own bits.
			tmp = pData[i] & 0xff;
			for (int j = 0; j < 8; j++) {
				// The XOR of the register's top bit and the data byte's top bit decides whether
				// the polynomial is applied after the shift. For example, in the first step for
				// byte 0x02, top bits 1 and 0 give 1, so 0xffff shifts to 0xfffe and XORs to
				// 0xefdf.
				int tmp1 = CRC16 >> 15;
				int j4 = tmp >> 7;
				tmp1 = tmp1 ^ j4;
				// Masking to 16 bits drops the bit shifted out of the top, which keeps the
				// register in range.
				CRC16 = (CRC16 << 1) & 0xffff;
				if (tmp1 > 0) {
					CRC16 = (CRC16 ^ Poly16) & 0xffff;
				}
				// Moves the next data bit into position 7 for the following round; the mask keeps
				// tmp within one byte.
				tmp = (tmp << 1) & 0xff;
			}

		}
		return (CRC16);
	}


}
