/*
 * Base for per-product command builders: it keeps the tag message and reader time given at
 * construction, defines the keys subclasses read from the parameter map, and supplies shared
 * helpers. getTimeStamp and getWarrantyMaxUserDayCountOffset feed the bytes subclasses build.
 * doBytesMatch and isDynamicBufferMatching back their reply checks.
 */
package imc.command;

import android.util.Log;

import imc.command.exception.ECMCommandNotSupportedException;
import imc.exception.NoTimestampAvailable;
import imc.tag.ECMMessage;
import imc.tag.utils.AppUtils;

import java.util.HashMap;

public abstract class TagCommandInterface {

	/**
	 * Keys of the parameters map passed to getCommandMessage; each subclass checks the type of the
	 * value it reads.
	 */
	public static String OPERATION_CONFIG_BYTES = "operation_config_bytes";
	public static String MAX_OPERATION_TIME = "max_operation_time_minutes";
	public static String EXPIRATION_DATE_TUPLE = "expiration_date_tuple";
	public static String MAX_TOTAL_CAP_EVENT_COUNT = "max_total_cap_event_count";
	public static String MAX_STARTED_EXPIRATION_DAY_COUNT = "max_started_expiration_day_count";
	public static String MAX_USE_COUNT = "max_use_count";
	public static String GRID_LINE_CONFIGURATION = "grid_line_config";
	public static String TEST_GRID_LINE_CONFIGURATION = "test_grid_line_configuration";
	public static String EXPIRATION_DATE_TIMESTAMP = "expiration_date_timestamp";
	public static String REBUILD_STATE = "rebuild_state";
	public static String DYNAMIC_BUFFERS = "dynamic_buffers";
	public static String WITH_CAP_ON_BOTTLE = "with_cap_on_bottle";
	public static String QA_PASSED_ALLOWED_ONLY = "is_medic_on_qa_passed_only_allowed";
	public static String ECHO_BYTES = "echo_bytes";
	public static String MD2_FIRMWARE_BYTES = "md2_firmware_bytes";
	public static String TAG_ID = "tag_id";
	
	private ECMMessage mTagMessage;
	/**
	 * May be null; getTimeStamp then throws, which is how a missing reader time stops command
	 * bytes from being built.
	 */
	private Long mReaderTime;

	public TagCommandInterface(ECMMessage tagMessage, Long store_manager_time) {
		mReaderTime = store_manager_time;
		mTagMessage = tagMessage;
	}
	
	protected long getTimeStamp() throws NoTimestampAvailable {
		if (mReaderTime == null) {
			throw new NoTimestampAvailable("");
		}
		return mReaderTime;
	}
	
	protected String getECMProductIdentifier() {
		String ecmProductIdentifier = "";
		if (mTagMessage != null) {
			ecmProductIdentifier = mTagMessage.getECMProductIdentifier();
		}
		return ecmProductIdentifier;
	}
	
	/**
	 * Adds the tag's max user day run count, as whole days, to the timestamp, subtracts the
	 * AppUtils offset constant and divides by the day length, giving a day number counted from
	 * that offset. E.g. a timestamp exactly 100 days past the offset with a run count of 30 gives
	 * 130. The tag message must be non-null, the timestamp must be in the same unit as the
	 * AppUtils constants, and the long result is cast to int.
	 */
	protected int getWarrantyMaxUserDayCountOffset(long timestamp) {
		long eodDateMaxOffsetDays = (timestamp + mTagMessage.getMaxUserDayRunCount()*AppUtils.DAY_IN_SECONDS - AppUtils.YEAR_2009_DATE_OFFSET_SECONDS) / AppUtils.DAY_IN_SECONDS;
		return (int)eodDateMaxOffsetDays;
	}

	public abstract CommandMessage getCommandMessage(COMMAND_TYPE type, HashMap<String, Object> parameters) throws ECMCommandNotSupportedException;

	
	/**
	 * Both null counts as a match. A null side or a length mismatch logs both arrays as
	 * comma-separated unsigned values and fails; e.g. {-1, 2} is logged as [255,2,]. Equal lengths
	 * are then compared byte by byte without logging.
	 */
	protected boolean doBytesMatch(byte[] bytes_one, byte[] bytes_two) {

		if (bytes_one == null && bytes_two == null) {
			return true;
		} else if (bytes_one == null || bytes_two == null || bytes_one.length != bytes_two.length) {
			Log.i("medic_debug_comm", "------------------ compare: one is null");
			String byte_set_one = "";
			String byte_set_two = "";
			if (bytes_one != null) {
				for (int j = 0; j < bytes_one.length; j++) {
					byte_set_one += (((int)bytes_one[j]) & 0xFF) + ",";
				}
			}
			if (bytes_two != null) {
				for (int j = 0; j < bytes_two.length; j++) {
					byte_set_two += (((int)bytes_two[j]) & 0xFF) + ",";
				}
			}
			Log.i("medic_debug_comm", "------------------ byte_set_one: [" + byte_set_one + "]");
			Log.i("medic_debug_comm", "------------------ byte_set_two: [" + byte_set_two + "]" );
			return false;
		}
		for (int i = 0; i < bytes_one.length; i++) {
			if (bytes_one[i] != bytes_two[i]) {
				return false;	
			}
		}
		
		return true;
	}
	

