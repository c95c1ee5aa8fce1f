package imc.api;

import java.util.List;

/**
 * Syringe ECM data with typed time events.
 */
public interface MedicSyringeData extends ECMData {
	
	/**
	 * Get the list of ECMTimeTypeEvent, used here.
	 */
	@Override
	List<ECMTimeTypeEvent> getDoseEvents();
}
