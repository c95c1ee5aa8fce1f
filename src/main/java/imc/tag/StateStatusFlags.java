/*
 * Holds a snapshot of status flags reported by a tag: three device error flags, one command CRC
 * availability flag, and twelve flags about the outcome of the last command. Subclasses pass every
 * value through the protected constructor and report their format through getVersion. The fields
 * are set only in the constructor and read back by one getter each. Because the class is
 * Serializable, these private fields make up its default serialized form.
 */
package imc.tag;

import java.io.Serializable;

public abstract class StateStatusFlags implements Serializable {

    /**
     * Takes sixteen booleans by position, in the same order as the field declarations. The
     * compiler cannot catch two swapped arguments, so check call sites against this order.
     */
    protected StateStatusFlags(
            boolean heartBeatNotStartedError,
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
        // Each assignment maps one parameter to one field; adding a flag means adding a parameter,
        // an assignment, a field and a getter in step.
        mHeartBeatNotStartedError = heartBeatNotStartedError;
        mPFMOpcodeMD2FailedError = PFMOpcodeMD2FailedError;
        mHLVDMinVDDReachedError = HLVDMinVDDReachedError;
        mCommandCRCAvailable = commandCRCAvailable;
        mLastCommandCRCFailedError = lastCommandCRCFailedError;
        mLastCommandFormatFailedError = lastCommandFormatFailedError;
        mLastCommandMaxByteCountReached = lastCommandMaxByteCountReached;
        mLastCommandTagIDMismatchError = lastCommandTagIDMismatchError;
        mLastCommandStateError = lastCommandStateError;
        mLastCommandInputNotValidError = lastCommandInputNotValidError;
        mLastCommandTagNotAuthorizedError = lastCommandTagNotAuthorizedError;
        mLastCommandTagNotAuthenticatedError = lastCommandTagNotAuthenticatedError;
        mLastCommandNotStartedMaxUseCountError = lastCommandNotStartedMaxUseCountError;
        mLastCommandNotStartedMaxTotalEventCountError = lastCommandNotStartedMaxTotalEventCountError;
        mLastCommandNotStartedMaxActiveMinuteCountError = lastCommandNotStartedMaxActiveMinuteCountError;
        mLastCommandNotStartedQANotPassed = lastCommandNotStartedQANotPassed;
    }

    /**
     * Each concrete subclass supplies its own version number; the base class stores none.
     */
    public abstract int getVersion();

    /**
     * Every getter returns the value fixed at construction; with no setters, a new reading needs a
     * new instance.
     */
    public boolean isLastCommandCRCFailedErrorPresent() {
        return mLastCommandCRCFailedError;
    }

    public boolean isLastCommandFormatFailedErrorPresent() {
        return mLastCommandFormatFailedError;
    }

    public boolean isLastCommandMaxByteCountReachedPresent() {
        return mLastCommandMaxByteCountReached;
    }

    public boolean isLastCommandTagIDMismatchErrorPresent() {
        return mLastCommandTagIDMismatchError;
    }

    public boolean isLastCommandStateErrorPresent() {
        return mLastCommandStateError;
    }

    public boolean isLastCommandInputNotValidErrorPresent() {
        return mLastCommandInputNotValidError;
    }

    public boolean isLastCommandTagNotAuthorizedErrorPresent() {
        return mLastCommandTagNotAuthorizedError;
    }

    public boolean isLastCommandTagNotAuthenticatedErrorPresent() {
        return mLastCommandTagNotAuthenticatedError;
    }

    /**
     * Each of the four NotStarted flags has its own field, so any combination of them can be true
     * at once.
     */
    public boolean isLastCommandNotStartedMaxUseCountErrorPresent() {
        return mLastCommandNotStartedMaxUseCountError;
    }

    public boolean isLastCommandNotStartedMaxTotalEventCountErrorPresent() {
        return mLastCommandNotStartedMaxTotalEventCountError;
    }

    public boolean isLastCommandNotStartedMaxActiveMinuteCountErrorPresent() {
        return mLastCommandNotStartedMaxActiveMinuteCountError;
    }

    /**
     * The getter name ends in ErrorPresent, but the field behind it is
     * mLastCommandNotStartedQANotPassed.
     */
    public boolean isLastCommandNotStartedQANotPassedErrorPresent() {
        return mLastCommandNotStartedQANotPassed;
    }

    public boolean isHeartBeatNotStartedErrorPresent() {
        return mHeartBeatNotStartedError;
    }

    public boolean isPFMOpcodeMD2FailedErrorPresent() {
        return mPFMOpcodeMD2FailedError;
    }

    public boolean isHLVDMinVDDReachedErrorPresent() {
        return mHLVDMinVDDReachedError;
    }

    /**
     * Reports availability rather than an error, so true here does not mean a fault.
     */
    public boolean isCommandCRCAvailable() {
        return mCommandCRCAvailable;
    }

    /** Boolean Errors */
    private boolean mHeartBeatNotStartedError;
    private boolean mPFMOpcodeMD2FailedError;
    private boolean mHLVDMinVDDReachedError;

    /** Availability / Info Flags */
    private boolean mCommandCRCAvailable;

    /** Boolean Events, Last Command */
    private boolean mLastCommandCRCFailedError;
    private boolean mLastCommandFormatFailedError;
    private boolean mLastCommandMaxByteCountReached;

    private boolean mLastCommandTagIDMismatchError;
    private boolean mLastCommandStateError;
    private boolean mLastCommandInputNotValidError;

    private boolean mLastCommandTagNotAuthorizedError;
    private boolean mLastCommandTagNotAuthenticatedError;

    /**
     * Renaming or removing any of these fields changes the default serialized form of instances.
     */
    private boolean mLastCommandNotStartedMaxUseCountError;
    private boolean mLastCommandNotStartedMaxTotalEventCountError;
    private boolean mLastCommandNotStartedMaxActiveMinuteCountError;
    private boolean mLastCommandNotStartedQANotPassed;
}
