package synetia.services.api;

import synetia.common.model.IConnection;

/**
 * Tells which connection the user worked with last.
 */
public interface IActiveConnectionService {

	/**
	 * @return the last used connection, or null when there is none
	 */
	IConnection getLastUsedActiveConnection();
}
