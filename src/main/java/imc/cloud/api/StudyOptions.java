/*
 * Serializable per-study switches: whether package location tracking is enforced, whether subject
 * IDs may be typed in manually, and whether client-side tag-to-subject mapping is used. The first
 * two have getters and setters; the third is fixed at construction.
 */
package imc.cloud.api;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class StudyOptions implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private boolean mEnforcePackageLocationTracking;
	private boolean mAllowManualSubjectIDEntry;
	private boolean mUseClientTagSubjectMapping;

	public StudyOptions(boolean enforcePackageLocationTracking, boolean allowManualSubjectIDEntry)
	{
		// The two-argument form leaves client tag-to-subject mapping off.
		this(enforcePackageLocationTracking, allowManualSubjectIDEntry, false);
	}

	public StudyOptions(boolean enforcePackageLocationTracking, boolean allowManualSubjectIDEntry, boolean useClientTagSubjectMapping)
	{
		mEnforcePackageLocationTracking = enforcePackageLocationTracking;
		mAllowManualSubjectIDEntry = allowManualSubjectIDEntry;
		mUseClientTagSubjectMapping = useClientTagSubjectMapping;
	}

	// Models stuff
	public static final int MODEL_VERSION = 0;

	// Custom serialization logic
	private void writeObject(ObjectOutputStream output) throws IOException
	{
		// MODEL_VERSION is appended after the default fields; readObject restores only the default
		// fields.
		output.defaultWriteObject();
		output.writeObject(MODEL_VERSION);
	}

	// Custom deserialization logic
	private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException
	{
		input.defaultReadObject();
	}

	public boolean isEnforcePackageLocationTrackingEnabled()
	{
		return mEnforcePackageLocationTracking;
	}

	public boolean isAllowManualSubjectIDEntryEnabled() {
		return mAllowManualSubjectIDEntry;
	}

	public void setEnforcePackageLocationTracking(boolean enforcePackageLocationTracking) {
		mEnforcePackageLocationTracking = enforcePackageLocationTracking;
	}

	public void setAllowManualSubjectIDEntry(boolean allowManualSubjectIDEntry) {
		mAllowManualSubjectIDEntry = allowManualSubjectIDEntry;
	}
}
