/*
 * Turns a requested COMMAND_TYPE and a map of named arguments into a CommandMessage for a tag,
 * then checks the tag's reply. getCommandMessage reads the arguments and builds one of four inner
 * message classes. Each message's getCommandInput calls back into a private byte builder in this
 * outer class. So the timestamp and any dynamic buffer bytes are produced only when
 * getCommandInput is called, not when the message is created. START and UPLOAD_MULTI_BUFFER add
 * buffer bytes from MedicDynamicBufferUploadConfig, limited to MAX_DYNAMIC_BUFFER_SIZE_ON_START.
 */
package imc.command;

import imc.command.exception.ECMCommandNotSupportedException;
import imc.exception.NoTimestampAvailable;
import imc.tag.ECMMessage;

import java.util.Arrays;
import java.util.HashMap;

public class MedicG2CommandInterface extends TagCommandInterface {
	
	/**
	 * The command opcodes below are always written as byte 0 of the command produced by the
	 * matching builder.
	 */
	private static final byte UPLOAD_SUBJECT_ID = 0x17;
	private static final byte UPLOAD_DOSE_REGIMEN = 0x0A;
	private static final byte ECHO = 0x11;
	
	/**
	 * OR-ed into the START flags byte, which is byte 5, only when buffer bytes are appended after
	 * the START header.
	 */
	public static final int DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK = 0x04;
	/**
	 * Size limit passed to generateUploadBytes by both the START and the UPLOAD_DYNAMIC_BUFFERS
	 * builders.
	 */
	public static final int MAX_DYNAMIC_BUFFER_SIZE_ON_START = 57;
	
	private static final byte UPLOAD_DYNAMIC_BUFFERS = 0x1C;
	private static final byte STOP = 0x02;
	private static final byte START = 0x01;
	
	public MedicG2CommandInterface(ECMMessage ecmMessage, Long currentTime) {
		super(ecmMessage, currentTime);
	}
	
	
	/**
	 * Puts the ECHO opcode in front of the caller's bytes. For example, {0xAA, 0xBB} becomes
	 * {0x11, 0xAA, 0xBB}. A null or empty input gives the single byte {0x11}.
	 */
	private byte[] getEchoBytes(byte[] echoBytes){
		byte[] echoCmd = null;
		
		if(echoBytes != null){
			echoCmd = new byte[echoBytes.length+1];
			echoCmd[0] = ECHO;
			
			for(int i=0; i<echoBytes.length; i++){
				echoCmd[i+1] = echoBytes[i];
			}
		}
		else{
			echoCmd = new byte[]{ECHO};
		}
		
		return echoCmd;
	}
	
	
	/**
	 * Builds a two-byte header, the opcode and then 0x00, followed by any generated buffer bytes.
	 * The total length is 2 + n. If no buffer is given, or the generator returns null, the result
	 * is just those two bytes. getTimeStamp runs first, so NoTimestampAvailable is thrown before
	 * any bytes are built.
	 */
	private byte[] getUploadMultibufferBytes(MedicDynamicBufferUploadData dynamicBuff, Boolean isQAPassedAllowed) throws NoTimestampAvailable{
		long timestamp = this.getTimeStamp();
		
		if(isQAPassedAllowed == null){
			isQAPassedAllowed = false;
		}
		
		byte[] dynamicBuffCmd = null;
		byte[] ret = null;
		
		if(dynamicBuff != null){
			MedicDynamicBufferUploadConfig dynamicBuffConfig = new MedicDynamicBufferUploadConfig(dynamicBuff);
			
			dynamicBuffCmd = dynamicBuffConfig.generateUploadBytes(MAX_DYNAMIC_BUFFER_SIZE_ON_START);
		}
		
		ret = new byte[]{UPLOAD_DYNAMIC_BUFFERS, (byte)0x00};
		
		if(dynamicBuffCmd != null){
			byte[] buff = new byte[dynamicBuffCmd.length+2];
			
			System.arraycopy(ret, 0, buff, 0, 2);
			System.arraycopy(dynamicBuffCmd, 0, buff, 2, dynamicBuffCmd.length);
			
			ret = buff;
		}
		
		return ret;
	}
	
