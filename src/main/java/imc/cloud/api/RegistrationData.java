/*
 * Serializable base for a registered member's profile: member type, email, member name,
 * organization and a pending password-change flag, with subclasses supplying the study and site
 * lists. It also decides whether the user is in "go-mode". It does this by asking RESTAPIG2 for
 * the view mode of a project ID, which it picks according to the concrete subclass.
 */
package imc.cloud.api;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public abstract class RegistrationData implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String mEmailAddress;
	private String mOrganizationName;
	private String mMemberName;
	private MemberType mMemberType;
	/**
	 * Set by the constructor and cleared only by passwordUpdated; nothing here sets it back to
	 * true.
	 */
	private boolean mChangePassword;
	
	public RegistrationData(MemberType memberType, String emailAddress, String memberName, String organizationName, boolean changePasswd)
	{
		mMemberType = memberType;
		mEmailAddress = emailAddress;
		mMemberName = memberName;
		mOrganizationName = organizationName;
		mChangePassword = changePasswd;
	}
	
	public abstract String getStudyID(Context context);

	public abstract ArrayList<String> getListOfStudies();

	public abstract ArrayList<String> getListOfSites(String studyID);
	
	public String getOrganizationName()
	{
		return mOrganizationName;
	}
	
	public String getMemberName()
	{
		return mMemberName;
	}

	public MemberType getMemberType()
	{
		return mMemberType;
	}

	public String getEmailAddress()
	{
		return mEmailAddress;
	}
	
	public boolean isChangePassword()
	{
		return mChangePassword;
	}
	
	public void passwordUpdated()
	{
		mChangePassword = false;
	}

	// Models stuff
	public static final int MODEL_VERSION = 0;

	// Custom serialization logic
	private void writeObject(ObjectOutputStream output) throws IOException
	{
		// Writes the default fields first, then MODEL_VERSION as an extra object in the stream;
		// readObject restores only the default fields.
		output.defaultWriteObject();
		output.writeObject(MODEL_VERSION);
	}

	// Custom deserialization logic
	private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException
	{
		input.defaultReadObject();
	}

	public boolean isCertiScanGoUser(Context context) {
		// A user is in go mode when the view mode of its study (or site) is "go-mode"
		if (this instanceof SubjectRegistrationData) {
			// For a subject, the selected patient's study ID is tried first. When it is non-empty,
			// its view mode alone decides and the site is never checked, so a study in any other
			// mode gives false even if the site is in go-mode.
			SubjectRegistrationData data = (SubjectRegistrationData)this;
			String studyID = data.getStudyID();
			if ((studyID != null) && (!studyID.isEmpty())) {
				String viewMode = RESTAPIG2.getProjectViewModeByProjectID(studyID);
				if ((viewMode != null) && (!viewMode.isEmpty())) {
					return (viewMode.equals("go-mode"));
				}
				else
				{
					return false;
				}
			}
			// Reached only when the study ID is null or empty.
			String siteID = data.getSiteID();
			if ((siteID != null) && (!siteID.isEmpty())) {
				String viewMode = RESTAPIG2.getProjectViewModeByProjectID(siteID);
				if ((viewMode != null) && (!viewMode.isEmpty())) {
					return (viewMode.equals("go-mode"));
				}
				else
				{
					return false;
				}
			}
		}
		else if (this instanceof MonitorRegistrationData) {
			// For monitors the site is not consulted, and a null or empty study ID gives false.
			MonitorRegistrationData data = (MonitorRegistrationData) this;
			String studyID = data.getStudyID(context);
			if ((studyID != null) && (!studyID.isEmpty())) {
				// For monitors, only the study view mode is checked and it must be exactly go-mode.
				String viewMode = RESTAPIG2.getProjectViewModeByProjectID(studyID);
				if ((viewMode != null) && (viewMode.equals("go-mode"))) {
					return true;
				}
			}
		}
		// Any other subclass, or a subject with neither a study ID nor a site ID, counts as not in
		// go-mode.
		return false;
	}

}
