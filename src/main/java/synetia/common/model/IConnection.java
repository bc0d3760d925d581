package synetia.common.model;

import com.ibm.as400.access.AS400;

/**
 * A named connection to an IBM i system.
 */
public interface IConnection {

	/**
	 * The name the connection manager keys the connection by.
	 */
	String getName();

	/**
	 * @return the host name of the system
	 */
	String getSystemName();

	String getUsername();

	AS400 getSystem();

	/**
	 * @return true from a successful sign-on until the connection is disconnected
	 */
	boolean isConnected();
}
