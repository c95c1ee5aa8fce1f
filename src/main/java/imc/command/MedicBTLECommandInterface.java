/*
 * Turns a COMMAND_TYPE and a HashMap of arguments into CommandMessage objects for the MEDIC link,
 * and builds the raw byte frames those messages send. getCommandMessage reads each argument by
 * key, keeps only values of the expected type, and creates one of five inner message classes. Each
 * inner class stores its inputs and hands them to a private builder of the outer class whenever
 * getCommandInput is called, so a frame is rebuilt on every call. START and STOP frames read a
 * fresh timestamp from the inherited getTimeStamp each time and can throw NoTimestampAvailable.
 * Replies are judged by each message's validateReturnMessage overloads, mostly through ECMMessage
 * state and the inherited isDynamicBufferMatching.
 */
package imc.command;

import imc.command.exception.ECMCommandNotSupportedException;
import imc.exception.NoTimestampAvailable;
import imc.tag.ECMMessage;
import imc.tag.security.CRC;
import imc.tag.utils.AppUtils;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The MedicBTLECommandInterface implements the commands for the MEDIC system driven by the ECM
 */
public class MedicBTLECommandInterface extends TagCommandInterface
{
    /**
     * First byte of an echo frame, placed ahead of the payload by getEchoBytes. These byte codes
     * are written into frames; the case labels with the same names in getCommandMessage are
     * COMMAND_TYPE constants.
     */
    private static final byte ECHO = 0x11;
    private static final byte START = 0x02;
    private static final byte STOP = 0x03;
    private static final byte LINE_MAP_CONFIGURATION = 0x19;
    /**
     * Leads the multi-buffer upload frame and is followed by the QA flag byte.
     */
    private static final byte UPLOAD_DYNAMIC_BUFFERS = 0x18;
    /**
     * Command byte that leads the frame built by getQATestFullECapFunctionalityBytes.
     */
    private static final byte QA_TEST_FULL_FUNCTIONLAITY_COMMAND_CODE = 0x0E;
    /**
     * Bit 5 (0x20) of the START config byte, set when grid line bytes are appended to the frame.
     */
    public static final byte START_CONFIG_GRID_LINE_CONFIG_DEFINED_BITMASK = (byte) (1 << 5);
    /**
     * Bit 4 (0x10) of a start configuration value; the START builder here sets only bits 1 and 5.
     */
    public static final int START_WITH_CAP_ON_BOTTLE_DEFINED_BITMASK = 1 << 4;

    /**
     * Equal to the limit that each builder passes as a literal to generateUploadBytes.
     */
    public static final int MAX_DYNAMIC_BUFFER_SIZE_ON_MULTI_UPLOAD = Integer.MAX_VALUE;
    /**
     * Bit 1 (0x02) of the START config byte, set when dynamic buffer bytes are appended to the
     * frame.
     */
    public static final int DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK = 1 << 1;

    public MedicBTLECommandInterface( ECMMessage result, Long start )
    {
        super(result, start);
    }

    /**
     * Builds the code byte followed by the payload. For example, payload {0xA0, 0xB1} gives {0x11,
     * 0xA0, 0xB1}, and a null payload gives the single code byte. The echo message compares its
     * reply against this same payload.
     */
    private byte[] getEchoBytes( byte[] echoBytes )
    {
        byte[] ack = null;
        if( echoBytes != null )
        {
            ack = new byte[1 + echoBytes.length];
            ack[0] = ECHO;
            for( int i = 0; i < echoBytes.length; i++ )
            {
                ack[1 + i] = echoBytes[i];
            }
        }
        else
        {
            ack = new byte[] { ECHO };
        }
        return ack;
    }

    /**
     * Builds the multi buffer upload bytes from the MedicDynamicBufferUploadConfig.
     */
    private byte[] getUploadMultibufferBytes( MedicDynamicBufferUploadData medicDynamicBufferUploadConfig, Boolean qa_test_full_ecap_functionality )
    {
        // The flag is 1 only for Boolean.TRUE; both null and false give 0.
        byte qaFlag = qa_test_full_ecap_functionality != null && qa_test_full_ecap_functionality ? (byte) 1 : 0;

        byte[] config = null;
        if( medicDynamicBufferUploadConfig != null )
        {
            // The whole upload encoding is taken in one piece. Its trailing byte is not copied
            // below and is replaced by the 0xFF end marker.
            config = new MedicDynamicBufferUploadConfigV2(medicDynamicBufferUploadConfig).generateUploadBytes(Integer.MAX_VALUE);
        }
        byte[] ack = null;
        if( config != null )
        {
            byte headder[] = new byte[] { UPLOAD_DYNAMIC_BUFFERS, qaFlag };
            // The frame is two header bytes plus the config with its last byte swapped for 0xFF. A
            // 5 byte config gives 2 + 5 - 1 + 1 = 7 bytes: {0x18, qa, c0, c1, c2, c3, 0xFF}. The
            // marker is written first, and the copies stop one byte short of it.
            ack = new byte[headder.length + config.length - 1 + 1];
            // the last config byte is replaced by -1
            ack[ack.length - 1] = -1;
            System.arraycopy(headder, 0, ack, 0, headder.length);
            System.arraycopy(config, 0, ack, headder.length, config.length - 1);
        }
        else
        {
            // Without a usable buffer the frame is only the header and the marker, {0x18, qa,
            // 0xFF}.
            ack = new byte[] { UPLOAD_DYNAMIC_BUFFERS, qaFlag, -1 };
        }
        return ack;
    }

