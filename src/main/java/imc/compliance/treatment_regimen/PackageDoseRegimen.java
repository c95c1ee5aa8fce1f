package imc.compliance.treatment_regimen;

import imc.tag.ECMMessage;
import imc.tag.MedicDoseEvent;
import imc.tag.MedicTagType;

import java.util.HashMap;

public class PackageDoseRegimen {

	/**
	 * Bitfield mask to strip off all flags except the flag
	 * indicating if the ECAP package is generic or not.
	 */
	private static final int GENERIC_PACKAGE_FLAG_MASK = 0x01;
	
	private boolean IsMedic;
	private boolean GenericPackage;
	
	private String CommodityID;
	private String DoseRegimenID;
	private String DoseFrequency;
	private String LineMapIdentifier;
	
	private String ConfigLabel;
	public MedicTagType mTagType;
	
	private HashMap<Integer, Integer> mLineMap;

	
	public HashMap<Integer, Integer> getLineMap(){
		return mLineMap;
	}
	
	
	public PackageDoseRegimen(ECMMessage a_Event){
		mTagType = a_Event.getTagType();
		
		if(a_Event.getLineMap()!= null)
			mLineMap = a_Event.getLineMap();
		else
			mLineMap = new HashMap<Integer, Integer>();
		
		String a_ConfigLabel = a_Event.getConfigLabel();
		configLabelParcer(a_ConfigLabel, a_Event.getTagType());
	}
	public PackageDoseRegimen(MedicDoseEvent a_Event)
	{
		mTagType = a_Event.getTagType();
		
		if(a_Event.getLineMap() != null)
			mLineMap = a_Event.getLineMap();
		else
			mLineMap = new HashMap<Integer, Integer>();
		
		String a_ConfigLabel = a_Event.getConfigLabel();
		configLabelParcer(a_ConfigLabel, a_Event.getTagType());
	}
	
	
	
