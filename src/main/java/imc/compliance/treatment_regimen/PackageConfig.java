/*
 * Builds a package configuration from a loosely typed map by casting each entry to its expected
 * type: product, generic flag, dose count, aliases, image ID and a nested dose-configuration
 * table. Dose configurations are grouped by configuration ID, and each one holds rows keyed by
 * index plus a reverse map from line to index. Callers pick a configuration by ID or by matching
 * its row lines against a PackageDoseRegimen, and can compare a tag's line map with the
 * configuration's active rows. The row classes are inner classes, so each row looks up its
 * medication type through the enclosing regimen.
 */
package imc.compliance.treatment_regimen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Package configuration class that maps a given commodity ID (package id)
 * to a medication type
 *
 */
public class PackageConfig implements Serializable
{
	/**
	 * Replaced in the constructor by the aliases entry as given, so it is null when that entry is
	 * absent.
	 */
	private ArrayList<String> mAliases = new ArrayList<String>();
	private DoseConfigurations mMainDoseConfigurations = new DoseConfigurations();
	private String patientRegimenDBID="";
	private TreatmentRegimen mRegimen;
	private int mProduct;
	private boolean isPatientRegimen;
	private boolean mIsGeneric;
	private int mDoseCount;
	private String mImageId;
	private String packageType;


	private final static String ALIASES = "aliases";
	private final static String DOSE_CONFIG = "dose_conf";
	private final static String DOSE_COUNT = "dose_count";
	private final static String PRODUCT = "product";
	private final static String GENERIC = "generic";
	private final static String IMAGE_ID = "image_id";

	/**
	 * Outside the dose-config block, a value of the wrong type throws ClassCastException to the
	 * caller.
	 */
	@SuppressWarnings("unchecked")
	public PackageConfig(TreatmentRegimen a_Regimen,
						 Map<String, Object> a_Mappings,
						 boolean a_IsPatientRegimen,
						 String a_PatientRegimenDBID,
						 String a_PackageType)
	{
		mRegimen = a_Regimen;
		packageType = a_PackageType;
		// The product entry is required, because unboxing a null value throws
		// NullPointerException.
		mProduct = (Integer)a_Mappings.get(PRODUCT);
		isPatientRegimen=a_IsPatientRegimen;
		patientRegimenDBID = a_PatientRegimenDBID;
		

		// Generic
		if(a_Mappings.containsKey(GENERIC))
			mIsGeneric = (Integer)a_Mappings.get(GENERIC) != 0;
		else
			mIsGeneric = false;
		
		// An absent dose count is stored as -1.
		if(a_Mappings.containsKey(DOSE_COUNT))
			mDoseCount = (Integer)a_Mappings.get(DOSE_COUNT);
		else
			mDoseCount = -1;

		// Aliases
		mAliases = (ArrayList<String>)a_Mappings.get(ALIASES);
		
		// Dose Configurations
		try{
			// Expected shape: configuration ID maps to (index string maps to a row list of line,
			// indicator, group, label, window index string and active flag).
			HashMap<String, Object> a_DoseConfig = (HashMap<String, Object>)a_Mappings.get(DOSE_CONFIG);
			if(a_DoseConfig != null)
			for(Map.Entry<String, Object> a_DoseConfEntry : a_DoseConfig.entrySet())
			{
				// Get key of config and object of config values
				String a_ConfigID = a_DoseConfEntry.getKey();
				HashMap<String, Object> a_DoseConfInteger = (HashMap<String, Object>)a_DoseConfEntry.getValue();
				
				// A non-numeric index key or a mis-typed value throws an exception that the outer
				// catch swallows, which stops all further parsing but keeps the rows already
				// added.
				for(Map.Entry<String, Object> a_DoseConfRowEntry : a_DoseConfInteger.entrySet())
				{
					// Key in this case is the dose configuration index
					int a_Index = Integer.valueOf(a_DoseConfRowEntry.getKey());
					
					// Get array of values to store in row
					ArrayList<Object> a_Row = (ArrayList<Object>)a_DoseConfRowEntry.getValue();
					
					// Row values
					int a_Line = (Integer)a_Row.get(0);
					// The stored indicator is the row value passed through the regimen's
					// uniqueness helper with the patient-regimen flag and DB ID.
					String a_MedicationTypeIndicator = TreatmentRegimen.generateUniqueMedicationTypeIndicator((String)a_Row.get(1),isPatientRegimen,patientRegimenDBID);
					String a_group = ((String)a_Row.get(2));
					String a_label = ((String)a_Row.get(3));
					
					// We need to do this to explicitly map null values
					Integer a_WindowIndex = null;
					// Null or "--" means no window and leaves a_WindowIndex null.
					String a_WindowIndexStr = (String)a_Row.get(4);
					
					try
					{
						if(a_WindowIndexStr != null && !a_WindowIndexStr.contentEquals("--"))
							a_WindowIndex = Integer.valueOf(a_WindowIndexStr);
					}
					catch(NumberFormatException ex)
					{
						// A malformed window index is printed and treated as no window, and the
						// row is still added.
						ex.printStackTrace();
					}
					
					// Any positive integer marks the row active.
					boolean a_isActive = ((Integer)a_Row.get(5)) > 0;
					
					
					// Rows with the same configuration ID collect into one DoseConfiguration, and
					// a repeated index replaces the earlier row.
					mMainDoseConfigurations.add(a_ConfigID ,a_Index, a_Line, a_MedicationTypeIndicator, a_group, a_label, a_WindowIndex, a_isActive);
				}
			}
	
		}catch(NumberFormatException nfe){
			//package configuration does not contain dose config information. 
		}catch(ClassCastException cce){
			//package configuration does not contain dose config information. 
		}
		
		
		// Image id
		mImageId = (String)a_Mappings.get(IMAGE_ID);


	}