    /**
     * Gets the bytes from the MedicDynamicBufferUploadConfig -- to support it, you'll need to encapsulate it in a
     * try/catch block and handle the NoTimestampAvailable exception
     * @throws NoTimestampAvailable
     */
    private byte[] getStopBytes( MedicDynamicBufferUploadData medicDynamicBufferUploadConfig ) throws NoTimestampAvailable
    {
        byte[] config = null;
        if( medicDynamicBufferUploadConfig != null )
        {
            // Unlike the multi-buffer frame, STOP appends the whole encoding and does not replace
            // its last byte.
            config = new MedicDynamicBufferUploadConfigV2(medicDynamicBufferUploadConfig).generateUploadBytes(Integer.MAX_VALUE);
        }
        // A NoTimestampAvailable from getTimeStamp propagates out through getCommandInput.
        long stimeS = (getTimeStamp());
        // The header is STOP followed by the low 32 bits of the timestamp, big-endian. For
        // example, 0x12345678 gives {0x03, 0x12, 0x34, 0x56, 0x78}.
        byte headder[] = new byte[] { STOP, (byte) ((stimeS >> 24) & 0xFF), (byte) ((stimeS >> 16) & 0xFF),
                (byte) ((stimeS >> 8) & 0xFF), (byte) ((stimeS >> 0) & 0xFF) };
        byte[] ack = null;
        if( config != null )
        {
            ack = new byte[headder.length + config.length];
            System.arraycopy(headder, 0, ack, 0, headder.length);
            System.arraycopy(config, 0, ack, headder.length, config.length);
        }
        else
        {
            // Without a buffer the frame ends in a single 0xFF marker, six bytes in all.
            ack = new byte[headder.length + 1];
            System.arraycopy(headder, 0, ack, 0, headder.length);
            System.arraycopy(new byte[] { -1 }, 0, ack, headder.length, 1);
        }
        return ack;
    }

    /**
     * Builds the START command bytes.
     * @throws NoTimestampAvailable
     */
    private byte[] getStartBytes( GridLineConfiguration gridLineConfig, MedicDynamicBufferUploadData medicDynamicBufferUploadConfig ) throws NoTimestampAvailable
    {
        // One timestamp feeds both the time field and the day offset, so the two fields describe
        // the same moment.
        long stime = getTimeStamp();
        // The day offset comes from the inherited warranty helper; only its low 16 bits are sent.
        int dayOffset = getWarrantyMaxUserDayCountOffset(stime);
        // Records which optional blocks follow the header: 0x02 for dynamic buffers and 0x20 for
        // grid lines, so both present gives 0x22.
        byte configByte = 0;
        byte[] dynamicBufferBytes = new byte[] {};

        byte[] config = null;
        if( medicDynamicBufferUploadConfig != null )
        {
            config = new MedicDynamicBufferUploadConfigV2(medicDynamicBufferUploadConfig).generateUploadBytes(Integer.MAX_VALUE);
            // A null encoding leaves the bytes empty and the flag clear, so the frame carries no
            // buffer block.
            if( config != null )
            {
                dynamicBufferBytes = config;
                configByte |= DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK;
            }
        }

        byte[] gridlineBytes = new byte[] {};
        if( gridLineConfig != null )
        {
            // The value 40 is passed to the grid line encoder as it stands. A null result is
            // treated the same as having no grid config.
            byte[] configuredBytes = gridLineConfig.getGridLineConfigurationBytes(40);
            if( configuredBytes != null )
            {
                gridlineBytes = configuredBytes;
                configByte |= START_CONFIG_GRID_LINE_CONFIG_DEFINED_BITMASK;
            }
        }

        // 19 is the 9 byte header plus 10 filler bytes. With no blocks the frame is exactly 19
        // bytes. With blocks, the payload starts right after the header at index 9, and the last
        // ten bytes of the array stay zero.
        byte[] ack = new byte[19 + gridlineBytes.length + dynamicBufferBytes.length];
        int i = 0;
        ack[i++] = START;
        ack[i++] = (byte) ((stime >> 24) & 0xFF);
        ack[i++] = (byte) ((stime >> 16) & 0xFF);
        ack[i++] = (byte) ((stime >> 8) & 0xFF);
        ack[i++] = (byte) ((stime >> 0) & 0xFF);

        // Byte 5 is always zero.
        ack[i++] = (byte) (0 & 0xFF);// RESERVED
        ack[i++] = configByte;
        // The day offset is sent as a big-endian 16 bit value; 300 gives 0x01, 0x2C.
        ack[i++] = (byte) ((dayOffset >> 8) & 0xFF);
        ack[i++] = (byte) ((dayOffset >> 0) & 0xFF);

        // filler when neither grid lines nor dynamic buffers are sent
        if( gridlineBytes.length == 0 && dynamicBufferBytes.length == 0 )
        {
            ack[i++] = (byte) 0x55;
            ack[i++] = (byte) 0x55;
            ack[i++] = (byte) 0x55;
            ack[i++] = (byte) 0x55;
            ack[i++] = (byte) 0x55;
            ack[i++] = (byte) 0x55;
            ack[i++] = (byte) 0x55;
            ack[i++] = (byte) 0x55;
            ack[i++] = (byte) 0x55;
            ack[i++] = (byte) 0x55;
        }

        // Grid line bytes always come before buffer bytes. With both present the array is 19 +
        // grid + buffer bytes long.
        if( gridlineBytes.length > 0 )
        {
            for( byte bb : gridlineBytes )
            {
                ack[i++] = bb;
            }
        }

        if( dynamicBufferBytes.length > 0 )
        {
            for( byte bb : dynamicBufferBytes )
            {
                ack[i++] = bb;
            }
        }

        return ack;
    }

