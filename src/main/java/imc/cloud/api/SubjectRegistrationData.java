/*
 * Subject-side registration data holding one or more patients keyed by patient ID, plus one
 * selected patient through which the study, site, subject, time-zone and name getters answer. Both
 * constructors fill the map and then call setDefaultSelectedPatient, so a patient is selected
 * whenever the map is non-empty. Study and site lists are built from all patients, while setStudy
 * moves the selection to a patient in a given study.
 */
package imc.cloud.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubjectRegistrationData extends RegistrationData
{
	private String selectedPatientID;
	/**
	 * Keyed by patient ID; a second patient with the same ID replaces the first.
	 */
	private HashMap<String, Patient> patientMap = new HashMap<String, Patient>();
	private StudyOptions mStudyOptions;
	
	public SubjectRegistrationData(MemberType memberType,
			String emailAddress,
			String memberName,
			String organizationName,
			boolean changePassword,
			String patientID,
			String studyID,
			String siteID,
			String timeZone,
			StudyOptions studyOptions)
	{
		super(memberType, emailAddress, memberName, organizationName, changePassword);
		//Setup the Patient
		Patient myPatient = new Patient();
		myPatient.setPatientID(patientID);
		myPatient.setStudyID(studyID);
		myPatient.setSiteID(siteID);
		myPatient.setTimeZone(timeZone);
		// The selection is set to this patient directly, so the default-selection step that
		// follows keeps it.
		patientMap.put(patientID, myPatient);
		this.selectedPatientID = patientID;
		mStudyOptions = studyOptions;
		setDefaultSelectedPatient();
	}
	
	public SubjectRegistrationData(MemberType memberType,
			String emailAddress,
			String memberName,
			String organizationName,
			boolean changePassword,
			StudyOptions studyOptions,
			List<Patient> patients)
	{
		super(memberType, emailAddress, memberName, organizationName, changePassword);
		mStudyOptions = studyOptions;
		if (patients != null)
		{
			for (Patient patient: patients)
			{
				patientMap.put(patient.getPatientID(), patient);
			}
		}
		// With no selection yet, the first patient in HashMap iteration order is chosen, which
		// need not be the first list element; a null or empty list leaves nothing selected.
		setDefaultSelectedPatient();
	}
	
	public List<Patient> getAllPatients()
	{
		List<Patient> list = new ArrayList<Patient>();
		list.addAll(patientMap.values());
		return list;
	}
	
	public List<String> getAllPatientID()
	{
		List<String> list = new ArrayList<String>();
		list.addAll(patientMap.keySet());
		return list;
	}
	
	/**
	 * The ID is not checked against the map; an unknown ID makes every getter below return null.
	 */
	public void setSelectedPatient(String patientID)
	{
		this.selectedPatientID = patientID;
	}
	
	public Patient getSelectedPatient()
	{
		Patient result = null;
		if (this.selectedPatientID != null)
		{
			result = patientMap.get(this.selectedPatientID);
		}
		return result;
	}

	public void setDefaultSelectedPatient()
	{
		Patient preselected = getSelectedPatient();
		if (preselected == null)
		{
			List<Patient> allPatients = getAllPatients();
			if ((allPatients != null) && (allPatients.size() > 0))
			{
				Patient defaultPatient = allPatients.get(0);
				setSelectedPatient(defaultPatient.getPatientID());
			}
		}
	}

	@Override
	public String getStudyID(Context context) {
		return getStudyID();
	}

	public String getStudyID()
	{
		String result = null;
		Patient patient = getSelectedPatient();
		if (patient != null)
		{
			result = patient.getStudyID();
		}
		return result;
	}

	/**
	 * Returns the non-null site ID of each patient in the given study, duplicates included; a null
	 * study gives an empty list.
	 */
	@Override
	public ArrayList<String> getListOfSites(String studyID) {
		ArrayList<String> result = new ArrayList<String>();

		if (studyID != null) {
			for (Patient patient: getAllPatients())
			{
				if ((studyID.equals(patient.getStudyID())) && (patient.getSiteID() != null))
				{
					result.add(patient.getSiteID());
				}
			}
		}

		return result;
	}

	public void setStudy(String studyID)
	{
		if (studyID != null)
		{
			for (Patient patient: getAllPatients())
			{
				// The loop does not stop at a match, so with several patients in the study the
				// last one in map order ends up selected; with no match the selection stays as it
				// was.
				if (studyID.equals(patient.getStudyID()))
				{
					selectedPatientID = patient.getPatientID();
				}
			}
		}
	}
	
	public String getSubjectID()
	{
		String result = null;
		Patient patient = getSelectedPatient();
		if (patient != null)
		{
			result = patient.getPatientID();
		}
		return result;
	}
	
	public String getSiteID()
	{
		String result = null;
		Patient patient = getSelectedPatient();
		if (patient != null)
		{
			result = patient.getSiteID();
		}
		return result;
	}
	
	public String getTimeZone()
	{
		String result = null;
		Patient patient = getSelectedPatient();
		if (patient != null)
		{
			result = patient.getTimeZone();
		}
		return result;
	}

	public StudyOptions getStudyOptions()
	{
		return mStudyOptions;
	}
	
	public String getSubjectRef()
	{
		String result = null;
		Patient patient = getSelectedPatient();
		if (patient != null)
		{
			result = patient.getPatientRef();
		}
		return result;
	}
	
	public String getSiteName()
	{
		String result = null;
		Patient patient = getSelectedPatient();
		if (patient != null)
		{
			result = patient.getSiteName();
		}
		return result;
	}
	
	public String getStudyName()
	{
		String result = null;
		Patient patient = getSelectedPatient();
		if (patient != null)
		{
			result = patient.getStudyName();
		}
		return result;
	}

	@Override
	public ArrayList<String> getListOfStudies() {
		ArrayList<String> result = new ArrayList<String>();
		// A study ID repeats once for each patient in it, and the order follows the map.
		for (Patient patient: getAllPatients())
		{
			if (patient.getStudyID() != null) {
				result.add(patient.getStudyID());
			}
		}
		return result;
	}
}