	public ArrayList<String> getAliases()
	{
		return mAliases;
	}

	public int getProduct()
	{
		return mProduct;
	}


	public boolean isGeneric()
	{
		return mIsGeneric;
	}


	public String getPackageType()
	{
		return packageType;
	}
	
	/**
	 * Copies into a new list whose order follows HashMap iteration.
	 */
	public List<DoseConfiguration> getAllDoseConfigs()
	{
		return new ArrayList<PackageConfig.DoseConfiguration>(mMainDoseConfigurations.mDoseConfigurations.values());
	}
	
	public DoseConfiguration getDoseConfiguration(PackageDoseRegimen a_Regimen)
	{
		// Just return first dose configuration with all lines matching
		for(String key : mMainDoseConfigurations.mDoseConfigurations.keySet())
		{
			DoseConfiguration a_Config = mMainDoseConfigurations.mDoseConfigurations.get(key);
			
			boolean a_IsMatch = true;
			
			for(Integer line : a_Config.mDoseConfiguration.keySet())
			{
				DoseConfigurationRow a_DoseConfigRow = a_Config.mDoseConfiguration.get(line);
				
				// Inactive rows are tested too, since compareLine sees only the line number.
				if(!a_Regimen.compareLine(a_DoseConfigRow.getLine()))
					a_IsMatch = false;
			}
			
			if(a_IsMatch)
				return a_Config;
		}
		
		return null;
	}

	
	public DoseConfiguration getDoseConfiguration(String a_CategoryName)
	{
		return mMainDoseConfigurations.getDoseConfiguration(a_CategoryName);
	}

	/**
	 * Inner class: each row holds its PackageConfig, whose regimen getMedicationType queries on
	 * each call.
	 */
	public class DoseConfigurationRow implements Serializable
	{

		private int mLine;
		private String mTypeIndicator;
		private Integer mWindowIndex;
		private String mGroup;
		private String mLabel;
		private boolean mActive;

		public DoseConfigurationRow(int a_Line, String a_MedicationTypeIndicator, String a_Group, String a_Label, Integer a_WindowIndex, boolean a_Active)
		{
			mLine = a_Line;
			mTypeIndicator = a_MedicationTypeIndicator;
			mGroup = a_Group;
			mLabel = a_Label;
			mWindowIndex = a_WindowIndex;
			mActive = a_Active;
		}
		
		public int getLine()
		{
			return mLine;
		}

		public String getMedicationTypeIndicator()
		{
			return mTypeIndicator;
		}

		public String getMedicationType()
		{
			return mRegimen.getMedicationType(mTypeIndicator);
		}
		
		public String getGroup()
		{
			return mGroup;
		}
		
		public String getLabel()
		{
			return mLabel;
		}

		public Integer getWindowIndex()
		{
			return mWindowIndex;
		}
		
		public boolean isActive()
		{
			return mActive;
		}


		/**
		 * Rows are equal when their line numbers match, whatever their other fields hold.
		 */
		public boolean equals(Object obj)
		{
			if(obj instanceof DoseConfigurationRow){
				DoseConfigurationRow doseConfig = (DoseConfigurationRow)obj;
				return this.mLine == doseConfig.mLine;
			}
			else{
				return super.equals(obj);
			}
		}
	}

	/**
	 * The regimen ID, timestamps and patient flag are not filled by parsing, so they keep their
	 * defaults until the setters run.
	 */
	public class DoseConfiguration implements Serializable
	{
		private HashMap<Integer, DoseConfigurationRow> mDoseConfiguration;
		private HashMap<Integer, Integer> mLineToIndexMap;
		private String regimenID;
		private long startTS;
		private long stopTS;
		private boolean isPatientRegimen;

		
		public long getStartTS() {
			return startTS;
		}

		public void setStartTS(long startTS) {
			this.startTS = startTS;
		}

		public long getStopTS() {
			return stopTS;
		}

		public void setStopTS(long stopTS) {
			this.stopTS = stopTS;
		}


