package imc.gui.layout;

import imc.compliance.types.ComplianceUnitType;
import imc.tag.MedicDoseEvent;

import java.util.ArrayList;

/**
 * handles requests from the compliance visualization view
 * for example, requests for data values are handled by this interface
 * 
 *
 */
public interface DataDisplayInterface 
{
	/**
	 * get the valid visualization event list
	 * @return the valid visualization event list, the results may be ordered in any order
	 */
	public ArrayList<MedicDoseEvent> getEventList();
	
	/**
	 * get the estimated number of doses that should be taken daily 
	 * @return the estimated number of doses that should be taken daily 
	 */
	public Integer getTotalPredictedDoses();
	
	/**
	 * get the compilance indicator for a specific dose
	 * @param event the dose to check
	 * @return the compliance indicator of the dose
	 */
	public ComplianceUnitType getCompliance(MedicDoseEvent event);
}
