package synetia.common.debug;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;

/**
 * Writes errors to the log and debug lines to the console when their option is traced.
 */
public class Debug {

	/**
	 * Created eagerly, so every caller shares this one instance.
	 */
	private static final Debug INSTANCE = new Debug();

	private Debug() {
	}

	public static Debug getInstance() {
		return INSTANCE;
	}

	/**
	 * Logs an error with its cause to the platform log, or to standard error outside OSGi.
	 */
	public void error(String pMessage, Throwable pError) {
		// Outside OSGi there is no platform log, so the message and stack trace go to standard
		// error.
		if (Platform.isRunning()) {
			ILog.of(Debug.class).error(pMessage, pError);
		} else {
			System.err.println(pMessage);
			if (pError != null) {
				pError.printStackTrace();
			}
		}
	}

	/**
	 * Prints the message when both the option and its master switch are traced.
	 */
	public void debug(Option pOption, String pMessage) {
		// Both must be on: the master switch turns a whole bundle's tracing off at once.
		if (isTracing(pOption) && isTracing(pOption.getMasterSwitch())) {
			System.out.println(pOption.fullOption() + ": " + pMessage); //$NON-NLS-1$
		}
	}

	private boolean isTracing(Option pOption) {
		// A null bundle or a stopped platform means no tracing, without asking for the option.
		return pOption.getBundle() != null && Platform.isRunning()
				&& Boolean.parseBoolean(Platform.getDebugOption(pOption.fullOption()));
	}
}
