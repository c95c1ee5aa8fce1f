/*
 * Builds the command payloads for a BTLE tag. getCommandMessage reads typed values from a
 * parameter map and returns a message object for echo, start, stop or dynamic-buffer upload. Each
 * message stores only its inputs and builds its bytes when getCommandInput is called, so start and
 * stop read the inherited timestamp at that point and may throw NoTimestampAvailable. Start, stop
 * and upload encode MedicDynamicBufferUploadData through MedicDynamicBufferUploadConfigV2. A reply
 * is checked as an ECMMessage through the inherited isDynamicBufferMatching, or as raw bytes for
 * echo.
 */
package imc.command;

import imc.command.exception.ECMCommandNotSupportedException;
import imc.exception.NoTimestampAvailable;
import imc.tag.ECMMessage;

import java.util.Arrays;
import java.util.HashMap;

public class ECapBTLECommandInterface extends TagCommandInterface {
	private final static byte ECHO = 0x11;
	/**
	 * Passed as the size limit to every generateUploadBytes call in this class.
	 */
	public final static int MAX_DYNAMIC_BUFFER_SIZE_ON_MULTI_UPLOAD = Integer.MAX_VALUE;
	private final static byte TOGGLE_GREEN_LED = 0x65;
	private final static byte TOGGLE_RED_LED = 0x64;
	private final static byte UPLOAD_DOSE_REGIMEN = 0x0A;
	/**
	 * START flag bit that is set when generated buffer bytes follow the header.
	 */
	public final static int DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK = 2;
	/**
	 * START flag bit that is set when the start is requested with the cap on the bottle.
	 */
	public final static int START_WITH_CAP_ON_BOTTLE_DEFINED_BITMASK = 16;
	private final static byte START = 0x02;
	private final static byte STOP = 0x03;
	private final static byte UPLOAD_DYNAMIC_BUFFERS = 0x18;
	
	
	public ECapBTLECommandInterface(ECMMessage message, Long timestamp) {
		super(message, timestamp);
	}
	
	
	/**
	 * Puts the ECHO opcode in front of the payload, so {0x01,0x02} becomes {ECHO,0x01,0x02}; a
	 * null payload gives the opcode alone.
	 */
	private byte[] getEchoBytes(byte[] echoMessage) {
		byte[] ret;
		if (echoMessage != null) {
			ret = new byte[echoMessage.length+1];
			ret[0] = ECHO;
			for (int i=0; i<echoMessage.length; i++) {
				ret[i+1] = echoMessage[i];
			}
		}else{
			ret = new byte[1];
			ret[0] = ECHO;
		}
		
		return ret;
	}
	
	/**
	 * The frame is UPLOAD_DYNAMIC_BUFFERS, a zero byte, the upload bytes and then 0xFF. With no
	 * buffers, or with no generated bytes, it is just those three fixed bytes.
	 */
	private byte[] getUploadMultibufferBytes(MedicDynamicBufferUploadData buffers, Boolean isMedicOnQAPassedOnlyAllowed) {
		byte[] uploadData = null;		
		byte[] retBytes = null;
		byte[] header = new byte[] {(byte)UPLOAD_DYNAMIC_BUFFERS, (byte)0};
		int bytePos = 0;
		
		if (buffers != null) {
			MedicDynamicBufferUploadConfigV2 uploadObject = new MedicDynamicBufferUploadConfigV2(buffers);
			uploadData = uploadObject.generateUploadBytes(MAX_DYNAMIC_BUFFER_SIZE_ON_MULTI_UPLOAD);
		}
		
		if (uploadData != null) {
			// The array holds the header plus the upload length, and the copy below takes every
			// upload byte but the last, which leaves the final slot for 0xFF. With 5 upload bytes
			// the array is 7 long: the header is at 0 to 1, upload bytes 0 to 3 are at 2 to 5, and
			// 0xFF is at 6.
			retBytes = new byte[uploadData.length+2];

			retBytes[retBytes.length-1] = (byte)0xFF;
			
			System.arraycopy(header, 0, retBytes, bytePos, 2);
			bytePos+=2;

			System.arraycopy(uploadData, 0, retBytes, bytePos, uploadData.length-1);

		}else{
			return new byte[] {(byte)UPLOAD_DYNAMIC_BUFFERS, (byte)0, (byte)0xFF};
		}
		
		return retBytes;
	}
	