    /**
     * Builds the line map configuration bytes, optionally followed by the MedicDynamicBufferUploadConfig bytes.
     */
    private byte[] getLineMapConfigurationBytes( GridLineConfiguration gridLineConfig, Integer max_operation_time, Integer max_use_count, Integer max_days_past_start,
            Long product_expiration_date, Boolean test_grid_line_configuration, MedicDynamicBufferUploadData medicDynamicBufferUploadConfig )
    {
        // gridLineConfig must not be null here. getLineMapConfigurationCommandMessage returns null
        // before any message can hold a null config.
        byte[] gridLineBytes = gridLineConfig.getGridLineConfigurationBytes(40);

        // Each optional limit is encoded as a presence block: {0} when absent, or {1, high, low}
        // when given.
        byte[] maxOperationTimeBytes = new byte[] { 0 };
        if( max_operation_time != null )
        {
            // Operation time is sent in units of 256, rounded up. 1000 gives 1000 / 256 = 3.906,
            // rounded up to 4, so the block is {1, 0x00, 0x04}; 512 gives exactly 2.
            double ds = (max_operation_time) / 256.0;
            int sc = (int) Math.ceil(ds);

            maxOperationTimeBytes = new byte[3];
            maxOperationTimeBytes[0] = 1;
            maxOperationTimeBytes[1] = (byte) ((sc >> 8) & 0xFF);
            maxOperationTimeBytes[2] = (byte) ((sc >> 0) & 0xFF);

        }
        byte[] maxUseCountBytes = new byte[] { 0 };
        if( max_use_count != null )
        {
            // Only the low 16 bits of the use count are sent, so 70000 would wrap to 4464.
            maxUseCountBytes = new byte[3];
            maxUseCountBytes[0] = 1;
            maxUseCountBytes[1] = (byte) ((max_use_count >> 8) & 0xFF);
            maxUseCountBytes[2] = (byte) ((max_use_count >> 0) & 0xFF);
        }
        byte[] maxDayCountPastFirstUse = new byte[] { 0 };
        if( max_days_past_start != null )
        {
            maxDayCountPastFirstUse = new byte[3];
            maxDayCountPastFirstUse[0] = 1;
            maxDayCountPastFirstUse[1] = (byte) ((max_days_past_start >> 8) & 0xFF);
            maxDayCountPastFirstUse[2] = (byte) ((max_days_past_start >> 0) & 0xFF);
        }
        byte[] expirationDateBytes = new byte[] { 0 };
        if( product_expiration_date != null )
        {
            // Expiration is sent as whole days since AppUtils.YEAR_2009_DATE_OFFSET_SECONDS,
            // truncated. A timestamp of that offset plus 10 * DAY_IN_SECONDS + 5 gives 10, so the
            // block is {1, 0x00, 0x0A}.
            int nd = (int) ((product_expiration_date - AppUtils.YEAR_2009_DATE_OFFSET_SECONDS) / AppUtils.DAY_IN_SECONDS);
            expirationDateBytes = new byte[3];
            expirationDateBytes[0] = 1;
            expirationDateBytes[1] = (byte) ((nd >> 8) & 0xFF);
            expirationDateBytes[2] = (byte) ((nd >> 0) & 0xFF);
        }

        byte[] config = null;
        if( medicDynamicBufferUploadConfig != null )
        {
            config = new MedicDynamicBufferUploadConfigV2(medicDynamicBufferUploadConfig).generateUploadBytes(Integer.MAX_VALUE);
        }
        // including nulls
        int s = 1 + gridLineBytes.length +
                1 + maxOperationTimeBytes.length + maxUseCountBytes.length + maxDayCountPastFirstUse.length + expirationDateBytes.length
                + (config != null ? config.length : 1);
        // s counts the command byte, the grid bytes, the test flag, the four presence blocks, and
        // either the buffer or one marker byte. With every limit and the buffer absent, it is the
        // grid length + 7.
        byte[] ack = new byte[s];

        int i = 0;
        // The field order is fixed: code, grid lines, test flag, operation time, use count, day
        // count, expiration, then the buffer or 0xFF.
        ack[i++] = LINE_MAP_CONFIGURATION;
        for( byte b : gridLineBytes )
        {
            ack[i++] = b;
        }
        ack[i++] = test_grid_line_configuration != null && test_grid_line_configuration ? (byte) 1 : 0; // if true, test it on the medic
        for( byte b : maxOperationTimeBytes )
        {
            ack[i++] = b;
        }
        for( byte b : maxUseCountBytes )
        {
            ack[i++] = b;
        }
        for( byte b : maxDayCountPastFirstUse )
        {
            ack[i++] = b;
        }
        for( byte b : expirationDateBytes )
        {
            ack[i++] = b;
        }
        // -1 marks a missing dynamic buffer
        if( config != null )
        {
            for( byte b : config )
            {
                ack[i++] = b;
            }
        }
        else
        {
            ack[i++] = -1;
        }
        return ack;
    }

