/*
 * Builds the byte payloads that syringe-type tags receive for echo, start, stop and dynamic-buffer
 * upload commands, and checks the tag's reply to each. getCommandMessage reads typed values from
 * the caller's parameter map and wraps them in one of the inner CommandMessage classes. Each
 * message builds its bytes only when getCommandInput is called, by calling a private builder that
 * reads the reader time held by the base class. Its validateReturnMessage overloads then judge
 * either the raw reply bytes or the parsed tag message.
 */
package imc.command;

import imc.command.exception.ECMCommandNotSupportedException;
import imc.exception.NoTimestampAvailable;
import imc.tag.ECMMessage;

import java.util.Arrays;
import java.util.HashMap;

public class MedicSyringeCommandInterface extends TagCommandInterface {

	/**
	 * Size limit passed to generateUploadBytes by both the start and the upload builders, so the
	 * appended dynamic-buffer bytes are produced under the same limit in either command.
	 */
	public static final int MAX_DYNAMIC_BUFFER_SIZE_ON_START = 57;
	
	/**
	 * ORed into the flag byte at index 5 of the start header, and only when generateUploadBytes
	 * returned bytes; with no config or a null result that byte stays 0.
	 */
	public final static int DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK = 4;
	
	private static final byte UPLOAD_DOSE_REGIMEN = 10;
	private static final byte UPLOAD_SUBJECT_ID = 23;
	private static final byte UPLOAD_DYNAMIC_BUFFERS = 28;
	/**
	 * START, STOP and ECHO are written as the first byte of their payloads; inside the switch in
	 * getCommandMessage the same names resolve to COMMAND_TYPE constants, not to these bytes.
	 */
	private static final byte START = 0x01;
	private static final byte STOP = 0x02;
	private static final byte ECHO = 0x11;

	public MedicSyringeCommandInterface(ECMMessage message, Long store_manager_time) {
		super(message, store_manager_time);
	}

	/**
	 * Prefixes the caller's bytes with the ECHO id by copying them one slot to the right; e.g. {5,
	 * 6} becomes {ECHO, 5, 6}, and null yields the single id byte.
	 */
	private byte[] getEchoBytes(byte[] echoBytes)
	{
		byte[] defaultEchoBytes;
		if (echoBytes != null) 
		{
			byte[] actualEchoBytes = new byte[echoBytes.length+1];
			actualEchoBytes[0] = ECHO;
			for (int i=0; i<echoBytes.length; i++)
			{
				actualEchoBytes[i+1] = echoBytes[i];
			}
			defaultEchoBytes = actualEchoBytes;
		} 
		else 
		{ // by default just have the command id as the echo request
			defaultEchoBytes = new byte[]{ECHO};	
		}
		return defaultEchoBytes;
	}
	
	/**
	 * The payload is the two-byte header {UPLOAD_DYNAMIC_BUFFERS, 0} followed by any bytes the
	 * config generates; with no config, or when generation returns null, only the header is sent.
	 */
	private byte[] getUploadMultibufferBytes(MedicDynamicBufferUploadData medicDynamicBufferUploadConfig, Boolean isMedicOnQAPassedOnlyAllowed) throws NoTimestampAvailable
	{
		// a reader time is required even though the upload bytes do not contain it
		getTimeStamp();
		if (isMedicOnQAPassedOnlyAllowed != null) {
			isMedicOnQAPassedOnlyAllowed.booleanValue();
		}
		byte[] modifiedSeedBytes = null;
		if (medicDynamicBufferUploadConfig != null) {
			MedicDynamicBufferUploadConfig syringeMedicDynamicBufferUploadConfig = new MedicDynamicBufferUploadConfig(medicDynamicBufferUploadConfig);
			modifiedSeedBytes = syringeMedicDynamicBufferUploadConfig.generateUploadBytes(MAX_DYNAMIC_BUFFER_SIZE_ON_START);
		}
		
		byte[] standard_dynamic_buffers_header = new byte[] {
				UPLOAD_DYNAMIC_BUFFERS,
				0x00
		};

		if (modifiedSeedBytes != null) {
			// E.g. 10 generated bytes give a 12-byte array, with the header at indexes 0..1 and
			// the generated bytes at 2..11.
			byte[] dynamic_buffer_bytes = new byte[2+modifiedSeedBytes.length];
			System.arraycopy(standard_dynamic_buffers_header, 0, dynamic_buffer_bytes, 0, 2);
			System.arraycopy(modifiedSeedBytes, 0, dynamic_buffer_bytes, 2, modifiedSeedBytes.length);
			return dynamic_buffer_bytes;
		}
		
		return standard_dynamic_buffers_header;
	}

