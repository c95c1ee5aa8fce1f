package imc.api;

import java.util.List;

/**
 * ECM data with time events.
 */
public interface ECapG2Data extends ECMData {

	/**
	 * Get the list of {@link ECMTimeEvent}s, used here.
	 */
	@Override
	List<ECMTimeEvent> getDoseEvents();

}
