package imc.api;

import java.util.List;

/**
 * ECM data with time events.
 */
public interface ECapData extends ECMData {

	/**
	 * Get the list of ECMTimeEvents, used here.
	 */
	@Override
	List<ECMTimeEvent> getDoseEvents();

}