	private byte[] getStopBytes(MedicDynamicBufferUploadData medicDynamicBufferUploadConfig) throws NoTimestampAvailable {
		// Only the low 32 bits of the time are written, most significant first; e.g. 0x12345678
		// becomes 0x12, 0x34, 0x56, 0x78, and any higher bits are dropped.
		long current_time = getTimeStamp();

		return new byte[]{
				STOP,
				(byte)((current_time >> 24) & 0xFF),
				(byte)((current_time >> 16) & 0xFF),
				(byte)((current_time >> 8) & 0xFF),
				(byte)((current_time >> 0) & 0xFF),
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00
		};
	}
	

	/**
	 * Builds a 35-byte header: START id at index 0, reader time at 1..4, flag byte at 5, zeros at
	 * 6..32, and the day-count offset as a big-endian 16-bit value at 33..34; generated
	 * dynamic-buffer bytes, if any, follow from index 35.
	 */
	private byte[] getStartBytes(MedicDynamicBufferUploadData medicDynamicBufferUploadConfig, boolean with_cap_on_bottle) throws NoTimestampAvailable {
		long current_time = getTimeStamp();
		byte[] modifiedSeedBytes = null;
		byte seedFlagByte = 0;
		if (medicDynamicBufferUploadConfig != null) {
			MedicDynamicBufferUploadConfig syringeMedicDynamicBufferUploadConfig = new MedicDynamicBufferUploadConfig(medicDynamicBufferUploadConfig);
			modifiedSeedBytes = syringeMedicDynamicBufferUploadConfig.generateUploadBytes(MAX_DYNAMIC_BUFFER_SIZE_ON_START);
			
			// The flag is set only when bytes will actually be appended, so a config that yields
			// null leaves the flag clear and the header alone is sent.
			if (modifiedSeedBytes != null) {
				seedFlagByte |= DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK;
			}
		}
		
		// Only the low 16 bits of this int fit in bytes 33..34; e.g. 5000 (0x1388) is written as
		// 0x13, 0x88.
		int maxUserDayCountOffset = getWarrantyMaxUserDayCountOffset(current_time);
		byte[] standard_start_header = new byte[] {
				START,
				(byte)((current_time >> 24) & 0xFF),
				(byte)((current_time >> 16) & 0xFF),
				(byte)((current_time >> 8) & 0xFF),
				(byte)((current_time >> 0) & 0xFF),
				seedFlagByte,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				(byte)((maxUserDayCountOffset>>8) & 0xFF),
				(byte)((maxUserDayCountOffset) & 0xFF),
		};
		
		if (modifiedSeedBytes != null) {
			byte[] standard_start_message = new byte[standard_start_header.length+modifiedSeedBytes.length];
			
			System.arraycopy(
					standard_start_header, 0, 
					standard_start_message, 0, 
					standard_start_header.length);
			
			System.arraycopy(
					modifiedSeedBytes, 0, 
					standard_start_message, standard_start_header.length, 
					modifiedSeedBytes.length);
			
			return standard_start_message;
		}
		else {
			return standard_start_header;
		}

	}

	