	/**
	 * The frame is STOP, then the low 32 bits of the timestamp in big-endian order, then the
	 * generated buffer bytes in full. With no generated bytes it ends in a single 0xFF instead,
	 * giving 6 bytes.
	 */
	private byte[] getStopBytes(MedicDynamicBufferUploadData buffers) throws NoTimestampAvailable {
		byte[] uploadData = null;		
		byte[] retBytes = null;
		byte[] header;
		int bytePos = 0;
		
		if (buffers != null) {
			MedicDynamicBufferUploadConfigV2 uploadObject = new MedicDynamicBufferUploadConfigV2(buffers);
			uploadData = uploadObject.generateUploadBytes(MAX_DYNAMIC_BUFFER_SIZE_ON_MULTI_UPLOAD);			
		}
		
		// A timestamp of 0x12345678 gives header bytes STOP, 0x12, 0x34, 0x56, 0x78, and any
		// higher bits are dropped.
		long timeStampUnix = getTimeStamp();		
		header = new byte[] {
				(byte)STOP, 
				(byte)((timeStampUnix >> 24) & 0xFF), 
				(byte)((timeStampUnix >> 16) & 0xFF), 
				(byte)((timeStampUnix >>  8) & 0xFF), 
				(byte)((timeStampUnix >>  0) & 0xFF)
				};
		
		if (uploadData != null) {
			retBytes = new byte[uploadData.length + header.length];
			System.arraycopy(header, 0, retBytes, 0, header.length);
			bytePos = header.length;
			System.arraycopy(uploadData, 0, retBytes, bytePos, uploadData.length);
			
		}else{
			retBytes = new byte[header.length + 1];
			
			System.arraycopy(header, 0, retBytes, 0, header.length);
			bytePos = header.length;
			System.arraycopy(new byte[] {(byte)0xFF}, 0, retBytes, bytePos, 1);

		}
		
		return retBytes;
	}
	
	/**
	 * Builds a 9-byte header: START, the low 32 bits of the timestamp big-endian, a zero byte, the
	 * flags byte, and the low 16 bits of the day offset big-endian. Generated buffer bytes follow
	 * the header; with none, the header is returned alone and no 0xFF is added.
	 */
	private byte[] getStartBytes(MedicDynamicBufferUploadData buffers, boolean isWithCapOnBottle) throws NoTimestampAvailable {
		byte[] uploadData = null;		
		byte[] retBytes = null;
		byte[] header;
		int bytePos = 0;
		
		long timeStampUnix = getTimeStamp();
		// The day offset is computed from the same timestamp value that is written into the
		// header.
		int maxDay = getWarrantyMaxUserDayCountOffset(timeStampUnix);
		
		byte flags = 0;
		if (buffers != null) {
			MedicDynamicBufferUploadConfigV2 uploadObject = new MedicDynamicBufferUploadConfigV2(buffers);
			uploadData = uploadObject.generateUploadBytes(MAX_DYNAMIC_BUFFER_SIZE_ON_MULTI_UPLOAD);
			// The buffer bit depends on generated bytes existing, not merely on buffers being
			// non-null.
			flags = (uploadData != null) ? (byte)DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK : 0;
		}
		
				
		
		// Buffers that generate bytes, together with the cap on the bottle, give flags 2 | 16 =
		// 18.
		if (isWithCapOnBottle) flags |= START_WITH_CAP_ON_BOTTLE_DEFINED_BITMASK;
		
		
		
		if (uploadData != null) {
			 header = new byte[] {
				(byte)START, 
				(byte)((timeStampUnix >> 24) & 0xFF), 
				(byte)((timeStampUnix >> 16) & 0xFF), 
				(byte)((timeStampUnix >>  8) & 0xFF), 
				(byte)((timeStampUnix >>  0) & 0xFF),
				(byte)0x00,
				flags,
				(byte)((maxDay >>  8) & 0xFF), 
				(byte)((maxDay >>  0) & 0xFF)
			 };
			 String debug = "";
			 for (byte b : uploadData) debug +=(b % 255)+", ";

			retBytes = new byte[uploadData.length + header.length];
			System.arraycopy(header, 0, retBytes, 0, header.length);
			bytePos = header.length;
			System.arraycopy(uploadData, 0, retBytes, bytePos, uploadData.length);
			
			
		}else{
			header = new byte[] {
				(byte)START, 
				(byte)((timeStampUnix >> 24) & 0xFF), 
				(byte)((timeStampUnix >> 16) & 0xFF), 
				(byte)((timeStampUnix >>  8) & 0xFF), 
				(byte)((timeStampUnix >>  0) & 0xFF),
				(byte)0x00,
				flags,
				(byte)((maxDay >>  8) & 0xFF), 
				(byte)((maxDay >>  0) & 0xFF)
			 };
			
			retBytes = header;

		}
		
		return retBytes;
	}

