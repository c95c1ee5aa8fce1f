/*
 * Builds the byte payloads and reply checks for four commands on this tag type: upload
 * multi-buffer, echo, start and stop. getCommandMessage reads typed options out of the kwargs map,
 * silently ignoring any entry of the wrong type, and wraps them in one of four inner
 * CommandMessage classes. Each inner class keeps only its options and builds its bytes when
 * getCommandInput is called, so start and stop call getTimeStamp at that moment rather than when
 * the message is created. Start and upload share MedicDynamicBufferUploadConfig to encode the
 * dynamic buffers. Start, stop and upload check a parsed ECMMessage reply through the inherited
 * isDynamicBufferMatching.
 */
package imc.command;

import imc.command.exception.ECMCommandNotSupportedException;
import imc.exception.NoTimestampAvailable;
import imc.tag.ECMMessage;

import java.util.Arrays;
import java.util.HashMap;

/**
 * this class defines the structures/contents of the commands
 */
public class ECapG2CommandInterface extends TagCommandInterface
{
    /**
     * Bit written into the flag byte at index 5 of the start payload when dynamic-buffer bytes are
     * appended after the fixed 35 bytes. The flag starts at 0, so adding this bit gives exactly
     * 0x02.
     */
    public static final int DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK = 2;
    /**
     * Size limit that both start and upload pass to generateUploadBytes. An encoded buffer set
     * larger than this comes back null and is left out of the command.
     */
    public static final int MAX_DYNAMIC_BUFFER_SIZE_ON_START = 57;
    /**
     * First byte of each payload. These private bytes are separate from the COMMAND_TYPE constants
     * of the same names used in the switch of getCommandMessage.
     */
    private static final byte START = 0x01;
    private static final byte STOP = 0X02;
    private static final byte ECHO = 0X11;
    private static final byte UPLOAD_SUBJECT_ID = 0X17;
    private static final byte UPLOAD_DYNAMIC_BUFFERS = 0X1C;
    private static final byte UPLOAD_DOSE_REGIMEN = 0X0A;

    /**
     * ecmProduct and startTime are only handed to the superclass. The timestamp and warranty
     * offset used below come from the inherited getTimeStamp and getWarrantyMaxUserDayCountOffset.
     */
    public ECapG2CommandInterface(ECMMessage ecmProduct, Long startTime)
    {
        super(ecmProduct, startTime);
    }

