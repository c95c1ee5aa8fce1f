/*
 * Serializable bean for one patient, study and site membership; every field starts null and is set
 * only through its setter, with no checks.
 */
package imc.cloud.api;

import java.io.Serializable;

/**
 * One participant membership of a subject: the patient and the study and site it belongs to.
 */
public class Patient implements Serializable
{
	/**
	 * A fixed version lets serialized copies be read back while the fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String mPatientID;
	private String mPatientRef;
	private String mStudyID;
	private String mStudyName;
	private String mSiteID;
	private String mSiteName;
	/**
	 * The time zone is kept as the raw string it was given and is never parsed here.
	 */
	private String mTimeZone;

	public String getPatientID()
	{
		return mPatientID;
	}

	public void setPatientID(String patientID)
	{
		mPatientID = patientID;
	}

	public String getPatientRef()
	{
		return mPatientRef;
	}

	public void setPatientRef(String patientRef)
	{
		mPatientRef = patientRef;
	}

	public String getStudyID()
	{
		return mStudyID;
	}

	public void setStudyID(String studyID)
	{
		mStudyID = studyID;
	}

	public String getStudyName()
	{
		return mStudyName;
	}

	public void setStudyName(String studyName)
	{
		mStudyName = studyName;
	}

	public String getSiteID()
	{
		return mSiteID;
	}

	public void setSiteID(String siteID)
	{
		mSiteID = siteID;
	}

	public String getSiteName()
	{
		return mSiteName;
	}

	public void setSiteName(String siteName)
	{
		mSiteName = siteName;
	}

	public String getTimeZone()
	{
		return mTimeZone;
	}

	public void setTimeZone(String timeZone)
	{
		mTimeZone = timeZone;
	}
}
