/*
 * Command layer over the NFC activity. Each tag read reaches displayMessage, which builds a
 * TagCommandInterface for that tag through TagCommandFactory and keeps it in mCurrentTagMessage.
 * The start, stop, upload and echo methods put their arguments into a map keyed by
 * TagCommandInterface constants, then ask that interface for a CommandMessage of the matching
 * COMMAND_TYPE. They run it through runCommand inside a CommandProcessor. Until a tag has been
 * read, or after the factory rejected one, mCurrentTagMessage is null and every command method
 * does nothing.
 */
package com.nortafen.lib.medicnfc;

import imc.command.COMMAND_TYPE;
import imc.command.CommandMessage;
import imc.command.GridLineConfiguration;
import imc.command.MedicDynamicBufferUploadData;
import imc.command.TagCommandFactory;
import imc.command.TagCommandInterface;
import imc.command.exception.ECMCommandNotSupportedException;
import imc.exception.InvalidTagException;
import imc.tag.ECMMessage;
import imc.tag.utils.AppUtils;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class MedicCommandAppCompalActivity extends MedicAppCompatActivity implements TagCommandListener {

    // ---------------- commands ----------------------

    private TagCommandInterface mCurrentTagMessage = null;
    /**
     * An unsupported command only prints its stack trace. command stays null, so nothing runs and
     * no listener is told; every command method below follows the same pattern. The cap flag is
     * boxed because the map holds Objects.
     */
    public void startCommand(GridLineConfiguration gridLineConfiguration, MedicDynamicBufferUploadData newMultibufferStart, boolean withCapOnBottle ) {
        if (mCurrentTagMessage != null) {
            CommandMessage command = null;
            try {
                HashMap<String, Object> commandArgument = new HashMap<String, Object>();
                commandArgument.put(TagCommandInterface.GRID_LINE_CONFIGURATION, gridLineConfiguration);
                commandArgument.put(TagCommandInterface.DYNAMIC_BUFFERS, newMultibufferStart);
                commandArgument.put(TagCommandInterface.WITH_CAP_ON_BOTTLE, Boolean.valueOf(withCapOnBottle));

                command = mCurrentTagMessage.getCommandMessage(COMMAND_TYPE.START, commandArgument);
            } catch (ECMCommandNotSupportedException e) {
                e.printStackTrace();
            }
            if (command != null) {
                runCommand(new CommandProcessor(this, command, true));
            }
        }
    }




    /**
     * Stop takes only the dynamic-buffer data and no grid configuration.
     */
    public void stopCommand(MedicDynamicBufferUploadData newMultibufferStop) {
        if (mCurrentTagMessage != null) {
            CommandMessage command = null;
            try {
                HashMap<String, Object> commandArgument = new HashMap<String, Object>();
                commandArgument.put(TagCommandInterface.DYNAMIC_BUFFERS, newMultibufferStop);

                command = mCurrentTagMessage.getCommandMessage(COMMAND_TYPE.STOP, commandArgument);
            } catch (ECMCommandNotSupportedException e) {
                e.printStackTrace();
            }
            if (command != null) {
                runCommand(new CommandProcessor(this, command, true));
            }
        }
    }

    /**
     * Puts the eleven strings, in order, into MedicDynamicBufferUploadData. qaPassedOnly is passed
     * on as is, null included.
     */
    public void uploadMultibuffer(String userName, String operatorName, String line, String lotNumber, String productName,
                                     String productCode, String troleyNameOrId,
                                     String rackNameOrId, String serialNumber, String qrCode, String userProvider, Boolean qaPassedOnly) {
        uploadMultibuffer(new MedicDynamicBufferUploadData(userName, operatorName, line, lotNumber, productName, productCode, troleyNameOrId, rackNameOrId, serialNumber, qrCode, userProvider), qaPassedOnly);
    }

    public void uploadMultibuffer(MedicDynamicBufferUploadData newMultibuffer, Boolean qaPassedOnly) {
        if (mCurrentTagMessage != null) {
            CommandMessage command = null;
            try {
                HashMap<String, Object> commandArgument = new HashMap<String, Object>();
                commandArgument.put(TagCommandInterface.DYNAMIC_BUFFERS, newMultibuffer);
                commandArgument.put(TagCommandInterface.QA_PASSED_ALLOWED_ONLY, qaPassedOnly);
                command = mCurrentTagMessage.getCommandMessage(COMMAND_TYPE.UPLOAD_MULTI_BUFFER, commandArgument);
            } catch (ECMCommandNotSupportedException e) {
                e.printStackTrace();
            }
            if (command != null) {
                runCommand(new CommandProcessor(this, command, true));
            }
        }
    }

    /**
     * Always sets TEST_GRID_LINE_CONFIGURATION to true, so every upload from here carries the test
     * flag.
     */
    public void uploadGridLineConfiguration(GridLineConfiguration gridLineConfiguration) {
        if (mCurrentTagMessage != null){
            CommandMessage command = null;
            try {
                HashMap<String, Object> commandArgument = new HashMap<String, Object>();
                commandArgument.put(TagCommandInterface.GRID_LINE_CONFIGURATION, gridLineConfiguration);
                commandArgument.put(TagCommandInterface.TEST_GRID_LINE_CONFIGURATION, true);

                command = mCurrentTagMessage.getCommandMessage(COMMAND_TYPE.UPLOAD_LINE_MAP_CONFIGURATION, commandArgument);
            } catch (ECMCommandNotSupportedException e) {
                e.printStackTrace();
            }
            if (command != null) {
                runCommand(new CommandProcessor(this, command, true));
            }
        }
    }

    /**
     * Echo is the only command whose CommandProcessor gets false as its third argument.
     */
    public void echoCommand(byte[] echoBuffer) {
        if (mCurrentTagMessage != null) {
            CommandMessage command = null;
            try {
                HashMap<String, Object> commandArgument = new HashMap<String, Object>();
                commandArgument.put(TagCommandInterface.ECHO_BYTES, echoBuffer);
                command = mCurrentTagMessage.getCommandMessage(COMMAND_TYPE.ECHO, commandArgument);
            } catch (ECMCommandNotSupportedException e) {
                e.printStackTrace();
            }
            if (command != null) {
                runCommand(new CommandProcessor(this, command, false));
            }
        }
    }

    public MedicCommandAppCompalActivity() {
        super();
    }

    /**
     * Declared final, so subclasses react through commandResultMessage instead of overriding this.
     * errorCode is the result of the read itself, while errCode tells whether a command interface
     * could be built, using the reader time from AppUtils. A tag the factory rejects gives
     * COMMAND_INCOMPATIBLE_TAG_PRODUCT_PROTOCOL_FAILURE and disables commands. A null tag is
     * ignored and leaves the previous interface in place.
     */
    @Override
    public final void displayMessage(ErrorCode errorCode, JSONObject logData, ECMMessage medicTag)
    {
        ErrorCode errCode = ErrorCode.NO_ERROR;
        if (medicTag != null) {
            try {
                TagCommandFactory tagCommandFactory = TagCommandFactory.getInstance();
                mCurrentTagMessage = tagCommandFactory.getMedicTagCommandInterface(medicTag, AppUtils.getReaderTime());
            } catch (InvalidTagException e) {
                mCurrentTagMessage = null;
                errCode = ErrorCode.COMMAND_INCOMPATIBLE_TAG_PRODUCT_PROTOCOL_FAILURE;
            }
            commandResultMessage(errorCode, errCode, logData, medicTag);
        }
    }


}