    @Override
    public CommandMessage getCommandMessage(COMMAND_TYPE command_type, HashMap<String, Object> kwargs) throws ECMCommandNotSupportedException
    {
        // A null type yields null rather than an exception. So does any type that has no case in
        // the switch below.
        if (command_type == null)
        {
            return null;
        }

        // Case labels here are COMMAND_TYPE enum constants, so START, STOP and ECHO refer to the
        // enum and not to the private byte constants above.
        switch (command_type)
        {
            case UPLOAD_MULTI_BUFFER:
                MedicDynamicBufferUploadData mdbuplddata = null;
                Boolean isMedicOnQAPassedOnlyAllowed = null;
                // Both options stay null when kwargs is null, when a key is missing, or when a
                // value has the wrong type, for example a String under QA_PASSED_ALLOWED_ONLY.
                if (kwargs != null)
                {
                    Object mbconfigobj;
                    if (kwargs.containsKey(DYNAMIC_BUFFERS) && (mbconfigobj = kwargs.get(DYNAMIC_BUFFERS)) instanceof MedicDynamicBufferUploadData)
                    {
                        mdbuplddata = (MedicDynamicBufferUploadData) mbconfigobj;
                    }
                    if (kwargs.containsKey(QA_PASSED_ALLOWED_ONLY) && (mbconfigobj = kwargs.get(QA_PASSED_ALLOWED_ONLY)) instanceof Boolean)
                    {
                        isMedicOnQAPassedOnlyAllowed = (Boolean) mbconfigobj;
                    }
                }
                return getUploadMultibufferCommandMessage(mdbuplddata,
                        isMedicOnQAPassedOnlyAllowed);
            // Line-map configuration is rejected for this product with an exception that carries
            // the type and the product identifier. Types with no case return null instead.
            case UPLOAD_LINE_MAP_CONFIGURATION:
                throw new ECMCommandNotSupportedException(command_type, getECMProductIdentifier());
            case ECHO:
                // Echo bytes must arrive as a byte[]. Anything else leaves them null, and then
                // only the bare echo command byte is sent.
                byte[] echobytes = null;
                if (kwargs != null && kwargs.containsKey(ECHO_BYTES))
                {
                    Object echoobject = kwargs.get(ECHO_BYTES);
                    if (echoobject instanceof byte[])
                    {
                        echobytes = (byte[]) echoobject;
                    }
                }
                return getEchoCommandMessage(echobytes);
            case START:
                MedicDynamicBufferUploadData mdbstartuploaddata = null;
                // Cap-on-bottle defaults to false when the key is missing or its value is not a
                // Boolean.
                boolean withCapOnBottle = false;
                if (kwargs != null)
                {
                    Object mbstartconfigobj;
                    if (kwargs.containsKey(DYNAMIC_BUFFERS) && (mbstartconfigobj = kwargs.get(DYNAMIC_BUFFERS)) instanceof MedicDynamicBufferUploadData)
                    {
                        mdbstartuploaddata = (MedicDynamicBufferUploadData) mbstartconfigobj;
                    }
                    if (kwargs.containsKey(WITH_CAP_ON_BOTTLE) && (mbstartconfigobj = kwargs.get(WITH_CAP_ON_BOTTLE)) instanceof Boolean)
                    {
                        withCapOnBottle = (Boolean) mbstartconfigobj;
                    }
                }
                return getStartCommandMessage(mdbstartuploaddata, withCapOnBottle);
            case STOP:
                // Stop reads only the dynamic buffers, with the same type check as the other
                // cases.
                MedicDynamicBufferUploadData mdbstopuploaddata = null;
                if (kwargs != null && kwargs.containsKey(DYNAMIC_BUFFERS))
                {
                    Object mbconfigobj;
                    if ((mbconfigobj = kwargs.get(DYNAMIC_BUFFERS)) instanceof MedicDynamicBufferUploadData)
                    {
                        mdbstopuploaddata = (MedicDynamicBufferUploadData) mbconfigobj;
                    }
                }
                return getStopCommandMessage(mdbstopuploaddata);
        }

        return null;
    }

    /**********************************************************************************************
     Command Getter Funtions - Commands will give correct byte structure for each type of command
     **********************************************************************************************/

    private CommandMessage getUploadMultibufferCommandMessage(MedicDynamicBufferUploadData configForUpload, Boolean isMedicOnQAPassedOnlyAllowed)
    {
        return new ECapG2UploadMultibufferCommandMessage(configForUpload, isMedicOnQAPassedOnlyAllowed);
    }

    /**
     * Keeps the upload options and encodes them afresh each time getCommandInput runs.
     */
    class ECapG2UploadMultibufferCommandMessage extends CommandMessage
    {
        private MedicDynamicBufferUploadData mMedicDynamicBufferUploadConfig;
        private boolean mIsMedicOnQAPassedOnlyAllowed;

        protected ECapG2UploadMultibufferCommandMessage(MedicDynamicBufferUploadData medicDynamicBufferUploadConfig, Boolean isMedicOnQAPassedOnlyAllowed)
        {
            super();
            mMedicDynamicBufferUploadConfig = medicDynamicBufferUploadConfig;
            // A null Boolean is read as false, so the primitive field never holds an unset state.
            mIsMedicOnQAPassedOnlyAllowed = isMedicOnQAPassedOnlyAllowed != null && isMedicOnQAPassedOnlyAllowed;
        }

        @Override
        public byte[] getCommandInput()
        {
            return getUploadMultibufferBytes(mMedicDynamicBufferUploadConfig, mIsMedicOnQAPassedOnlyAllowed);
        }

        @Override
        public COMMAND_TYPE getCommandCode()
        {
            return COMMAND_TYPE.UPLOAD_MULTI_BUFFER;
        }