	/**
	 * A null tag message fails and a null config passes. Otherwise each of the ten config strings
	 * that is non-null and non-empty must equal the tag's matching value, which must itself be
	 * non-null and non-empty; empty config fields are skipped. E.g. config kit "K1" passes against
	 * tag kit "K1" and fails against tag kit "". The subject id is compared with the tag's patient
	 * id.
	 */
	protected boolean isDynamicBufferMatching(ECMMessage tagMessage, MedicDynamicBufferUploadData medicDynamicBufferUploadConfig) {
		if (tagMessage != null) {
			
			if (medicDynamicBufferUploadConfig == null) {
				// we do not have a current configuration to compare the tagMessage to,
				// so this counts as a match
				return true; 
			}
			
			if (medicDynamicBufferUploadConfig.getPackageIDStr() != null && !medicDynamicBufferUploadConfig.getPackageIDStr().isEmpty()) 
			{
				if (tagMessage.getPackageID() == null || tagMessage.getPackageID().isEmpty() || !tagMessage.getPackageID().contentEquals(medicDynamicBufferUploadConfig.getPackageIDStr()))
				{
					return false;
				}
			}
			if (medicDynamicBufferUploadConfig.getKitIDStr() != null && !medicDynamicBufferUploadConfig.getKitIDStr().isEmpty()) 
			{
				if (tagMessage.getKitID() == null || tagMessage.getKitID().isEmpty() || !tagMessage.getKitID().contentEquals(medicDynamicBufferUploadConfig.getKitIDStr()))
				{
					return false;
				}
			}
			if (medicDynamicBufferUploadConfig.getSubjectIDStr() != null && !medicDynamicBufferUploadConfig.getSubjectIDStr().isEmpty()) 
			{
				if (tagMessage.getPatientID() == null || tagMessage.getPatientID().isEmpty() || !tagMessage.getPatientID().contentEquals(medicDynamicBufferUploadConfig.getSubjectIDStr()))
				{
					return false;
				}
			}
			if (medicDynamicBufferUploadConfig.getSiteIDStr() != null && !medicDynamicBufferUploadConfig.getSiteIDStr().isEmpty()) 
			{
				if (tagMessage.getSiteID() == null || tagMessage.getSiteID().isEmpty() || !tagMessage.getSiteID().contentEquals(medicDynamicBufferUploadConfig.getSiteIDStr()))
				{
					return false;
				}
			}
			if (medicDynamicBufferUploadConfig.getStudyIDStr() != null && !medicDynamicBufferUploadConfig.getStudyIDStr().isEmpty()) 
			{
				if (tagMessage.getStudyID() == null || tagMessage.getStudyID().isEmpty() || !tagMessage.getStudyID().contentEquals(medicDynamicBufferUploadConfig.getStudyIDStr()))
				{
					return false;
				}
			}
			if (medicDynamicBufferUploadConfig.getCustomData1Str() != null && !medicDynamicBufferUploadConfig.getCustomData1Str().isEmpty()) 
			{
				if (tagMessage.getCustomData1() == null || tagMessage.getCustomData1().isEmpty() || !tagMessage.getCustomData1().contentEquals(medicDynamicBufferUploadConfig.getCustomData1Str()))
				{
					return false;
				}
			}
			if (medicDynamicBufferUploadConfig.getCustomData2Str() != null && !medicDynamicBufferUploadConfig.getCustomData2Str().isEmpty()) 
			{
				if (tagMessage.getCustomData2() == null || tagMessage.getCustomData2().isEmpty() || !tagMessage.getCustomData2().contentEquals(medicDynamicBufferUploadConfig.getCustomData2Str()))
				{
					return false;
				}
			}
			if (medicDynamicBufferUploadConfig.getConfigLabelStr() != null && !medicDynamicBufferUploadConfig.getConfigLabelStr().isEmpty()) 
			{
				if (tagMessage.getConfigLabel() == null || tagMessage.getConfigLabel().isEmpty() || !tagMessage.getConfigLabel().contentEquals(medicDynamicBufferUploadConfig.getConfigLabelStr()))
				{
					return false;
				}
			}
			if (medicDynamicBufferUploadConfig.getECMLabelStr() != null && !medicDynamicBufferUploadConfig.getECMLabelStr().isEmpty()) 
			{
				if (tagMessage.getECMLabel() == null || tagMessage.getECMLabel().isEmpty() || !tagMessage.getECMLabel().contentEquals(medicDynamicBufferUploadConfig.getECMLabelStr()))
				{
					return false;
				}
			}
			if (medicDynamicBufferUploadConfig.getManufacturerInfoStr() != null && !medicDynamicBufferUploadConfig.getManufacturerInfoStr().isEmpty()) 
			{
				if (tagMessage.getManufacturerInfo() == null || tagMessage.getManufacturerInfo().isEmpty() || !tagMessage.getManufacturerInfo().contentEquals(medicDynamicBufferUploadConfig.getManufacturerInfoStr()))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}
}