	/**
	 * Builds a fixed 15-byte command: the opcode, the low 32 bits of the timestamp in big-endian
	 * order, then ten zero bytes. For example, a timestamp of 0x12345678 gives 0x02, 0x12, 0x34,
	 * 0x56, 0x78 and then zeros.
	 */
	private byte[] getStopBytes(MedicDynamicBufferUploadData dynamicBuff) throws NoTimestampAvailable{
		
		byte[] ret = null;
		
		long timestamp = this.getTimeStamp();
		
		
		ret = new byte[]{STOP,
						(byte)((timestamp >> 24) & 0xFF),
						(byte)((timestamp >> 16) & 0xFF),
						(byte)((timestamp >> 8) & 0xFF),
						(byte)((timestamp >> 0) & 0xFF),
						(byte)0x00, (byte)0x00, (byte)0x00,
						(byte)0x00, (byte)0x00, (byte)0x00,
						(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
					};
		
		return ret;
	}
	
	/**
	 * The flag bit is set only when generateUploadBytes actually returned bytes, so the tag is
	 * told about appended buffer data only when some follows the header.
	 */
	private byte[] getStartBytes(MedicDynamicBufferUploadData dynamicBuff, boolean isUserInputCapOnBottleAllowed) throws NoTimestampAvailable{
		byte[] ret = null;
		
		long timestamp = this.getTimeStamp();
		
		byte[] dynamicBuffCmd = null;
		byte flagsByte = (byte)0x00;
		
		if(dynamicBuff != null){
			MedicDynamicBufferUploadConfig dynamicBuffConfig = new MedicDynamicBufferUploadConfig(dynamicBuff);
			
			dynamicBuffCmd = dynamicBuffConfig.generateUploadBytes(MAX_DYNAMIC_BUFFER_SIZE_ON_START);
			
			if(dynamicBuffCmd != null){
				flagsByte |= DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK;
			}
		}
		
		// Derived from the same timestamp written into the header. Only its low 16 bits are kept,
		// as big-endian bytes at positions 33 and 34.
		int maxTimeZoneOffset = this.getWarrantyMaxUserDayCountOffset(timestamp);
		
		// 35-byte header: command, timestamp, flags, zero padding, day count offset
		ret = new byte[]{START, 
						(byte)((timestamp >> 24) & 0xFF),
						(byte)((timestamp >> 16) & 0xFF),
						(byte)((timestamp >> 8) & 0xFF),
						(byte)((timestamp >> 0) & 0xFF),
						flagsByte,
						(byte)0x00, (byte)0x00, (byte)0x00,
						(byte)0x00, (byte)0x00, (byte)0x00,
						(byte)0x00, (byte)0x00, (byte)0x00,
						(byte)0x00, (byte)0x00, (byte)0x00,
						(byte)0x00, (byte)0x00, (byte)0x00,
						(byte)0x00, (byte)0x00, (byte)0x00,
						(byte)0x00, (byte)0x00, (byte)0x00,
						(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
						(byte)((maxTimeZoneOffset >> 8) & 0xFF),
						(byte)((maxTimeZoneOffset) & 0xFF)
					};
		
		// The 35 used here must equal the header length: 6 bytes of opcode, timestamp and flags,
		// 27 zero bytes and 2 offset bytes.
		if(dynamicBuffCmd != null){
			byte[] buff = new byte[dynamicBuffCmd.length+35];
			
			System.arraycopy(ret, 0, buff, 0, 35);
			System.arraycopy(dynamicBuffCmd, 0, buff, 35, dynamicBuffCmd.length);
			
			ret = buff;
		}
			
		return ret;
	}
	
	
	/**
	 * A null type, and any type with no case here, returns null. An argument that is missing, or
	 * of the wrong type, is ignored without error and the default is used: a null buffer, false,
	 * or null bytes.
	 */
	@Override
	public CommandMessage getCommandMessage(COMMAND_TYPE commType, HashMap<String, Object> args) throws ECMCommandNotSupportedException {
		if(commType == null){
			return null;
		}
		
		switch(commType){
		case START: {
				MedicDynamicBufferUploadData dynamicBuff = null;
				boolean isUserInputCapOnBottleAllowed = false;
				
				if(args != null ){
					if(args.containsKey(DYNAMIC_BUFFERS)){
						Object b = args.get(DYNAMIC_BUFFERS);
						
						// The instanceof check makes a wrong-typed value fall back to no buffer
						// instead of throwing ClassCastException.
						if(b instanceof MedicDynamicBufferUploadData){
							dynamicBuff = (MedicDynamicBufferUploadData)b;
						}
					}
					
					
					if(args.containsKey(WITH_CAP_ON_BOTTLE)){
						Object b = args.get(WITH_CAP_ON_BOTTLE);
						
						if(b instanceof Boolean){
							isUserInputCapOnBottleAllowed = (Boolean)b;
						}
					}
				}
				
				return this.getStartCommandMessage(dynamicBuff, isUserInputCapOnBottleAllowed);
			}

		case STOP: {
			MedicDynamicBufferUploadData dynamicBuff = null;
			
			if(args != null){
				if(args.containsKey(DYNAMIC_BUFFERS)){
					Object b = args.get(DYNAMIC_BUFFERS);
					
					if(b instanceof MedicDynamicBufferUploadData){
						dynamicBuff = (MedicDynamicBufferUploadData)b;
					}
				}
			}
						
			return this.getStopCommandMessage(dynamicBuff);
		}
		
		case UPLOAD_MULTI_BUFFER: {
			MedicDynamicBufferUploadData dynamicBuff = null;
			Boolean isQAPassedAllowed = null;
			
			if(args != null){
				if(args.containsKey(DYNAMIC_BUFFERS)){
					Object b = args.get(DYNAMIC_BUFFERS);
					
					if(b instanceof MedicDynamicBufferUploadData){
						dynamicBuff = (MedicDynamicBufferUploadData)b;
					}
				}
				
				// The flag stays null when it is absent. The message constructor turns null into
				// false.
				if(args.containsKey(QA_PASSED_ALLOWED_ONLY)){
					Object b = args.get(QA_PASSED_ALLOWED_ONLY);
					
					if(b instanceof Boolean){
						isQAPassedAllowed = (Boolean)b;
					}
				}
			}
			
			return this.getUploadMultibufferCommandMessage(dynamicBuff, isQAPassedAllowed);
		}
		
		case UPLOAD_LINE_MAP_CONFIGURATION: {
			//Not being using this command
			throw new ECMCommandNotSupportedException(commType, this.getECMProductIdentifier());
		}
		
		case ECHO: {
			byte[] echoBytes = null;
			
			if(args != null && args.containsKey(ECHO_BYTES)){
				Object b = args.get(ECHO_BYTES);
				
				if(b instanceof byte[]){
					echoBytes = (byte[])b;
				}
			}
			
			return this.getEchoCommandMessage(echoBytes);
		}
		
		default: 
			return null;
		}
	}
	
	
	private CommandMessage getEchoCommandMessage(byte[] echoBytes){
		return new MedicG2EchoCommandMessage(echoBytes);
	}
	
	private CommandMessage getUploadMultibufferCommandMessage(MedicDynamicBufferUploadData dynamicBuff, Boolean isQAPassedAllowed){
		return new MedicG2UploadMultibufferCommandMessage(dynamicBuff, isQAPassedAllowed);
	}
	
	
	private CommandMessage getStopCommandMessage(MedicDynamicBufferUploadData dynamicBuff){
		return new MedicG2StopCommandMessage(dynamicBuff);
	}
	
	private CommandMessage getStartCommandMessage(MedicDynamicBufferUploadData dynamicBuff, boolean isUserInputCapOnBottleAllowed){
		return new MedicG2StartCommandMessage(dynamicBuff, isUserInputCapOnBottleAllowed);
	}
	
	private CommandMessage getLineMapConfigurationCommandMessage(GridLineConfiguration gridConfig, 
																	Integer sampleSize, 
																	Integer readsBetweenStampping, 
																	Integer minStamppingSeparation, 
																	Long testTimeLimitMs,
																	boolean isMonitorEnabled,
																	MedicDynamicBufferUploadData dynamicBuff)
	{
		return null;
	}
	
	private CommandMessage getQATestFullECapFunctionalityCommandMessage(long maxEcapPingTimeS, 
																		int minCriticalInBtwPings,
																		int maxCriticalInBrwPings,
																		int timeStampIntervalS,
																		int maxCriticalConsecutives,
																		long decreaseInPingInterval,
																		byte[] criticalConnectivityBefore, byte[] criticalConnectivityAfter,
																		MedicDynamicBufferUploadData initialConfig)
	{
		return null;
	}
	
	
	/**
	 * Only the raw-byte check can succeed for an echo. The check on a parsed ECMMessage always
	 * returns false.
	 */
	class MedicG2EchoCommandMessage extends CommandMessage{
		
		private byte[] mEchoBytes;
		
		protected MedicG2EchoCommandMessage(byte[] echoBytes){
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
		public boolean validateReturnMessage(ECMMessage ecmMessageRet) {
			return false;
		}

		@Override
		public boolean validateReturnMessage(byte[] msgByte) {
			//Echoed bytes follow the first 15 bytes of the response
			if(msgByte != null && msgByte.length >= 15){
				// doBytesMatch compares the echoed part of the reply with the sent bytes. A
				// 17-byte reply compares bytes 15 and 16. A reply that is null or shorter than 15
				// bytes is compared whole.
				return doBytesMatch(Arrays.copyOfRange(msgByte, 15, msgByte.length), mEchoBytes);
			}
			else{
				return doBytesMatch(msgByte, mEchoBytes);
			}
			
		}
		
	}
	
	/**
	 * Success is judged only from the parsed ECMMessage through isDynamicBufferMatching. The
	 * raw-byte check always returns false.
	 */
	class MedicG2UploadMultibufferCommandMessage extends CommandMessage{

		private MedicDynamicBufferUploadData mMedicDynamicBufferUploadConfig;
		private boolean mIsMedicOnQAPassedOnlyAllowed;
		
		protected MedicG2UploadMultibufferCommandMessage(MedicDynamicBufferUploadData dynamicBuff, Boolean isQAPassedAllowed) {
			mMedicDynamicBufferUploadConfig = dynamicBuff;
			// A null or false Boolean both become false, so the stored flag is never null.
			mIsMedicOnQAPassedOnlyAllowed = isQAPassedAllowed != null && isQAPassedAllowed;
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
		public boolean validateReturnMessage(ECMMessage ecmMessageRet) {
			 return isDynamicBufferMatching(ecmMessageRet, mMedicDynamicBufferUploadConfig);
		}

		@Override
		public boolean validateReturnMessage(byte[] msgByte) {
			 return false;
		}
	}
	
	/**
	 * The parsed reply must report the ECM as stopped and must also match the buffer data. Raw
	 * bytes are always accepted.
	 */
	class MedicG2StopCommandMessage extends CommandMessage{
		
		private MedicDynamicBufferUploadData mMedicDynamicBufferUploadConfig;
		
		protected MedicG2StopCommandMessage(MedicDynamicBufferUploadData dynamicBuff){
			mMedicDynamicBufferUploadConfig = dynamicBuff;
		}
		
		@Override
		public byte[] getCommandInput() throws NoTimestampAvailable {
			return getStopBytes(mMedicDynamicBufferUploadConfig);
		}
		
		@Override
		public int getCommandTimeout(){
			// Value is in milliseconds, as the inline note shows. START uses a longer 3000.
			return 1000; //1sec
		}

		@Override
		public COMMAND_TYPE getCommandCode() {
			return COMMAND_TYPE.STOP;
		}

		@Override
		public boolean validateReturnMessage(ECMMessage ecmMessageRet) {
			return (ecmMessageRet != null && ecmMessageRet.isECMStoped()) && 
					isDynamicBufferMatching(ecmMessageRet, mMedicDynamicBufferUploadConfig);
		}

		@Override
		public boolean validateReturnMessage(byte[] msgByte) {
			return true;
		}
		
	}
	
	/**
	 * Carries the cap-on-bottle flag through to getStartBytes. The parsed reply must report the
	 * ECM as started and must match the buffer data. Raw bytes are always accepted.
	 */
	class MedicG2StartCommandMessage extends CommandMessage{
		
		private MedicDynamicBufferUploadData mMedicDynamicBufferUploadConfig;
		private boolean mWithCapOnBottle;
		
		protected MedicG2StartCommandMessage(MedicDynamicBufferUploadData dynamicBuff, boolean isUserInputCapOnBottleAllowed){
			mMedicDynamicBufferUploadConfig = dynamicBuff;
			mWithCapOnBottle = isUserInputCapOnBottleAllowed;
		}
		
		@Override
		public byte[] getCommandInput() throws NoTimestampAvailable {
			return getStartBytes(mMedicDynamicBufferUploadConfig, mWithCapOnBottle);
		}
		
		@Override
		public int getCommandTimeout(){
			return 3000; // 3secs
		}

		@Override 
		public COMMAND_TYPE getCommandCode() {
			return COMMAND_TYPE.START;
		}

		@Override
		public boolean validateReturnMessage(ECMMessage ecmMessageRet) {
			return (ecmMessageRet != null && ecmMessageRet.isECMStarted()) &&
					isDynamicBufferMatching(ecmMessageRet, mMedicDynamicBufferUploadConfig);
		}

		@Override
		public boolean validateReturnMessage(byte[] msgByte) {
			return true;
		}
		
	}

}