        @Override
        public boolean validateReturnMessage(byte[] returnBytes)
        {
            // Raw reply bytes never confirm an upload. Only a parsed ECMMessage whose dynamic
            // buffers match the uploaded config can.
            return false;
        }

        @Override
        public boolean validateReturnMessage(ECMMessage ecmMessage)
        {
            return isDynamicBufferMatching(ecmMessage, mMedicDynamicBufferUploadConfig);
        }
    }

    /**
     * this function will create the bytes for upload multi buffer command.
     */
    private byte[] getUploadMultibufferBytes(MedicDynamicBufferUploadData configForUpload,
                                             Boolean isMedicOnQAPassedOnlyAllowed) {

        // With a null config the result is just the two header bytes {0x1C, 0}. A config whose
        // fields are all invalid still encodes as the lone terminator, giving {0x1C, 0, 0xFF}. A
        // config that encodes to more than 57 bytes returns null and also leaves only the header.
        byte[] previousDoseRegimenBufferConfig = null;
        if (configForUpload != null)
        {
            MedicDynamicBufferUploadConfig medicBuffer = new MedicDynamicBufferUploadConfig(configForUpload);
            previousDoseRegimenBufferConfig = medicBuffer.generateUploadBytes(MAX_DYNAMIC_BUFFER_SIZE_ON_START);
        }

        // Command byte followed by an empty flag byte
        byte[] return_bytes = new byte[]{UPLOAD_DYNAMIC_BUFFERS, 0};
        if (previousDoseRegimenBufferConfig != null)
        {
            // The buffer bytes follow the flag byte directly, so the payload is 2 bytes plus at
            // most 57.
            byte[] return_bytes_temp = new byte[return_bytes.length + previousDoseRegimenBufferConfig.length];
            System.arraycopy(return_bytes, 0, return_bytes_temp, 0, return_bytes.length);  //COPY FROM
            System.arraycopy(previousDoseRegimenBufferConfig, 0, return_bytes_temp, return_bytes.length, previousDoseRegimenBufferConfig.length);  //COPY TO
            return_bytes = return_bytes_temp;
        }

        return return_bytes;
    }

    /*---------------------------------------------------------------
      Echo command
      --------------------------------------------------------------*/
    private CommandMessage getEchoCommandMessage(byte[] echobytes)
    {
        return new ECapG2EchoCommandMessage(echobytes);
    }

    class ECapG2EchoCommandMessage extends CommandMessage
    {
        /**
         * May be null. In that case only the command byte is sent, and doBytesMatch compares
         * replies against null.
         */
        private byte[] mEchoBytes;
        protected ECapG2EchoCommandMessage(byte[] echoBytes)
        {
            super();
            mEchoBytes = echoBytes;
        }

        @Override
        public byte[] getCommandInput()
        {
            return getEchoBytes(mEchoBytes);
        }

        @Override
        public COMMAND_TYPE getCommandCode()
        {
            return COMMAND_TYPE.ECHO;
        }

        @Override
        public boolean validateReturnMessage(byte[] bytes)
        {
            // Replies of 15 bytes or more drop their first 15 bytes before the comparison. For
            // example, an 18-byte reply compares bytes 15 to 17 with the sent echo bytes, and a
            // reply of exactly 15 bytes compares an empty array. Shorter replies are compared
            // whole.
            if (bytes != null && bytes.length >= 15)
            {
                return doBytesMatch(Arrays.copyOfRange(bytes, 15, bytes.length), mEchoBytes);
            }
            return doBytesMatch(bytes, mEchoBytes);
        }

        @Override
        public boolean validateReturnMessage(ECMMessage ecmMessage)
        {
            // Parsed ECMMessage replies never confirm an echo; only the raw-byte check above can.
            return false;
        }
    }

