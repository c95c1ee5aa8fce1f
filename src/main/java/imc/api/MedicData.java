package imc.api;

import java.util.List;

/**
 * ECM data with typed time events.
 */
public interface MedicData extends ECMData {

	/**
	 * Get the list of ECMTimeTypeEvent, used here.
	 */
	@Override
	List<ECMTimeTypeEvent> getDoseEvents();

}
