package imc.api;

import java.io.Serializable;

/**
 * A timed ECM event.
 */
public interface ECMTimeEvent extends Serializable {
	
	/**
	 * Get the timestamp of the event. See also
	 * {@link #getUnadjustedTimestamp()}.
	 * @return
	 */
	long getTimestamp();
	
	/**
	 * Get the timestamp of the event without adjustment.
	 * @return
	 */
	long getUnadjustedTimestamp();

}
