package imc.cloud.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registration data for a monitor Member.
 * 
 */
public class MonitorRegistrationData extends RegistrationData
{
	/** Provider name to provider ID. */
	private Map<String, String> mProviderIDMap;
	
	/** Provider name to provider reference. */
	private Map<String, String> mProviderRefMap;
	
	private static final String SAVED_STUDY_KEY = "saved_registration_study";	
	private static final String SAVED_REGISTRATION_DATA_KEY = "saved_registration_data";
	
	public String getProviderRef( String providerName )
	{		
		// Only the eight-argument constructor sets the provider maps. After the six-argument one
		// they are null and these lookups throw NullPointerException.
		return mProviderRefMap.get( providerName );
	}

	public String getProviderID( String providerName )
	{
		return mProviderIDMap.get( providerName );
	}
	
	/**
	 * Both constructors replace this with their sites argument, so a null argument makes the study
	 * and site lookups throw.
	 */
	private HashMap<String, HashMap<String, String>> mStudySitesList = new HashMap<String, HashMap<String, String>>();
	
	@Override
	public ArrayList<String> getListOfStudies() 
	{
		// Returns a copy, so callers cannot alter the map. The order follows HashMap and is
		// unspecified.
		return new ArrayList<String>( mStudySitesList.keySet() );
    }

	@Override
	public ArrayList<String> getListOfSites(String studyName)
	{
		if (studyName == null || studyName.isEmpty() || !mStudySitesList.containsKey(studyName))
			return new ArrayList<String>();
		
		return new ArrayList<String>(mStudySitesList.get( studyName ).keySet());
	}

	public String getTimeZone(String studyName, String siteName)
	{
		// Returns null when either the study or the site is unknown.
		if( mStudySitesList.containsKey( studyName ) && mStudySitesList.get(studyName).containsKey( siteName ))
		{
			return mStudySitesList.get( studyName ).get( siteName );
		}
		
		return null;
	}

	public void clearStudySite(Context context) 
	{
		if (context == null)
		{
			return;
		}
		
		// Mode 0 is MODE_PRIVATE. commit() writes synchronously on the calling thread.
		SharedPreferences.Editor regPrefs = context.getSharedPreferences( SAVED_REGISTRATION_DATA_KEY, 0 ).edit();

		// After removal, getStudyID returns null until setStudy or setStudySite runs again.
		regPrefs.remove(SAVED_STUDY_KEY);
		regPrefs.commit();
	}

	public void setStudy(Context context, String value) 
	{
		if (context == null)
		{
			return;
		}
		
		SharedPreferences.Editor regPrefs = context.getSharedPreferences( SAVED_REGISTRATION_DATA_KEY, 0 ).edit();
		regPrefs.putString( SAVED_STUDY_KEY, value );
		regPrefs.commit();
	}

	public void setStudySite(Context context, String value) 
	{
		if (context == null)
		{
			return;
		}
		
		SharedPreferences.Editor regPrefs = context.getSharedPreferences( SAVED_REGISTRATION_DATA_KEY, 0 ).edit();

		// Writes to the same key as setStudy, so getStudyID returns whichever of the two was
		// called last.
		regPrefs.putString( SAVED_STUDY_KEY, value );
		regPrefs.commit();
	}

	@Override
	public String getStudyID(Context context) 
	{
		String savedStudy = null;
		
		if (context == null)
		{
			return savedStudy;
		}
		
		SharedPreferences userSharedPreferences = context.getSharedPreferences( SAVED_REGISTRATION_DATA_KEY, 0 );
				
		// A null context or an absent key both yield null.
		if( userSharedPreferences.contains(SAVED_STUDY_KEY) )
		{
			savedStudy = userSharedPreferences.getString(SAVED_STUDY_KEY, null);			
		}
				
		return savedStudy;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param level The member type.
	 * @param firstName The member's first name.
	 * @param lastName The member's last name.
	 * @param apiID The member's API ID.
	 * @param isAccountLinked Is the account attached to a cloud account.
	 * @param sites Study name to a map of site name and time zone.
	 */
	public MonitorRegistrationData( MemberType level, String firstName, String lastName, String apiID, boolean isAccountLinked, HashMap<String, HashMap<String, String>> sites )
	{
		super( level, firstName, lastName, apiID, isAccountLinked );		
		mStudySitesList = sites;
	}	
	
	/**
	 * Constructor.
	 * 
	 * @param level The member type.
	 * @param firstName The member's first name.
	 * @param lastName The member's last name.
	 * @param apiID The member's API ID.
	 * @param isAccountLinked Is the account attached to a cloud account.
	 * @param sites Study name to a map of site name and time zone.
	 * @param providerIDMap Provider name to provider ID.
	 * @param providerRefMap Provider name to provider reference.
	 */
	public MonitorRegistrationData( MemberType level, String firstName, String lastName, String apiID, boolean isAccountLinked, HashMap<String, HashMap<String, String>> sites, Map<String, String> providerIDMap, Map<String, String> providerRefMap )
	{
		super( level, firstName, lastName, apiID, isAccountLinked );	
		mProviderIDMap = providerIDMap;
		mProviderRefMap =  providerRefMap;
		mStudySitesList = sites;
	}

	public boolean isSiteStudyWithMember(String siteName, String studyName)
	{
		// Null names always give false, even if the map has a null key.
		if (siteName == null || studyName == null)
			return false;
		
		if( mStudySitesList.containsKey( studyName ) && mStudySitesList.get(studyName).containsKey( siteName ))
			return true;
		else
			return false;
	}
}