	/**
	 * Each parameter is read by an inherited key constant, and the default is used when the key is
	 * missing or holds the wrong type. A null command, NONE, RESET and QA_TEST_FULL return null,
	 * and line-map upload throws ECMCommandNotSupportedException.
	 */
	@Override
	public CommandMessage getCommandMessage(COMMAND_TYPE command, HashMap<String, Object> parameters) throws ECMCommandNotSupportedException {
		
		if (command == null) return null;
		switch (command) {
		case ECHO: {
			byte[] echoBytes = null;
			if (parameters != null) {
				if (parameters.containsKey(ECHO_BYTES)) {
					Object obj = parameters.get(ECHO_BYTES);
					// A value that is not a byte[] is ignored, so the echo then carries only the
					// opcode.
					if (obj instanceof byte[]) echoBytes = (byte[])obj;
				}			
			}			
			return getEchoCommandMessage(echoBytes);
		}
			
		case UPLOAD_LINE_MAP_CONFIGURATION: {
			throw new ECMCommandNotSupportedException(command, getECMProductIdentifier());
		}
		
		case UPLOAD_MULTI_BUFFER:{
			MedicDynamicBufferUploadData buffers = null;
			Boolean isMedicOnQAPassedOnlyAllowed = null;
			if (parameters != null) {
				if (parameters.containsKey(DYNAMIC_BUFFERS)) {
					Object obj = parameters.get(DYNAMIC_BUFFERS);
					if (obj instanceof MedicDynamicBufferUploadData) buffers = (MedicDynamicBufferUploadData)obj;
				}	
				if (parameters.containsKey(QA_PASSED_ALLOWED_ONLY)) {
					Object obj = parameters.get(QA_PASSED_ALLOWED_ONLY);
					// A missing or non-Boolean value stays null, and the message constructor turns
					// null into false.
					if (obj instanceof Boolean) isMedicOnQAPassedOnlyAllowed = (Boolean)obj;
				}
			}			
			return getUploadMultibufferCommandMessage(buffers, isMedicOnQAPassedOnlyAllowed);
		}
		
		case STOP: {
			MedicDynamicBufferUploadData buffers = null;
			if (parameters != null) {
				if (parameters.containsKey(DYNAMIC_BUFFERS)) {
					Object obj = parameters.get(DYNAMIC_BUFFERS);
					if (obj instanceof MedicDynamicBufferUploadData) buffers = (MedicDynamicBufferUploadData)obj;
				}	
			}			
			return getStopCommandMessage(buffers);
		}
		
		case START: {
			MedicDynamicBufferUploadData buffers = null;
			boolean isWithCapOnBottle = false;
			if (parameters != null) {
				if (parameters.containsKey(DYNAMIC_BUFFERS)) {
					Object obj = parameters.get(DYNAMIC_BUFFERS);
					if (obj instanceof MedicDynamicBufferUploadData) buffers = (MedicDynamicBufferUploadData)obj;
				}	
				if (parameters.containsKey(WITH_CAP_ON_BOTTLE)) {
					Object obj = parameters.get(WITH_CAP_ON_BOTTLE);
					// Only a Boolean value sets the flag; otherwise the start is without the cap
					// on the bottle.
					if (obj instanceof Boolean) isWithCapOnBottle = (boolean)(Boolean)obj;
				}
			}			
			return getStartCommandMessage(buffers, isWithCapOnBottle);
		}
		
		default: 
			return null;
		}
	}
	
	private CommandMessage getEchoCommandMessage(byte[] echoMessage) {
		return new ECapBTLEEchoCommandMessage(echoMessage);
	}
	
	private CommandMessage getUploadMultibufferCommandMessage(MedicDynamicBufferUploadData buffers, Boolean isMedicOnQAPassedOnlyAllowed) {
		return new ECapBTLEUploadMultibufferCommandMessage(buffers, isMedicOnQAPassedOnlyAllowed);
	}
	
	private CommandMessage getStopCommandMessage(MedicDynamicBufferUploadData buffers) {
		return new ECapBTLEStopCommandMessage(buffers);
	}
	
	private CommandMessage getStartCommandMessage(MedicDynamicBufferUploadData buffers, boolean isWithCapOnBottle) {
		return new ECapBTLEStartCommandMessage(buffers, isWithCapOnBottle);
	}
	
	/**
	 * Stop command; getStopBytes runs on each getCommandInput call, so each call reads the
	 * timestamp again.
	 */
	class ECapBTLEStopCommandMessage extends CommandMessage {
		private MedicDynamicBufferUploadData mMedicDynamicBufferUploadConfig;
		
		protected ECapBTLEStopCommandMessage(MedicDynamicBufferUploadData medicDynamicBufferUploadConfig) {
			mMedicDynamicBufferUploadConfig = medicDynamicBufferUploadConfig;
		}

		@Override
		public byte[] getCommandInput() throws NoTimestampAvailable {
			return getStopBytes(mMedicDynamicBufferUploadConfig);
		}


		@Override
		public COMMAND_TYPE getCommandCode() {
			return COMMAND_TYPE.STOP;
		}