    /**
     * Builds the QA test frame: code 0x0E, ten limit bytes, eight serial bytes, the cap bytes as
     * given, the dispensers block, then the dynamic buffer encoding or a single 0xFF. The fixed
     * part is 1 + 10 + 8 = 19 bytes. cap_array_bytes is read directly for its length and contents,
     * so it must be non-null.
     */
    private byte[] getQATestFullECapFunctionalityBytes( long serial, int max_operation_time_min, int max_use_count, int max_days_past_start, int max_gun_attempts,
            long current_time, byte[] cap_array_bytes, byte[] dispensers_enabled_bytes, MedicDynamicBufferUploadData dynamic_buffer )
    {
        // Only the low 48 bits of the serial are kept, big-endian in bytes 0 to 5. Bytes 6 and 7
        // receive the CRC once all six bytes are set.
        byte[] serial_bytes = new byte[8];
        serial_bytes[0] = (byte) (serial >> 40 & 0xFF);
        serial_bytes[1] = (byte) (serial >> 32 & 0xFF);
        serial_bytes[2] = (byte) (serial >> 24 & 0xFF);
        serial_bytes[3] = (byte) (serial >> 16 & 0xFF);
        serial_bytes[4] = (byte) (serial >> 8 & 0xFF);
        serial_bytes[5] = (byte) (serial >> 0 & 0xFF);
        serial_bytes[6] = 0; // blank, updated below to checksum
        serial_bytes[7] = 0; // blank, updated below to checksum

        byte[] cap_array = null;
        if( cap_array_bytes != null )
        {
            cap_array = new byte[cap_array_bytes.length + 1];
            cap_array[0] = 0x01;
            for( int i = 0; i < cap_array_bytes.length; i++ )
            {
                cap_array[1 + i] = cap_array_bytes[i];
            }
        }

        byte[] dispensers_enabled = null;
        if( dispensers_enabled_bytes != null )
        {
            // The dispensers block is {0x01, bytes...} when bytes are given, otherwise the single
            // byte 0x00.
            dispensers_enabled = new byte[dispensers_enabled_bytes.length + 1];
            dispensers_enabled[0] = 0x01;
            for( int i = 0; i < dispensers_enabled_bytes.length; i++ )
            {
                dispensers_enabled[1 + i] = dispensers_enabled_bytes[i];
            }
        }
        if( dispensers_enabled == null )
        {
            dispensers_enabled = new byte[] { 0x00 };
        }

        // Current time as whole days since AppUtils.YEAR_2009_DATE_OFFSET_SECONDS, later sent as
        // 16 bits.
        int comp_current_time = (int) ((current_time - AppUtils.YEAR_2009_DATE_OFFSET_SECONDS) / AppUtils.DAY_IN_SECONDS);

        // Five big-endian 16 bit values: operation time in units of 256 rounded up, use count,
        // days past start, gun attempts and current day. For example, max_operation_time_min 300
        // gives 300 / 256 rounded up to 2, so the bytes are 0x00, 0x02.
        byte[] limit_bytes = new byte[] {
                (byte) ((int) Math.ceil(max_operation_time_min / 256.0) >> 8 & 0xFF), // max operation time high
                (byte) ((int) Math.ceil(max_operation_time_min / 256.0) >> 0 & 0xFF), // max operation time low

                (byte) (max_use_count >> 8 & 0xFF),
                (byte) (max_use_count >> 0 & 0xFF),

                (byte) (max_days_past_start >> 8 & 0xFF),
                (byte) (max_days_past_start >> 0 & 0xFF),

                (byte) (max_gun_attempts >> 8 & 0xFF),
                (byte) (max_gun_attempts >> 0 & 0xFF),

                (byte) (comp_current_time >> 8 & 0xFF),
                (byte) (comp_current_time >> 0 & 0xFF),
        };
        // The CRC16 input swaps each pair of serial bytes, so for serial bytes s0 to s5 it hashes
        // s1, s0, s3, s2, s5, s4. The 16 bit result is stored high byte first in bytes 6 and 7.
        int crc = CRC.GenerateChecksumCRC16(new byte[] { serial_bytes[1], serial_bytes[0], serial_bytes[3], serial_bytes[2], serial_bytes[5], serial_bytes[4] });
        serial_bytes[6] = (byte) (crc >> 8 & 0xFF);
        serial_bytes[7] = (byte) (crc >> 0 & 0xFF);

        // By default the buffer block is the single 0xFF marker, as in the other builders.
        byte[] config = new byte[] { -1 };
        if( dynamic_buffer != null )
        {
            config = new MedicDynamicBufferUploadConfigV2(dynamic_buffer).generateUploadBytes(Integer.MAX_VALUE);
        }

        // The length is the 19 fixed bytes plus the three variable blocks. It matches the bytes
        // written below, so i ends exactly at the array length.
        byte[] command_bytes = new byte[19 + cap_array_bytes.length + dispensers_enabled.length + config.length];

        int i = 0;
        command_bytes[i++] = QA_TEST_FULL_FUNCTIONLAITY_COMMAND_CODE;
        for( byte b : limit_bytes )
        {
            command_bytes[i++] = b;
        }
        for( byte b : serial_bytes )
        {
            command_bytes[i++] = b;
        }
        for( byte b : cap_array_bytes )
        {
            command_bytes[i++] = b;
        }
        for( byte b : dispensers_enabled )
        {
            command_bytes[i++] = b;
        }
        for( byte b : config )
        {
            command_bytes[i++] = b;
        }
        return command_bytes;
    }

