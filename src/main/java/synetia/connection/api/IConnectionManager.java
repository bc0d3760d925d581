package synetia.connection.api;

import synetia.common.model.IConnection;

/**
 * Knows the application's connections by name.
 */
public interface IConnectionManager {

	/**
	 * @return the connection of that name, or null
	 */
	IConnection get(String pName);
}