    /**
     * if echoBytes are null only the Echo command byte is sent, otherwise the Echo command is added as prefix
     */
    private byte[] getEchoBytes(byte[] echoBytes)
    {
        byte[] return_bytes;

        if (echoBytes != null)
        {
            // Example: echo bytes {0xAA, 0xBB} give {0x11, 0xAA, 0xBB}.
            return_bytes = new byte[echoBytes.length + 1];
            return_bytes[0] = ECHO;
            for (int i = 0; i < echoBytes.length; i++)
            {
                return_bytes[i +1] = echoBytes[i];
            }
        } else {
            return_bytes = new byte[]{ECHO};
        }
        return return_bytes;
    }

    /*---------------------------------------------------------------
      Stop command
      --------------------------------------------------------------*/
    private CommandMessage getStopCommandMessage(MedicDynamicBufferUploadData configForUpload)
    {
        return new ECapG2StopCommandMessage(configForUpload);
    }

    class ECapG2StopCommandMessage extends CommandMessage
    {
        /**
         * Used only when checking the stop reply against the dynamic buffers.
         */
        private MedicDynamicBufferUploadData mMedicDynamicBufferUploadConfig;
        protected ECapG2StopCommandMessage(MedicDynamicBufferUploadData medicDynamicBufferUploadConfig)
        {
            super();
            mMedicDynamicBufferUploadConfig = medicDynamicBufferUploadConfig;
        }

        @Override
        public byte[] getCommandInput() throws NoTimestampAvailable
        {
            return getStopBytes(mMedicDynamicBufferUploadConfig);
        }

        @Override
        public COMMAND_TYPE getCommandCode()
        {
            return COMMAND_TYPE.STOP;
        }

        @Override
        public boolean validateReturnMessage(byte[] individualBytes)
        {
            // Raw bytes always pass. Acceptance of a stop rests on the ECMMessage check, which
            // needs the stopped state and matching buffers, and a null message fails it.
            return true;
        }

        @Override
        public boolean validateReturnMessage(ECMMessage ecmMessage)
        {
            if (ecmMessage != null)
            {
                return ecmMessage.isECMStoped() && isDynamicBufferMatching(ecmMessage, mMedicDynamicBufferUploadConfig);
            }
            return false;
        }

        @Override
        public int getCommandTimeout()
        {
            // Shorter than the 3000 returned by the start command.
            return 1000;
        }
    }

    /**
     * this function will create the bytes for stop command.
     */
    private byte[] getStopBytes(MedicDynamicBufferUploadData configForUpload) throws NoTimestampAvailable {

        byte[] stop_bytes;
        // getTimeStamp may throw NoTimestampAvailable, which propagates out of getCommandInput, so
        // no payload is built without a timestamp. The timestamp is written big-endian and only
        // its low 32 bits are kept: 0x12345678 gives 0x12, 0x34, 0x56, 0x78.
        long timeStamp = getTimeStamp();
        // Fixed 15-byte frame: the command byte, four timestamp bytes, and ten bytes left at zero.
        stop_bytes = new byte[15];
        stop_bytes[0] = STOP;

        // Put the timestamp in the four bytes after the command byte
        stop_bytes[1] = (byte) ((timeStamp >> 24) & 0xFF);
        stop_bytes[2] = (byte) ((timeStamp >> 16) & 0xFF);
        stop_bytes[3] = (byte) ((timeStamp >> 8) & 0xFF);
        stop_bytes[4] = (byte) ((timeStamp >> 0) & 0xFF);

        return stop_bytes;
    }

    /*---------------------------------------------------------------
      Start command
      --------------------------------------------------------------*/
    private CommandMessage getStartCommandMessage(MedicDynamicBufferUploadData configForUpload, boolean withCapOnBottle)
    {
        return new ECapG2StartCommandMessage(configForUpload, withCapOnBottle);
    }

    /**
     * Keeps the start options, and builds the payload and reads the timestamp only when
     * getCommandInput runs.
     */
    class ECapG2StartCommandMessage extends CommandMessage
    {
        private MedicDynamicBufferUploadData mMedicDynamicBufferUploadConfig;
        private boolean mWithCapOnBottle;
        protected ECapG2StartCommandMessage(MedicDynamicBufferUploadData medicDynamicBufferUploadConfig, boolean withCapOnBottle)
        {
            super();
            mMedicDynamicBufferUploadConfig = medicDynamicBufferUploadConfig;
            mWithCapOnBottle = withCapOnBottle;
        }

