package imc.gui.layout;

import org.joda.time.DateTime;

/**
 * Receives the date put in focus by a view; test() only checks the link works.
 */
public interface DateSelectedInterface 
{
	/**
	 * this method is called to test if there has been a valid connection
	 */
	public void test();
	
	/**set the date time in focus, the view requesting focus does 
	 * NOT need to call this function since the focus is already selected
	 * 
	 * @param selectedDate Date id to be set
	 */
	public void selectedDate(DateTime selectedDate);
}
