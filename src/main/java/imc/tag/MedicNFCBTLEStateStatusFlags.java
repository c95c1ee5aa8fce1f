/*
 * Holds the decoded status bits of a Medic BTLE tag. Sixteen shared flags go to StateStatusFlags,
 * and three Medic-only bits are kept in private fields. The constructor sets them once, from the
 * same argument list that supplies the shared flags.
 */
package imc.tag;

/**
 * State and last-command flags of a Medic BTLE tag: the common flags plus three Medic status
 * bits (max lifetime events recorded, grid connection QA error on start, grid line configuration
 * not specified). The arguments follow MedicBTLEPayloadParser.getStateStatusFlags.
 */
public class MedicNFCBTLEStateStatusFlags extends StateStatusFlags {

    /**
     * The three Medic-only bits, in the order they arrive in the constructor's argument list.
     */
    private boolean mMaxLifetimeEventsRecorded;
    private boolean mGridConnectionQAOnStartError;
    private boolean mGridLineConfigurationNotSpecified;

    /**
     * Argument order differs from the ECap variant. Here the three Medic bits come after
     * HLVDMinVDDReachedError and before commandCRCAvailable, so a caller must follow this list and
     * not the ECap one. Every parameter is a boolean, so a misplaced argument is not caught at
     * compile time.
     */
    protected MedicNFCBTLEStateStatusFlags(
            boolean heartBeatNotStartedError,
            boolean PFMOpcodeMD2FailedError,
            boolean HLVDMinVDDReachedError,
            boolean maxLifetimeEventsRecorded,
            boolean gridConnectionQAOnStartError,
            boolean gridLineConfigurationNotSpecified,
            boolean commandCRCAvailable,
            boolean lastCommandCRCFailedError,
            boolean lastCommandFormatFailedError,
            boolean lastCommandMaxByteCountReached,
            boolean lastCommandTagIDMismatchError,
            boolean lastCommandStateError,
            boolean lastCommandInputNotValidError,
            boolean lastCommandTagNotAuthorizedError,
            boolean lastCommandTagNotAuthenticatedError,
            boolean lastCommandNotStartedMaxUseCountError,
            boolean lastCommandNotStartedMaxTotalEventCountError,
            boolean lastCommandNotStartedMaxActiveMinuteCountError,
            boolean lastCommandNotStartedQANotPassed) {
        // The three Medic bits, arguments four to six, are left out. The remaining sixteen go on
        // in the same relative order as the ECap variant passes them.
        super(heartBeatNotStartedError, PFMOpcodeMD2FailedError, HLVDMinVDDReachedError,
                commandCRCAvailable, lastCommandCRCFailedError, lastCommandFormatFailedError,
                lastCommandMaxByteCountReached, lastCommandTagIDMismatchError, lastCommandStateError,
                lastCommandInputNotValidError, lastCommandTagNotAuthorizedError,
                lastCommandTagNotAuthenticatedError, lastCommandNotStartedMaxUseCountError,
                lastCommandNotStartedMaxTotalEventCountError,
                lastCommandNotStartedMaxActiveMinuteCountError, lastCommandNotStartedQANotPassed);
        mMaxLifetimeEventsRecorded = maxLifetimeEventsRecorded;
        mGridConnectionQAOnStartError = gridConnectionQAOnStartError;
        mGridLineConfigurationNotSpecified = gridLineConfigurationNotSpecified;
    }

    /**
     * Returns 0 regardless of which flags are set.
     */
    @Override
    public int getVersion() {
        return 0;
    }
}