        @Override
        public byte[] getCommandInput() throws NoTimestampAvailable
        {
            return getStartBytes(mMedicDynamicBufferUploadConfig, mWithCapOnBottle);
        }

        @Override
        public COMMAND_TYPE getCommandCode()
        {
            return COMMAND_TYPE.START;
        }
        @Override
        public boolean validateReturnMessage(byte[] returnBytes)
        {
            // Raw bytes always pass. A parsed ECMMessage must report the started state and match
            // the sent buffers, and a null message fails.
            return true;
        }

        @Override
        public boolean validateReturnMessage(ECMMessage ecmMessage)
        {
            if (ecmMessage != null)
            {
                return ecmMessage.isECMStarted() && isDynamicBufferMatching(ecmMessage, mMedicDynamicBufferUploadConfig);
            }
            return false;
        }

        @Override
        public int getCommandTimeout()
        {
            return 3000;
        }
    }

    /**
     * this function will create the bytes for start command.
     */
    private byte[] getStartBytes(MedicDynamicBufferUploadData configForUpload, boolean withCapOnBottle) throws NoTimestampAvailable {

        long timeStamp = getTimeStamp();
        byte[] start_bytes;
        // The flag stays 0 unless the buffer encodes within 57 bytes, so the flag bit and the
        // appended bytes always appear together.
        byte flag = 0;
        byte[] previousDoseRegimenBufferConfig = null;
        if (configForUpload != null) // if we have a Medic configuration we will send it on START
        {
            MedicDynamicBufferUploadConfig medicBuffer = new MedicDynamicBufferUploadConfig(configForUpload);
            previousDoseRegimenBufferConfig = medicBuffer.generateUploadBytes(MAX_DYNAMIC_BUFFER_SIZE_ON_START);
            if (previousDoseRegimenBufferConfig!=null)
            {
                flag += DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK;  // Mark that there will be a dose regiment configuration after the start payload
            }
        }
        // 35-byte frame: command at index 0, timestamp at 1 to 4, flag at 5, zeros at 6 to 32, and
        // the warranty offset at 33 to 34.
        start_bytes = new byte[35];
        start_bytes[0] = START;

        // Put the timestamp in the four bytes after the command byte
        start_bytes[1] = (byte) ((timeStamp >> 24) & 0xFF);
        start_bytes[2] = (byte) ((timeStamp >> 16) & 0xFF);
        start_bytes[3] = (byte) ((timeStamp >> 8) & 0xFF);
        start_bytes[4] = (byte) ((timeStamp >> 0) & 0xFF);

        // Mark that there will be a dose regiment configuration after the start payload
        start_bytes[5] = flag;

        // The offset is derived from the same timestamp sent in bytes 1 to 4. It is stored
        // big-endian and only its low 16 bits are kept, so 300 (0x012C) gives 0x01 then 0x2C.
        int warrantyMaxUserDayCountOffset = getWarrantyMaxUserDayCountOffset(timeStamp);

        start_bytes[33] = (byte)((warrantyMaxUserDayCountOffset >> 8) & 0xFF);
        start_bytes[34] = (byte)(warrantyMaxUserDayCountOffset & 0xFF);

        if (previousDoseRegimenBufferConfig != null)
        {
            // With a buffer appended the payload is 35 plus at most 57, so up to 92 bytes, with
            // the buffer starting at index 35.
            byte[] return_start_bytes = new byte[start_bytes.length + previousDoseRegimenBufferConfig.length];
            System.arraycopy(start_bytes, 0, return_start_bytes, 0, start_bytes.length);
            System.arraycopy(previousDoseRegimenBufferConfig, 0, return_start_bytes, start_bytes.length, previousDoseRegimenBufferConfig.length);
            start_bytes = return_start_bytes;
        }

        return start_bytes;
    }
}