	/**
	 * Only picks values from the map and wraps them; no bytes are built and no timestamp is read
	 * here, so NoTimestampAvailable surfaces later from getCommandInput. A value of the wrong type
	 * is passed over and the default stays: null config, false cap flag, null echo bytes.
	 */
	@Override
	public CommandMessage getCommandMessage(COMMAND_TYPE type, HashMap<String, Object> parameters) throws ECMCommandNotSupportedException {
		boolean withCapOnBottle = false;
		byte[] echoBytes = null;
		Boolean isMedicOnQAPassedOnlyAllowed = null;
		// Computed before the null check on type and reused by START and STOP; it is false for a
		// null map, so parameters.get is never reached on null there.
		boolean isMedicDynamicBufferUploadConfigurationUsed = parameters != null && parameters.containsKey(DYNAMIC_BUFFERS);
		MedicDynamicBufferUploadData medicDynamicBufferUploadConfig = null;

		if (type == null)
			return null;
		
		switch (type)
		{
		case ECHO: 
			if (parameters != null && parameters.containsKey(ECHO_BYTES))
			{
				Object echoBytes_object = parameters.get(ECHO_BYTES);
				if (echoBytes_object instanceof byte[]) {
					echoBytes = (byte[])echoBytes_object;
				}
			}
			return getEchoCommandMessage(echoBytes);
		case START:
			if (isMedicDynamicBufferUploadConfigurationUsed) {
				Object medicDynamicBufferUploadConfig_object = parameters.get(DYNAMIC_BUFFERS);
				if (medicDynamicBufferUploadConfig_object instanceof MedicDynamicBufferUploadData) {
					medicDynamicBufferUploadConfig = (MedicDynamicBufferUploadData)medicDynamicBufferUploadConfig_object;
				}
			}
			if (parameters != null && parameters.containsKey(WITH_CAP_ON_BOTTLE)) {
				Object withCapOnBottle_object = parameters.get(WITH_CAP_ON_BOTTLE);
				if (withCapOnBottle_object instanceof Boolean) {
					withCapOnBottle = (Boolean)withCapOnBottle_object;
				}
			}
			return getStartCommandMessage(medicDynamicBufferUploadConfig, withCapOnBottle);
		case STOP:
			if (isMedicDynamicBufferUploadConfigurationUsed) {
				Object medicDynamicBufferUploadConfig_object = parameters.get(DYNAMIC_BUFFERS);
				if (medicDynamicBufferUploadConfig_object instanceof MedicDynamicBufferUploadData) {
					medicDynamicBufferUploadConfig = (MedicDynamicBufferUploadData)medicDynamicBufferUploadConfig_object;
				}
			}
			return getStopCommandMessage(medicDynamicBufferUploadConfig);
		// The QA flag stays null unless a Boolean is supplied; the message constructor then turns
		// null into false.
		case 	UPLOAD_MULTI_BUFFER:
			if (parameters != null) {
				isMedicDynamicBufferUploadConfigurationUsed = parameters != null && parameters.containsKey(DYNAMIC_BUFFERS);
				if (isMedicDynamicBufferUploadConfigurationUsed) {
					Object medicDynamicBufferUploadConfig_object = parameters.get(DYNAMIC_BUFFERS);
					if (medicDynamicBufferUploadConfig_object instanceof MedicDynamicBufferUploadData) {
						medicDynamicBufferUploadConfig = (MedicDynamicBufferUploadData)medicDynamicBufferUploadConfig_object;
					}
				}
				if (parameters.containsKey(QA_PASSED_ALLOWED_ONLY)) {
					Object isMedicOnQAPassedOnlyAllowedObj = parameters.get(QA_PASSED_ALLOWED_ONLY);
					if (isMedicOnQAPassedOnlyAllowedObj instanceof Boolean) {
						isMedicOnQAPassedOnlyAllowed = (Boolean)isMedicOnQAPassedOnlyAllowedObj; 
					}
				}
			}
			
			return getUploadMultibufferCommandMessage(medicDynamicBufferUploadConfig, isMedicOnQAPassedOnlyAllowed);
		case UPLOAD_LINE_MAP_CONFIGURATION:
			// Throws rather than returning null, passing the product id, which is an empty string
			// when no tag message was given.
			throw new ECMCommandNotSupportedException(type, this.getECMProductIdentifier());
		// Any other type returns null, as does a null type, so callers must handle a null message.
		default:
			return null;
		}
	}

	private CommandMessage getEchoCommandMessage(byte[] echoBytes) {
		return new MedicSyringeEchoCommandMessage(echoBytes);
	}

	private CommandMessage getUploadMultibufferCommandMessage(MedicDynamicBufferUploadData medicDynamicBufferUploadConfig, Boolean isMedicOnQAPassedOnlyAllowed) {
		return new MedicSyringeUploadMultibufferCommandMessage(medicDynamicBufferUploadConfig, isMedicOnQAPassedOnlyAllowed);
	}
	
	private CommandMessage getStopCommandMessage(MedicDynamicBufferUploadData medicDynamicBufferUploadConfig) {
		return new MedicSyringeStopCommandMessage(medicDynamicBufferUploadConfig);
	}

	private CommandMessage getStartCommandMessage(MedicDynamicBufferUploadData medicDynamicBufferUploadConfig, boolean with_cap_on_bottle) {
		return new MedicSyringeStartCommandMessage(medicDynamicBufferUploadConfig, with_cap_on_bottle);
	}
	
