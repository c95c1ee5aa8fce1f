/*
 * Holds the decoded status bits of an ECap BTLE tag. Sixteen shared flags go to the
 * StateStatusFlags constructor, and the cap-not-on-bottle start error is kept here and read back
 * through this class's own getter. Instances are built once with every bit fixed at construction.
 */
package imc.tag;

/**
 * State and last-command flags of an ECap BTLE tag: the common flags plus the cap-not-on-bottle
 * start error. The arguments follow ECapBTLEPayloadParser.getStateStatusFlags.
 */
public class ECapNFCBTLEStateStatusFlags extends StateStatusFlags {

    private boolean mCapNotOnBottleStartError;

    /**
     * Protected, so instances come from this package or subclasses. The ECap-only flag is the
     * second argument. Every other argument keeps its relative order, so swapping two adjacent
     * booleans still compiles but mislabels the bits.
     */
    protected ECapNFCBTLEStateStatusFlags(
            boolean heartBeatNotStartedError,
            boolean capNotOnBottleStartError,
            boolean PFMOpcodeMD2FailedError,
            boolean HLVDMinVDDReachedError,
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
        // capNotOnBottleStartError is left out here. In this constructor's list it sits between
        // heartBeatNotStartedError and PFMOpcodeMD2FailedError, which are the first two flags
        // handed on.
        super(heartBeatNotStartedError, PFMOpcodeMD2FailedError, HLVDMinVDDReachedError,
                commandCRCAvailable, lastCommandCRCFailedError, lastCommandFormatFailedError,
                lastCommandMaxByteCountReached, lastCommandTagIDMismatchError, lastCommandStateError,
                lastCommandInputNotValidError, lastCommandTagNotAuthorizedError,
                lastCommandTagNotAuthenticatedError, lastCommandNotStartedMaxUseCountError,
                lastCommandNotStartedMaxTotalEventCountError,
                lastCommandNotStartedMaxActiveMinuteCountError, lastCommandNotStartedQANotPassed);
        mCapNotOnBottleStartError = capNotOnBottleStartError;
    }

    /**
     * Returns 0 for every instance, whatever flags are set.
     */
    @Override
    public int getVersion() {
        return 0;
    }

    /**
     * Returns the value stored by the constructor, which is the only place the field is written.
     */
    public boolean isCapNotNotOnBottleStartErrorPresent() {
        return mCapNotOnBottleStartError;
    }
}
