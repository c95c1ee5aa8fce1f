/*
 * Runs a caller-supplied processor's doProccessing on an AsyncTask background thread. It then
 * calls finished on the UI thread, or canceled with the same processor if the task was cancelled.
 */
package imc.cloud.util;

import android.os.AsyncTask;

public class OffThreadRunner extends AsyncTask<OffThreadRunner.OffThreadRunnerProccessor, Void, OffThreadRunner.OffThreadRunnerProccessor> {

	public interface OffThreadRunnerProccessor {
		void doProccessing();
		void finished();
		void canceled();
	}
	
	public OffThreadRunner() {

	}
	
	@Override
	protected OffThreadRunnerProccessor doInBackground(
			OffThreadRunnerProccessor... params) {
		// Only the first processor passed to execute is used; calling execute with none throws
		// ArrayIndexOutOfBoundsException.
		OffThreadRunnerProccessor caller = params[0];
		caller.doProccessing();
		return caller;
	}
	
	@Override
	protected void onPostExecute (OffThreadRunnerProccessor caller) {
		caller.finished();
		
		super.onPostExecute(caller);
		
	}
	
	@Override
	protected void onCancelled () {
		super.onCancelled();
	}
	
	@Override
	protected void onCancelled(OffThreadRunnerProccessor caller) {
		caller.canceled();
		super.onCancelled(caller);
	}
	
}
