/*
 * Holds the eleven text fields for one dynamic buffer upload, fixed at construction and read
 * through matching getters. Each field also has a validity check, which is true only when the
 * value is neither null nor the empty string. MedicG2CommandInterface passes instances into
 * MedicDynamicBufferUploadConfig, whose generateUploadBytes builds the bytes sent to the tag.
 * Being Serializable, an instance can be written and restored with standard Java serialization
 * along with its string fields.
 */
package imc.command;

import java.io.Serializable;

public class MedicDynamicBufferUploadData implements Serializable {

	protected String mPackageIDStr;

	protected String mKitIDStr;
	
	protected String mSubjectIDStr;

	protected String mSiteIDStr;
	
	protected String mStudyIDStr;
	
	protected String mCustomData1Str;
	
	protected String mCustomData2Str;
	
	protected String mConfigLabelStr;
	
	protected String mECMLabelStr;
	
	protected String mManufacturerInfoStr;
	
	protected String mNDEFIntroRecordsStr;
	
	/**
	 * Stores each argument exactly as given and does no checks, so any field may be null or empty;
	 * callers use the isXValid methods to tell which fields carry a value.
	 */
	public MedicDynamicBufferUploadData(
			String packageIDStr, String kitIDStr, String subjectIDStr, String siteIDStr, String studyIDStr,
			String customData1Str, String customData2Str, String configLabelStr, String eCMLabelStr,
			String manufacturerInfoStr, String nDEFIntroRecordsStr)
	{
		mPackageIDStr = packageIDStr;
		mKitIDStr = kitIDStr;
		mSubjectIDStr = subjectIDStr;
		mSiteIDStr = siteIDStr;
		mStudyIDStr = studyIDStr;
		mCustomData1Str = customData1Str;
		mCustomData2Str = customData2Str;
		mConfigLabelStr = configLabelStr;
		mECMLabelStr = eCMLabelStr;
		mManufacturerInfoStr = manufacturerInfoStr;
		mNDEFIntroRecordsStr = nDEFIntroRecordsStr;
	}
	
	public String getPackageIDStr() {
		return mPackageIDStr;
	}

	public String getKitIDStr() {
		return mKitIDStr;
	}

	public String getSubjectIDStr() {
		return mSubjectIDStr;
	}

	public String getSiteIDStr() {
		return mSiteIDStr;
	}

	public String getStudyIDStr() {
		return mStudyIDStr;
	}

	public String getCustomData1Str() {
		return mCustomData1Str;
	}

	public String getCustomData2Str() {
		return mCustomData2Str;
	}

	public String getConfigLabelStr() {
		return mConfigLabelStr;
	}

	public String getECMLabelStr() {
		return mECMLabelStr;
	}

	public String getManufacturerInfoStr() {
		return mManufacturerInfoStr;
	}

	public String getNDEFIntroRecordsStr() {
		return mNDEFIntroRecordsStr;
	}
	
	/**
	 * A value is valid when it is non-null and not equal to "". A string holding only spaces, such
	 * as " ", still counts as valid because it is not trimmed first.
	 */
	public boolean isPackageIDStrValid(){
		return mPackageIDStr != null && !mPackageIDStr.equals("");
	}
	
	public boolean isKitIDStrValid(){
		return mKitIDStr != null && !mKitIDStr.equals("");
	}
	
	public boolean isSubjectIDStrValid(){
		return mSubjectIDStr != null && !mSubjectIDStr.equals("");
	}
	
	public boolean isSiteIDStrValid(){
		return mSiteIDStr != null && !mSiteIDStr.equals("");
	}
	
	public boolean isStudyIDStrValid(){
		return mStudyIDStr != null && !mStudyIDStr.equals("");
	}
	
	public boolean isCustomData1StrValid(){
		return mCustomData1Str != null && !mCustomData1Str.equals("");
	}
	
	public boolean isCustomData2StrValid(){
		return mCustomData2Str != null && !mCustomData2Str.equals("");
	}
	
	public boolean isConfigLabelStrValid(){
		return mConfigLabelStr != null && !mConfigLabelStr.equals("");
	}
	
	public boolean isECMLabelStrValid(){
		return mECMLabelStr != null && !mECMLabelStr.equals("");
	}
	
	public boolean isManufacturerInfoStrValid(){
		return mManufacturerInfoStr != null && !mManufacturerInfoStr.equals("");
	}
	
	public boolean isNDEFIntroRecordsStrValid(){
		return mNDEFIntroRecordsStr != null && !mNDEFIntroRecordsStr.equals("");
	}

}
