/*
 * Orders dose events by timestamp, ascending by default or descending when constructed with true.
 */
package imc.compliance.treatment_regimen;

import imc.tag.MedicDoseEvent;

import java.util.Comparator;

public class SortEventTimeAscending implements Comparator<MedicDoseEvent>
{
	private boolean mReverse = false;
	
	public SortEventTimeAscending()
	{
	}
	
	public SortEventTimeAscending(boolean aReverse)
	{
		mReverse = aReverse;
	}
	
	@Override
	public int compare(MedicDoseEvent o1, MedicDoseEvent o2) 
	{
		// Reversal flips only the timestamp test; equal timestamps still compare event IDs in
		// ascending order in both modes.
		if (mReverse) {
			if (o1.getTimestamp() > o2.getTimestamp())
				return -1;
			else if (o1.getTimestamp() < o2.getTimestamp())
				return 1;
			else
				return o1.getEventId().compareTo(o2.getEventId());
		}
		else {
			if (o1.getTimestamp() < o2.getTimestamp())
				return -1;
			else if (o1.getTimestamp() > o2.getTimestamp())
				return 1;
			else
				return o1.getEventId().compareTo(o2.getEventId());
		}
	}
}