		@Override
		public boolean validateReturnMessage(ECMMessage message) {
			// A reply counts only if the tag reports stopped and its dynamic buffers match the
			// stored config, which is passed on even when it is null.
			if (message == null || !message.isECMStoped()) return false;
			
			return isDynamicBufferMatching(message,  mMedicDynamicBufferUploadConfig);
		}
		
		@Override
		public int getCommandTimeout() {
			return 1000;
		}


		/**
		 * Raw-byte replies are always accepted for stop.
		 */
		@Override
		public boolean validateReturnMessage(byte[] packet) {
			return true;
		}
	}
	
	/**
	 * Start command; like stop, it holds only its inputs and builds its bytes, with the timestamp,
	 * on each getCommandInput call.
	 */
	class ECapBTLEStartCommandMessage extends CommandMessage {
		private MedicDynamicBufferUploadData mMedicDynamicBufferUploadConfig;
		private boolean mWithCapOnBottle;
		
		protected ECapBTLEStartCommandMessage(MedicDynamicBufferUploadData medicDynamicBufferUploadConfig, boolean isWithCapOnBottle) {
			mMedicDynamicBufferUploadConfig = medicDynamicBufferUploadConfig;
			mWithCapOnBottle = isWithCapOnBottle;
		}

		@Override
		public byte[] getCommandInput() throws NoTimestampAvailable {
			return getStartBytes(mMedicDynamicBufferUploadConfig, mWithCapOnBottle);
		}


		@Override
		public COMMAND_TYPE getCommandCode() {
			return COMMAND_TYPE.START;
		}


		@Override
		public boolean validateReturnMessage(ECMMessage message) {
			// Requires the started state and matching dynamic buffers.
			if (message == null || !message.isECMStarted()) return false;
			
			return isDynamicBufferMatching(message,  mMedicDynamicBufferUploadConfig);
		}
		
		@Override
		public int getCommandTimeout() {
			return 3000;
		}


		@Override
		public boolean validateReturnMessage(byte[] packet) {
			return true;
		}
	}
	
	/**
	 * Dynamic-buffer upload command; its QA flag is held as a primitive boolean.
	 */
	class ECapBTLEUploadMultibufferCommandMessage extends CommandMessage {
		private MedicDynamicBufferUploadData mMedicDynamicBufferUploadConfig;
		private boolean mIsMedicOnQAPassedOnlyAllowed;
		
		protected ECapBTLEUploadMultibufferCommandMessage(MedicDynamicBufferUploadData medicDynamicBufferUploadConfig, Boolean isMedicOnQAPassedOnlyAllowed) {
			mMedicDynamicBufferUploadConfig = medicDynamicBufferUploadConfig;
			mIsMedicOnQAPassedOnlyAllowed = isMedicOnQAPassedOnlyAllowed != null && isMedicOnQAPassedOnlyAllowed;
		}

		@Override
		public byte[] getCommandInput() {
			return getUploadMultibufferBytes(mMedicDynamicBufferUploadConfig, mIsMedicOnQAPassedOnlyAllowed);
		}


		@Override
		public COMMAND_TYPE getCommandCode() {
			return COMMAND_TYPE.UPLOAD_MULTI_BUFFER;
		}


		@Override
		public boolean validateReturnMessage(ECMMessage message) {
			// Unlike start and stop, no state flag is checked before the buffers are compared.
			return isDynamicBufferMatching(message,  mMedicDynamicBufferUploadConfig);
		}


		/**
		 * Raw-byte replies never validate an upload, so confirmation has to come as an ECMMessage.
		 */
		@Override
		public boolean validateReturnMessage(byte[] packet) {
			return false;
		}
	}
	
	/**
	 * Echo command whose reply is checked only as raw bytes; every ECMMessage reply fails.
	 */
	class ECapBTLEEchoCommandMessage extends CommandMessage {
		private byte[] mEchoBytes;
		
		protected ECapBTLEEchoCommandMessage(byte[] echoBytes) {
			mEchoBytes = echoBytes;
		}

		@Override
		public byte[] getCommandInput() {
			return getEchoBytes(mEchoBytes);
		}

		@Override
		public COMMAND_TYPE getCommandCode() {
			return COMMAND_TYPE.ECHO;
		}

		@Override
		public boolean validateReturnMessage(byte[] packet) {
			// A null packet, or one shorter than 15 bytes, is compared whole with the sent
			// payload. For a 20-byte packet, only bytes 15 to 19 are compared.
			if (packet == null || packet.length < 15) return doBytesMatch(packet, mEchoBytes);
			
			// the echoed payload follows a 15-byte packet header
			byte[] echoData =   Arrays.copyOfRange(packet, 15, packet.length);		
			return doBytesMatch(echoData, mEchoBytes);
		}

		@Override
		public boolean validateReturnMessage(ECMMessage message) {
			return false;
		}
	}
}