    /**
     * Maps a command type and its argument map to a message. Returns null for a null command, for
     * types without a case, and for a line map request with no usable grid config. A value of the
     * wrong type under a key is ignored as if absent, and a null map leaves every value at its
     * default.
     */
    @Override
    public CommandMessage getCommandMessage( COMMAND_TYPE command, HashMap<String, Object> arguments ) throws ECMCommandNotSupportedException
    {
        CommandMessage message = null;
        if( command == null )
        {
            return null;
        }
        // Locals declared in one case stay in scope for later cases but are not definitely
        // assigned there. That is why each later case sets them to null before reading the map.
        switch(command)
        {
        case ECHO: {
            byte[] echoBytes = null;
            if( arguments != null && arguments.containsKey(ECHO_BYTES) )
            {
                Object obj = arguments.get(ECHO_BYTES);
                if( obj instanceof byte[] )
                {
                    echoBytes = (byte[]) obj;
                }
            }
            message = getEchoCommandMessage(echoBytes);
            break;
        }
        // The Boolean under QA_PASSED_ALLOWED_ONLY becomes the QA flag byte of the upload frame; a
        // missing key or non-Boolean value gives 0.
        case UPLOAD_MULTI_BUFFER:
            Boolean medic_qa_test_full_ecap_functionality = null;
            MedicDynamicBufferUploadData medicDynamicBufferUploadConfig = null;
            if( arguments != null )
            {
                if( arguments.containsKey(DYNAMIC_BUFFERS) )
                {
                    Object obj = arguments.get(DYNAMIC_BUFFERS);
                    if( obj instanceof MedicDynamicBufferUploadData )
                    {
                        medicDynamicBufferUploadConfig = (MedicDynamicBufferUploadData) obj;
                    }
                }
                if( arguments.containsKey(QA_PASSED_ALLOWED_ONLY) )
                {
                    Object obj = arguments.get(QA_PASSED_ALLOWED_ONLY);
                    if( obj instanceof Boolean )
                    {
                        medic_qa_test_full_ecap_functionality = (Boolean) obj;
                    }
                }
            }
            message = getUploadMultibufferCommandMessage(medicDynamicBufferUploadConfig, medic_qa_test_full_ecap_functionality);
            break;
        // STOP reads only the optional dynamic buffer. Without one, the frame ends in the 0xFF
        // marker.
        case STOP:

            medicDynamicBufferUploadConfig = null;
            if( arguments != null && arguments.containsKey(DYNAMIC_BUFFERS) )
            {
                Object obj = arguments.get(DYNAMIC_BUFFERS);
                if( obj instanceof MedicDynamicBufferUploadData )
                {
                    medicDynamicBufferUploadConfig = (MedicDynamicBufferUploadData) obj;
                }
            }
            message = getStopCommandMessage(medicDynamicBufferUploadConfig);
            break;
        // START reads both optional blocks, and either may be missing. The config byte of the
        // frame tells the device which blocks arrived.
        case START:
            medicDynamicBufferUploadConfig = null;
            GridLineConfiguration gridLineConfig = null;
            if( arguments != null )
            {
                // the typical dynamic buffer upload config
                if( arguments.containsKey(DYNAMIC_BUFFERS) )
                {
                    Object obj = arguments.get(DYNAMIC_BUFFERS);
                    if( obj instanceof MedicDynamicBufferUploadData )
                    {
                        medicDynamicBufferUploadConfig = (MedicDynamicBufferUploadData) obj;
                    }
                }
                // the grid line configuration
                if( arguments.containsKey(GRID_LINE_CONFIGURATION) )
                {
                    Object ggrid = arguments.get(GRID_LINE_CONFIGURATION);
                    if( ggrid instanceof GridLineConfiguration )
                    {
                        gridLineConfig = (GridLineConfiguration) ggrid;
                    }
                }
            }
            message = getStartCommandMessage(gridLineConfig, medicDynamicBufferUploadConfig);
            break;
        // Every field besides the grid config is optional. Only Integer values count for the three
        // limits and only a Long for the expiration, so a Long under MAX_USE_COUNT is dropped and
        // the field is sent as absent.
        case UPLOAD_LINE_MAP_CONFIGURATION:
            gridLineConfig = null;
            Integer max_operation_time = null, max_use_count = null, max_days_past_start = null;
            Long product_expiration_date = null;
            Boolean test_grid_line_configuration = null;
            medicDynamicBufferUploadConfig = null;
            if( arguments != null )
            {
                if( arguments.containsKey(GRID_LINE_CONFIGURATION) )
                {
                    Object ggrid = arguments.get(GRID_LINE_CONFIGURATION);
                    if( ggrid instanceof GridLineConfiguration )
                    {
                        gridLineConfig = (GridLineConfiguration) ggrid;
                    }
                }

                if( arguments.containsKey(MAX_OPERATION_TIME) )
                {
                    Object maxt = arguments.get(MAX_OPERATION_TIME);
                    if( maxt instanceof Integer )
                    {
                        max_operation_time = (Integer) maxt;
                    }
                }
                if( arguments.containsKey(MAX_USE_COUNT) )
                {
                    Object maxt = arguments.get(MAX_USE_COUNT);
                    if( maxt instanceof Integer )
                    {
                        max_use_count = (Integer) maxt;
                    }
                }
                if( arguments.containsKey(MAX_STARTED_EXPIRATION_DAY_COUNT) )
                {
                    Object maxt = arguments.get(MAX_STARTED_EXPIRATION_DAY_COUNT);
                    if( maxt instanceof Integer )
                    {
                        max_days_past_start = (Integer) maxt;
                    }
                }
                if( arguments.containsKey(EXPIRATION_DATE_TIMESTAMP) )
                {
                    Object maxt = arguments.get(EXPIRATION_DATE_TIMESTAMP);
                    if( maxt instanceof Long )
                    {
                        product_expiration_date = (Long) maxt;
                    }
                }
                if( arguments.containsKey(TEST_GRID_LINE_CONFIGURATION) )
                {
                    Object obj = arguments.get(TEST_GRID_LINE_CONFIGURATION);
                    if( obj instanceof Boolean )
                    {
                        test_grid_line_configuration = (Boolean) obj;
                    }
                }
                // the typical dynamic buffer upload config
                if( arguments.containsKey(DYNAMIC_BUFFERS) )
                {
                    Object obj = arguments.get(DYNAMIC_BUFFERS);
                    if( obj instanceof MedicDynamicBufferUploadData )
                    {
                        medicDynamicBufferUploadConfig = (MedicDynamicBufferUploadData) obj;
                    }
                }
            }
            message = getLineMapConfigurationCommandMessage(gridLineConfig, max_operation_time, max_use_count, max_days_past_start, product_expiration_date,
                    test_grid_line_configuration, medicDynamicBufferUploadConfig);
            break;
        default:
            break;
        }
        return message;
    }

