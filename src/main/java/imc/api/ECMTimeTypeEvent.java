package imc.api;

/**
 * A time event that also carries an event type.
 * @see ECMTimeEvent
 *
 */
public interface ECMTimeTypeEvent extends ECMTimeEvent {
	
	/**
	 * Adds a type code to ECMTimeEvent. MedicData, MedicG2Data and MedicSyringeData list dose
	 * events of this type.
	 */
	int getType();
}
