/*
 * Holds an ECap tag's start mode, event filter period and option flags, which are fixed at
 * construction, with helpers that read the mode as text or as booleans.
 */
package imc.tag;

import java.io.Serializable;

public class ECapConfiguration implements Serializable {
	public static final int COMMAND_START_MODE = 0;
	public static final int BUTTON_START_MODE = 1;

	private int mStartMode;
	private int mEventFilterMinutes;
	private boolean mRecordClosingEventsEnabled;
	private boolean mForceStartWithCapOnBottleEnable;
	private boolean mStartedWithBuffer;

	/**
	 * Protected, so only code in the same package or a subclass can create instances.
	 */
	protected ECapConfiguration(int startMode, int eventFilterMinutes, boolean recordClosingEventsEnabled,
			boolean forceStartWithCapOnBottleEnable, boolean startedWithBuffer) {
		this.mStartMode = startMode;
		this.mEventFilterMinutes = eventFilterMinutes;
		this.mRecordClosingEventsEnabled = recordClosingEventsEnabled;
		this.mForceStartWithCapOnBottleEnable = forceStartWithCapOnBottleEnable;
		this.mStartedWithBuffer = startedWithBuffer; 
	}

	/**
	 * Modes other than 0 and 1 give N/A, and in that case IsCommandStartModeEnabled and
	 * IsButtonStartModeEnabled both return false.
	 */
	public String GetStartModeStr() {
		if (mStartMode == COMMAND_START_MODE) {
			return "Command";
		} else if (mStartMode == BUTTON_START_MODE) {
			return "Button";
		} else {
			return "N/A";
		}
	}

	public int GetStartMode() {
		return mStartMode;
	}

	public int GetEventFilterMinutes() {
		return mEventFilterMinutes;
	}

	public boolean IsCommandStartModeEnabled() {
		return mStartMode == COMMAND_START_MODE;
	}

	public boolean IsButtonStartModeEnabled() {
		return mStartMode == BUTTON_START_MODE;
	}

	public boolean IsRecordingCloseEventsEnabled() {
		return mRecordClosingEventsEnabled;
	}

	public boolean IsForceStartWithCapoOnBottleEnabled() {
		return mForceStartWithCapOnBottleEnable;
	}
	
	public boolean IsStartedWithBuffers() {
		return mStartedWithBuffer;
	}

	/**
	 * Always returns 0; no field affects it.
	 */
	public int GetVersion() {
		return 0;
	}
}