    private CommandMessage getEchoCommandMessage( byte[] echoBytes )
    {
        return new MedicBTLEEchoCommandMessage(echoBytes);
    }

    private CommandMessage getUploadMultibufferCommandMessage( MedicDynamicBufferUploadData medicDynamicBufferUploadConfig,
            Boolean medic_qa_test_full_ecap_functionality )
    {
        return new MedicBTLEUploadMultibufferCommandMessage(medicDynamicBufferUploadConfig, medic_qa_test_full_ecap_functionality);
    }

    private CommandMessage getStopCommandMessage( MedicDynamicBufferUploadData medicDynamicBufferUploadConfig )
    {
        return new MedicBTLEStopCommandMessage(medicDynamicBufferUploadConfig);
    }

    private CommandMessage getStartCommandMessage( GridLineConfiguration gridLineConfig, MedicDynamicBufferUploadData medicDynamicBufferUploadConfig )
    {
        return new MedicBTLEStartCommandMessage(gridLineConfig, medicDynamicBufferUploadConfig);
    }

    /**
     * A missing grid config yields null instead of a message, because the line map builder reads
     * the config unconditionally.
     */
    private CommandMessage getLineMapConfigurationCommandMessage( GridLineConfiguration gridLineConfig, Integer max_operation_time, Integer max_use_count, Integer max_days_past_start, Long product_expiration_date, Boolean test_grid_line_configuration, MedicDynamicBufferUploadData medicDynamicBufferUploadConfig )
    {
        if( gridLineConfig == null )
        {
            return null;
        }
        return new MedicBTLEUploadLineMapConfigurationCommandMessage(gridLineConfig, max_operation_time, max_use_count, max_days_past_start, product_expiration_date, test_grid_line_configuration, medicDynamicBufferUploadConfig);
    }