		public DoseConfiguration()
		{
			mDoseConfiguration = new HashMap<Integer, DoseConfigurationRow>();
			mLineToIndexMap = new HashMap<Integer, Integer>();
		}

		/**
		 * Reusing a line repoints the line map to the newest index, while the older row stays
		 * under its own index.
		 */
		public void add(int a_Index, int a_Line, String a_MedicationTypeIndicator, String a_Group, String a_Label, Integer a_WindowIndex, boolean a_Active)
		{
			mDoseConfiguration.put(a_Index, new DoseConfigurationRow(a_Line, a_MedicationTypeIndicator, a_Group, a_Label, a_WindowIndex, a_Active));
			mLineToIndexMap.put(a_Line, a_Index);
		}

		public Integer getIndex(int a_Line)
		{
			return mLineToIndexMap.get(a_Line);
		}

		public DoseConfigurationRow getDoseConfigurationRow(int a_Index)
		{
			return mDoseConfiguration.get(a_Index);
		}
		
		public Collection<DoseConfigurationRow> getConfigurationLines()
		{
			return mDoseConfiguration.values();
		}

		public String getRegimenID() {
			return regimenID;
		}

		public void setRegimenID(String regimenID) {
			this.regimenID = regimenID;
		}

		public boolean isPatientRegimen() {
			return isPatientRegimen;
		}

		public void setPatientRegimen(boolean isPatientRegimen) {
			this.isPatientRegimen = isPatientRegimen;
		}
		
		/**
		 * Determines if the active lines are equal to the active lines contained within this
		 * DoseConfiguration. 
		 * 
		 * @param a_LineMap The line map obtained from the tag
		 * 
		 * @return true if the line maps are equal, otherwise false (also when a_LineMap is null)
		 */
		public boolean isActiveLineMapEqual(Map<Integer, Integer> a_LineMap)
		{
			if (a_LineMap == null)
				return false;
			
			boolean isEqual;
			
			// The tag's line map, reduced to the entries whose value is 1.
			HashMap<Integer, Integer> activeLineMap = getActiveLineMap(a_LineMap);
			
			int activeRowCount = 0;
			for (DoseConfigurationRow a_Row : mDoseConfiguration.values()) {
				if (a_Row.isActive())
					activeRowCount++;
			}
			
			if (activeLineMap.size() != activeRowCount)
				isEqual = false;
			else {
				isEqual = true;

				for (DoseConfigurationRow a_DoseConfigRow : mDoseConfiguration.values()) {
					if (a_DoseConfigRow.isActive() && !activeLineMap.containsKey(a_DoseConfigRow.getLine())) {
						isEqual = false;
						break;
					}
				}
			}

			return isEqual;
		}
		
		/**
		 * Returns a HashMap<Integer, Integer> of the active line map given
		 * the original line map.
		 * 
		 * @param a_LineMap
		 * 
		 * @return The line map containing only active lines
		 */
		public HashMap<Integer, Integer> getActiveLineMap(Map<Integer, Integer> a_LineMap)
		{
			// Always a new map; null input gives an empty one.
			HashMap<Integer, Integer> activeLineMap = new HashMap<Integer, Integer>();
			
			// a null line map yields an empty active line map
			if (a_LineMap != null) {
				Integer key, value;
				for(Iterator it = a_LineMap.keySet().iterator(); it.hasNext(); ) {
					key = (Integer) it.next();
					value = a_LineMap.get(key);
					// Only the value 1 counts as active.
					if (value == 1) {
						activeLineMap.put(key, value);
					}
				}
			}
			
			return activeLineMap;
		}
	}
	
	public class DoseConfigurations implements Serializable
	{
		private HashMap<String, DoseConfiguration> mDoseConfigurations;
		
		public DoseConfigurations()
		{
			mDoseConfigurations = new HashMap<String, DoseConfiguration>();
		}
		
		public void add(String a_ConfigID, int a_Index, int a_Line, String a_MedicationTypeIndicator, String a_Group, String a_Label, Integer a_WindowIndex, boolean a_Active)
		{
			// The configuration for an ID is created lazily on its first row.
			if(!mDoseConfigurations.containsKey(a_ConfigID))
				mDoseConfigurations.put(a_ConfigID, new DoseConfiguration());
			
			mDoseConfigurations.get(a_ConfigID).add(a_Index, a_Line, a_MedicationTypeIndicator, a_Group, a_Label, a_WindowIndex, a_Active);
		}
		
		public DoseConfiguration getDoseConfiguration(String a_CategoryName)
		{
			if(mDoseConfigurations.containsKey(a_CategoryName))
				return mDoseConfigurations.get(a_CategoryName);
			
			return null;
		}
		
		public boolean containsDoseConfiguration(String a_CategoryName)
		{
			return mDoseConfigurations.containsKey(a_CategoryName);
		}
	}

}