	/**
	 * These inner (non-static) classes call the outer instance's private builders, so each message
	 * uses the reader time and tag message of the interface that created it, and its bytes are
	 * rebuilt on every getCommandInput call.
	 */
	class MedicSyringeEchoCommandMessage extends CommandMessage
	{
		private byte[] mEchoBytes;
		
		protected MedicSyringeEchoCommandMessage(byte[] echoBytes) {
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
		public boolean validateReturnMessage(ECMMessage tagMessage) {
			return false;
		}
		
		@Override
		public boolean validateReturnMessage(byte[] returnBytes)
		{
			// Replies of 15 or more bytes are compared from index 15 onward against the echo bytes
			// without the ECHO id; shorter replies, null included, are compared whole. E.g. after
			// sending {ECHO, 7, 8}, a 17-byte reply matches when its last two bytes are 7, 8.
			if (returnBytes != null && returnBytes.length >= 15) {
				return doBytesMatch(Arrays.copyOfRange(returnBytes, 15, returnBytes.length),mEchoBytes);
			}
			else {
				return doBytesMatch(returnBytes, mEchoBytes);
			}
		}
	}
	
	class MedicSyringeUploadMultibufferCommandMessage extends CommandMessage {

		private MedicDynamicBufferUploadData mMedicDynamicBufferUploadConfig;
		private boolean mIsMedicOnQAPassedOnlyAllowed;
		
		protected MedicSyringeUploadMultibufferCommandMessage(MedicDynamicBufferUploadData medicDynamicBufferUploadConfig, Boolean isMedicOnQAPassedOnlyAllowed) {
			mMedicDynamicBufferUploadConfig = medicDynamicBufferUploadConfig;
			// Null and FALSE both become false.
			mIsMedicOnQAPassedOnlyAllowed = Boolean.TRUE.equals(isMedicOnQAPassedOnlyAllowed);
		}

		@Override
		public byte[] getCommandInput() throws NoTimestampAvailable {
			return getUploadMultibufferBytes(mMedicDynamicBufferUploadConfig, mIsMedicOnQAPassedOnlyAllowed);
		}

		@Override
		public COMMAND_TYPE getCommandCode() {
			return COMMAND_TYPE.UPLOAD_MULTI_BUFFER;
		}

		@Override
		public boolean validateReturnMessage(byte[] returnBytes) {
			// Upload success is judged only through the parsed tag message, where each non-empty
			// config field must equal the tag's value.
			return false;
		}
		
		@Override
		public boolean validateReturnMessage(ECMMessage tagMessage) {

			return isDynamicBufferMatching(tagMessage, mMedicDynamicBufferUploadConfig);
		}
	}

	class MedicSyringeStopCommandMessage extends CommandMessage {

		private MedicDynamicBufferUploadData mMedicDynamicBufferUploadConfig;
		
		protected MedicSyringeStopCommandMessage(MedicDynamicBufferUploadData medicDynamicBufferUploadConfig) {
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
		public boolean validateReturnMessage(byte[] returnBytes) {
			return true;
		}
		
		@Override
		public boolean validateReturnMessage(ECMMessage tagMessage) {
			// The tag must report the stopped state first; with no config the buffer check passes,
			// so the state alone decides.
			if (tagMessage != null && tagMessage.isECMStoped()) {
				return isDynamicBufferMatching(tagMessage, mMedicDynamicBufferUploadConfig);
			}
			return false;
		}

		@Override
		public int getCommandTimeout() {
			// Shorter than the 3000 returned by the start message.
			return 1000;
		}
	}

	class MedicSyringeStartCommandMessage extends CommandMessage {

		private MedicDynamicBufferUploadData mMedicDynamicBufferUploadConfig;
		private boolean mWithCapOnBottle;
		
		protected MedicSyringeStartCommandMessage(MedicDynamicBufferUploadData medicDynamicBufferUploadConfig, boolean with_cap_on_bottle) {
			mMedicDynamicBufferUploadConfig = medicDynamicBufferUploadConfig;
			mWithCapOnBottle = with_cap_on_bottle;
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
		public boolean validateReturnMessage(byte[] returnBytes) {
			return true;
		}
		
		@Override
		public boolean validateReturnMessage(ECMMessage tagMessage) {
			// As with stop, the tag must report the started state before its buffer fields are
			// compared with the config.
			if (tagMessage != null && tagMessage.isECMStarted()) {
				return isDynamicBufferMatching(tagMessage, mMedicDynamicBufferUploadConfig);
			}
			return false;
		}

		@Override
		public int getCommandTimeout() {
			return 3000;
		}
	}

}