    /**
     * The line map message is a non-static inner class, so getCommandInput can call the outer
     * private builder, and it does so on every call.
     */
    class MedicBTLEUploadLineMapConfigurationCommandMessage extends CommandMessage
    {
        private GridLineConfiguration mGridLineConfig;
        private Integer mMaxOperationTimeMinutes, mMaxUseCount, mMaxStartedExpirationDayCount;
        private Long mExpirationDateTimestamp;
        private Boolean mTestGridLineConfiguration;
        private MedicDynamicBufferUploadData mMedicDynamicBufferUploadConfig;
        /**
         * A null-safe copy of the test flag, fixed at construction and used only to judge the
         * reply.
         */
        private boolean mTestGrid_line_configuration;

        protected MedicBTLEUploadLineMapConfigurationCommandMessage(GridLineConfiguration gridLineConfig, Integer max_operation_time, Integer max_use_count, Integer max_days_past_start, Long product_expiration_date, Boolean test_grid_line_configuration, MedicDynamicBufferUploadData medicDynamicBufferUploadConfig)
        {
            mGridLineConfig = gridLineConfig;
            mMaxOperationTimeMinutes = max_operation_time;
            mMaxUseCount = max_use_count;
            mMaxStartedExpirationDayCount = max_days_past_start;
            mExpirationDateTimestamp = product_expiration_date;
            mTestGridLineConfiguration = test_grid_line_configuration;
            mMedicDynamicBufferUploadConfig = medicDynamicBufferUploadConfig;
            mTestGrid_line_configuration = mTestGridLineConfiguration != null && mTestGridLineConfiguration;
        }

        @Override
        public byte[] getCommandInput()
        {
            return getLineMapConfigurationBytes(mGridLineConfig, mMaxOperationTimeMinutes, mMaxUseCount, mMaxStartedExpirationDayCount, mExpirationDateTimestamp, mTestGridLineConfiguration, mMedicDynamicBufferUploadConfig);
        }

        @Override
        public COMMAND_TYPE getCommandCode()
        {
            return COMMAND_TYPE.UPLOAD_LINE_MAP_CONFIGURATION;
        }

        /**
         * Raw replies are never accepted; only the ECMMessage form can validate this command.
         */
        @Override
        public boolean validateReturnMessage( byte[] msg )
        {
            return false;
        }

        /**
         * When a test was requested, success needs the ECM to report that the grid line test
         * passed. Without a test, any non-null message passes, and a null message always fails.
         */
        @Override
        public boolean validateReturnMessage( ECMMessage msg )
        {
            if( msg != null )
            {
                if( mTestGrid_line_configuration && msg.isGridLineConfigTestPassed() )
                {
                    return true;
                }
                else if( !mTestGrid_line_configuration )
                {
                    return true;// since this wasn't set to be a test, it's OK
                }
            }
            return false;
        }

        @Override
        public int getCommandTimeout()
        {
            return 2000; // 2 seconds
        }
    }


    class MedicBTLEUploadMultibufferCommandMessage extends CommandMessage
    {
        private MedicDynamicBufferUploadData mMedicDynamicBufferUploadConfig;
        /**
         * A null QA flag is stored as false, so the builder always receives a definite value.
         */
        private boolean mIsMedicOnQAPassedOnlyAllowed;

