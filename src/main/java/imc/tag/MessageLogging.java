package imc.tag;

/**
 * Utility to handle exception, error and warning messages.
 * Works similar to android.util.Log, so clients can hook up third party logging interface without greater effort. 
 *
 */
public abstract class MessageLogging {
	
	public static final boolean DEVELOPMENT_VERBOSE = false;
	
	protected static void init(MessageLogging instance) {
		// All static log calls share this one instance, and a later init replaces it.
		mInstance = instance; 
	}
	
	public static void logException(Throwable e) {
		// Until init is called, every log call is dropped.
		if (mInstance != null) mInstance._logException(e);
	}
	
	public static void logError(String msg) {
		if (mInstance != null) mInstance._logError(msg);
	}
	
	public static void logWarning(String msg) {
		if (mInstance != null) mInstance._logWarning(msg);
	}
	
	public static void logMessage(String msg) {
		if (mInstance != null) mInstance._logMessage(msg);
	}
	
	// Instance:
	
	protected abstract void _logException(Throwable e);
	protected abstract void _logError(String msg);
	protected abstract void _logWarning(String msg);
	protected abstract void _logMessage(String msg);	
	
	private static MessageLogging mInstance = null;
}