	/**
	 * If its a Medic tag using line map then compare line map. 
	 * If ecap tag then assume it is correct.
	 * Any other tag type does not match.
	 * 
	 * @param line
	 */
	public boolean compareLine(int line){
		// A null tag type fails in the switch.
		switch (mTagType){
			case G2_MEDIC_TAG_TYPE:
			case MEDIC_BTLE_TAG_TYPE:
			case NFC_G2_MEDIC_TAG_TYPE:
			case MEDIC_SYRINGE_TAG_TYPE:
			case NFC_MEDIC_BTLE_TAG_TYPE:
			case NFC_MEDIC_SYRINGE_TAG_TYPE:
				
				// We don't want to use the span index to determine active line since
				// the span index does not change when a line is disabled.
				return mLineMap.containsKey(line);
			case G2_ECAP_TAG_TYPE:
			case ECAP_BTLE_TAG_TYPE:
			case NFC_G2_ECAP_TAG_TYPE:
			case NFC_ECAP_BTLE_TAG_TYPE:
				return true;
			default:
				return false;
		}
	}

	
	private void configLabelParcer(String aConfigLabel, MedicTagType aTagType){
		this.ConfigLabel = aConfigLabel;
		IsMedic = isMedic(aTagType);
		String[] a_MedicTagInfo; 
		String[] a_Temp;
		// Medic tags default to non-generic and others to generic. Only a parsed flag segment
		// changes this.
		if(IsMedic)
			GenericPackage = false;
		else
			GenericPackage = true;

		// A null or empty label leaves every ID null.
		if(aConfigLabel == null || aConfigLabel.isEmpty()) return;

		//Medic, G2 & syringe
		if(IsMedic)
		{
			// Format: commodity@#lineMap@#flags[<freq>] or commodity@#lineMap[<freq>]. For
			// example, "A@#L@#3<2>" gives generic true and frequency "2".
			if(aConfigLabel.contains("@#"))
			{
				a_MedicTagInfo = aConfigLabel.split("@#");
				this.CommodityID = a_MedicTagInfo[0];

				if(a_MedicTagInfo.length > 2){
					this.LineMapIdentifier = a_MedicTagInfo[1];

					if(a_MedicTagInfo[2].contains("<") && a_MedicTagInfo[2].contains(">")){
						a_Temp = a_MedicTagInfo[2].split("<");

						this.GenericPackage = retrieveGenericFlag(a_Temp[0]);
						this.DoseFrequency = a_Temp[1].split(">")[0];
					}else{
						this.GenericPackage = retrieveGenericFlag(a_MedicTagInfo[2]);
					}
				}else if(a_MedicTagInfo.length > 1 && a_MedicTagInfo[1].contains("<") && a_MedicTagInfo[1].contains(">")){
					a_Temp = a_MedicTagInfo[1].split("<");

					this.LineMapIdentifier = a_Temp[0];
					this.DoseFrequency = a_Temp[1].split(">")[0];
				}
				else if(a_MedicTagInfo.length > 1){
					this.LineMapIdentifier = a_MedicTagInfo[1];
				}
			}
			//TODO: MedicBTLE add in 
			else if(aConfigLabel.contains("@$")){
				//This contains commodity@$synchObjectId@$regimenId[@$LED parameters][<Freq>]
				a_MedicTagInfo = aConfigLabel.split("@\\$");
				this.CommodityID = a_MedicTagInfo[0];
				this.DoseRegimenID = a_MedicTagInfo.length > 2 ? a_MedicTagInfo[2] : null;


				if(a_MedicTagInfo.length > 3){
					if(a_MedicTagInfo[3].contains("<") && a_MedicTagInfo[3].contains(">")){
						a_Temp =  a_MedicTagInfo[3].split("<");
						this.GenericPackage = retrieveGenericFlag(a_Temp[0]);
						this.DoseFrequency = a_Temp[1].split(">")[0];
					}else{
						this.GenericPackage = retrieveGenericFlag(a_MedicTagInfo[3]);
					}
				}
			}else{
				this.CommodityID = aConfigLabel;
			}
		}//ECAP & eDevice-only
		else{
			// Format: commodity@#lineMap[@#flags[<regimenId>]]. Here the angle brackets hold a
			// regimen ID, not a frequency.
			if(aConfigLabel.contains("@#")){  
				a_MedicTagInfo = aConfigLabel.split("@#");
				this.CommodityID = a_MedicTagInfo[0];
				this.LineMapIdentifier = a_MedicTagInfo.length > 1 ? a_MedicTagInfo[1] : null;
				if(a_MedicTagInfo.length == 3){
					if(a_MedicTagInfo[2].contains("<") && a_MedicTagInfo[2].contains(">")){
						a_Temp =  a_MedicTagInfo[2].split("<");
						this.GenericPackage = retrieveGenericFlag(a_Temp[0]);
						this.DoseRegimenID = a_Temp[1].split(">")[0];
					}else {
						this.GenericPackage = retrieveGenericFlag(a_MedicTagInfo[2]);
					}
				}
				
			}else if(aConfigLabel.contains("<") && aConfigLabel.contains(">")){
				// Format: commodity<regimenId>.
				a_MedicTagInfo = aConfigLabel.split("<");
				this.CommodityID = a_MedicTagInfo[0];
				this.DoseRegimenID = a_MedicTagInfo[1].split(">")[0];
			} 
			else{
				this.CommodityID = aConfigLabel;
			}
		}                 

		//empty parts are treated as absent and set to null
		if(this.CommodityID != null && this.CommodityID.isEmpty())
			CommodityID = null;
		if(this.DoseRegimenID != null && this.DoseRegimenID.isEmpty())
			DoseRegimenID = null;
		if(this.LineMapIdentifier != null && this.LineMapIdentifier.isEmpty())
			LineMapIdentifier = null;
	}

	/**
	 * Retrieves the flag indicating if the package is generic or not.
	 * @param hexString the flag hexadecimal string.
	 * @return true if the package is generic, false if not.
	 */
	private boolean retrieveGenericFlag(String hexString)
	{
		// Throws NumberFormatException on empty or non-hex input. Only bit 0 is kept, e.g. "3"
		// gives true and "2" gives false.
		long flag = Long.parseLong(hexString, 16);
		flag = flag & GENERIC_PACKAGE_FLAG_MASK;
		return flag == 1;
	}
	
	// Property getters below
	public String getConfigLabel(){
		return ConfigLabel;
	}
	public boolean isMedic(){
		return IsMedic;
	}
	public boolean isGenericPackage(){
		return GenericPackage;
	}
	public String getCommodityID() {
		return CommodityID;
	}
	public String getDoseFrequency() {
		return DoseFrequency;
	}
	public String getDoseRegimenID() {
		return DoseRegimenID;
	}
	public String getLineMapIdentifier() {
		return LineMapIdentifier;
	}
	
	private boolean isMedic(MedicTagType tagType) {
		//Ecaps and eDevice-onlys will have a UUID instead of  synch obj
		switch (tagType){
			case G2_MEDIC_TAG_TYPE:
			case MEDIC_BTLE_TAG_TYPE:
			case NFC_G2_MEDIC_TAG_TYPE:
			case MEDIC_SYRINGE_TAG_TYPE:
			case NFC_MEDIC_BTLE_TAG_TYPE:
			case NFC_MEDIC_SYRINGE_TAG_TYPE:
		                return true;
		}
		return false;
	}
}