        protected MedicBTLEUploadMultibufferCommandMessage(MedicDynamicBufferUploadData medicDynamicBufferUploadConfig,
                Boolean medic_qa_test_full_ecap_functionality)
        {
            mMedicDynamicBufferUploadConfig = medicDynamicBufferUploadConfig;
            mIsMedicOnQAPassedOnlyAllowed = medic_qa_test_full_ecap_functionality != null && medic_qa_test_full_ecap_functionality;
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
        public boolean validateReturnMessage( byte[] msg )
        {
            return false;
        }// the return message from Medic is not parsable

        /**
         * Success depends only on the ECM's buffers matching the uploaded data, checked by the
         * inherited isDynamicBufferMatching.
         */
        @Override
        public boolean validateReturnMessage( ECMMessage msg )
        {
            return isDynamicBufferMatching(msg, mMedicDynamicBufferUploadConfig);
        }
    }


    class MedicBTLEEchoCommandMessage extends CommandMessage
    {
        private byte[] mEchoBytes;

        protected MedicBTLEEchoCommandMessage(byte[] echoBytes)
        {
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
        public boolean validateReturnMessage( ECMMessage msg )
        {
            return false;// the return message from Medic is not parsable
        }

        /**
         * Replies of at least 15 bytes are compared from byte 15 onward. An 18 byte reply compares
         * its last 3 bytes with the payload, and a reply of exactly 15 bytes compares an empty
         * array. Shorter replies, including null, are compared whole.
         */
        @Override
        public boolean validateReturnMessage( byte[] msg )
        {
            byte[] lbytes = null;
            if( msg != null && msg.length >= 15 )
            {
                // the echoed data follows the 15 byte acknowledgment header
                lbytes = Arrays.copyOfRange(msg, 15, msg.length);
                return doBytesMatch(lbytes, mEchoBytes);
            }
            return doBytesMatch(msg, mEchoBytes);
        }
    }

    class MedicBTLEStopCommandMessage extends CommandMessage
    {
        private MedicDynamicBufferUploadData mMedicDynamicBufferUploadConfig;

        protected MedicBTLEStopCommandMessage(MedicDynamicBufferUploadData medicDynamicBufferUploadConfig)
        {
            mMedicDynamicBufferUploadConfig = medicDynamicBufferUploadConfig;
        }

        /**
         * Rebuilds the STOP frame on each call with a fresh timestamp, and lets
         * NoTimestampAvailable pass through.
         */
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

        /**
         * Every raw reply is accepted; the ECMMessage overload does the state check.
         */
        @Override
        public boolean validateReturnMessage( byte[] msg )
        {
            return true;
        }

        /**
         * Requires the ECM to report stopped and its buffers to match the ones sent with STOP. A
         * null message fails.
         */
        @Override
        public boolean validateReturnMessage( ECMMessage msg )
        {
            if( msg != null && msg.isECMStoped() )
            {
                return isDynamicBufferMatching(msg, mMedicDynamicBufferUploadConfig);
            }
            return false;
        }

        @Override
        public int getCommandTimeout()
        {
            return 1000; // 1 second
        }
    }

    class MedicBTLEStartCommandMessage extends CommandMessage
    {
        private MedicDynamicBufferUploadData mMedicDynamicBufferUploadConfig;
        private GridLineConfiguration mGridLineConfig;

        protected MedicBTLEStartCommandMessage(GridLineConfiguration gridLineConfig, MedicDynamicBufferUploadData medicDynamicBufferUploadConfig)
        {
            mMedicDynamicBufferUploadConfig = medicDynamicBufferUploadConfig;
            mGridLineConfig = gridLineConfig;
        }

        /**
         * Rebuilds the START frame on each call with a fresh timestamp and day offset, and lets
         * NoTimestampAvailable pass through.
         */
        @Override
        public byte[] getCommandInput() throws NoTimestampAvailable
        {
            return getStartBytes(mGridLineConfig, mMedicDynamicBufferUploadConfig);
        }

        @Override
        public COMMAND_TYPE getCommandCode()
        {
            return COMMAND_TYPE.START;
        }

        @Override
        public boolean validateReturnMessage( byte[] msg )
        {
            return true;
        }

        /**
         * Requires the ECM to report started and its buffers to match the ones sent with START. A
         * null message fails.
         */
        @Override
        public boolean validateReturnMessage( ECMMessage msg )
        {
            if( msg != null && msg.isECMStarted() )
            {
                return isDynamicBufferMatching(msg, mMedicDynamicBufferUploadConfig);
            }
            return false;
        }

        /**
         * START allows 3 seconds, compared with 2 for the line map and 1 for STOP.
         */
        @Override
        public int getCommandTimeout()
        {
            return 3000; // 3 seconds
        }
    }
}
