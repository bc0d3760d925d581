package synetia.common.debug;

import org.osgi.framework.Bundle;

/**
 * A debug option of a bundle, as Debug reads it: its full option name, its bundle and the option
 * that switches tracing of the bundle on or off as a whole.
 */
public interface Option {

	/**
	 * @return the option name, the bundle's symbolic name followed by the option's path
	 */
	String fullOption();

	/**
	 * @return the bundle the option belongs to, or null outside OSGi
	 */
	Bundle getBundle();

	/**
	 * @return the option that must be switched on too for this option to trace
	 */
	Option getMasterSwitch();
}
