package imc.cloud.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * The ResultReceiver of a Cloud command.
 * 
 *
 */
public class IMCCloudResultReceiver extends ResultReceiver 
{
		/** The error code. */
		public static final int COMMAND_ERROR = -1;
		
		/** Invalid command */
		public static final int INVALID_COMMAND = -2;
		
		/** are we still waiting on data. */
		public static final int COMMAND_INPROGRESS = 1;
		
		/** The succeed. */
		public static final int COMMAND_SUCCEED = 0;
		
		/** The cancel. */
		public static final int COMMAND_CANCEL = 2;
		
		/**
		 * When this is null, every result is silently dropped.
		 */
		private ReceiverCallback mReceiver;
	  
	    /**
	     * Create a new ResultReceive to receive results.  Your
	     * {@link #onReceiveResult} method will be called from the thread running
	     * <var>handler</var> if given, or from an arbitrary thread if null.
	     * 
	     * @param receiver The receiver callback interface where our data will be sent to.
	     * @param handler
	     */
	    public IMCCloudResultReceiver(ReceiverCallback receiver, Handler handler) 
	    {
	        super(handler);
	        mReceiver = receiver;   
	    }

	    @Override
	    protected void onReceiveResult( int resultCode, Bundle resultData) 
	    { 
	    	if (mReceiver != null) 
	    	{
	    		// INVALID_COMMAND is reported as a cancel, not an error. Result codes not listed
	    		// here are ignored.
	    		switch( resultCode ) 
	    		{
	    			// Command succeed we no longer need the command
					case COMMAND_SUCCEED:	    				
						mReceiver.onSuccess(resultCode, resultData );	    		
						break;
	
	    				// Command is still being processed; nothing is reported.
					case COMMAND_INPROGRESS:
						break;
	    				
	    				// There's an error.
					case COMMAND_ERROR:	    				
						mReceiver.onError(resultCode, resultData );
						break;	    	
						
					case COMMAND_CANCEL:
						mReceiver.onCanceled( );
						break;					
						
					case INVALID_COMMAND:
						mReceiver.onCanceled( );
						break;					
						
	    		}
	    	}  	    	
	    } 


}
