package imc.api;

import imc.exception.TemperatureUnavailableException;

import java.io.Serializable;
import java.util.List;

/**
 * This is the base for data elements common to all ECMs. Typically the
 * interface used when passing ECM data objects internally in an application.
 */
public interface ECMData extends Serializable {

	/**
	 * The return types are boxed, so callers should not unbox them without allowing for null.
	 */
	Boolean isRecording();

	String getECMProductIdentifier();

	/**
	 * Get the full JSON representation of a MEDIC message.
	 * @return JSON String
	 */
	String getJSON();

	String getPatientID();

	/**
	 * Get the associated kitID for the Tag that generated the
	 * object.
	 * 
	 * @return String
	 */
	String getKitID();

	String getPackageID();

	String getCommodityID();

	String getSiteID();

	String getStudyID();

	/**
	 * The number of recorded doses.
	 * @return
	 */
	Integer getDoseCount();

	/**
	 * Get the recorded dose events.
	 */
	List<? extends ECMTimeEvent> getDoseEvents();

	/**
	 * The number of doses from the specified regimen.
	 * @return
	 */
	Integer getPrescribedDoseCount();

	/**
	 * Get the value for the label as currently set on the ECM.
	 */
	String getECMLabel();
	
	String getCustomData();

	/**
	 * Get regimenCode description. This is a plain text description of the
	 * regimen on the ECM.
	 * @return
	 */
	String getRegimenLabel();

	/**
	 * Regime code, distinguishing the regimen of the ECM.
	 */
	String getRegimenCode();

	/**Get the timestamp of the latest activation of the ECM. 
	 */
	Long getStartTimestamp();

	/** Get the timestamp of the latest deactivation of the ECM.
	 * @return
	 */
	Long getStopTimestamp();

	/**
	 * For TagMessageManifest this is the raw tag ID as a string.
	 */
	String getECMID();

	/**
	 * All three temperature getters throw TemperatureUnavailableException when
	 * isTemperatureFunctionalityAvailable() is false, so check it first.
	 */
	Float getMaxTemperature() throws TemperatureUnavailableException;

	Float getMinTemperature() throws TemperatureUnavailableException;

	Float getLatestTemperature() throws TemperatureUnavailableException;

	/**
	 * Additional product information.
	 */
	String getManufacturerInfo();

	/**Returns whether the temperature functionality
	 * is available. If it is not, reading the temperature
	 * throws a {@link TemperatureUnavailableException}.*/
	Boolean isTemperatureFunctionalityAvailable();

}
