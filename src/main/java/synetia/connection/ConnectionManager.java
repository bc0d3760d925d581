package synetia.connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.services.api.IActiveConnectionService;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Holds the connection configured by the system properties synetia.connection.name, .host, .user
 * and .password, signs it on at start-up and then makes it the last used active connection.
 */
public class ConnectionManager implements IConnectionManager, IActiveConnectionService {

	public static final String TOPIC_CONNECTED = "synetia/connection/connected"; //$NON-NLS-1$
	public static final String TOPIC_LAST_USED = "synetia/services/last_used_connection"; //$NON-NLS-1$

	private final Map<String, Connection> fConnections = new ConcurrentHashMap<>();
	private volatile IConnection fLastUsed;
	private volatile EventAdmin fEventAdmin;

	/**
	 * Creates the configured connection, known by its name at once, and signs it on in the
	 * background.
	 */
	public void activate() {
		// Without a host property no connection is made and there is never a last used connection.
		String host = System.getProperty("synetia.connection.host"); //$NON-NLS-1$
		if (host != null) {
			// The name defaults to the host.
			Connection connection = new Connection(System.getProperty("synetia.connection.name", host), host, //$NON-NLS-1$
					System.getProperty("synetia.connection.user"), System.getProperty("synetia.connection.password", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Stored before sign-on, so get finds the connection by name at once.
			this.fConnections.put(connection.getName(), connection);
			// Signs on off the activating thread, so activation does not wait for the system.
			new Thread(() -> connect(connection), "Sign-on " + connection.getName()).start(); //$NON-NLS-1$
		}
	}

	public void deactivate() {
		this.fConnections.values().forEach(Connection::disconnect);
	}

	/**
	 * Signs the connection on, makes it the last used one and posts the connected and last used
	 * connection topics; a failed sign-on is logged and leaves no active connection.
	 */
	public void connect(Connection pConnection) {
		try {
			pConnection.connect();
		} catch (Exception e) {
			Debug.getInstance().error("Could not connect to " + pConnection.getName() + ".", e); //$NON-NLS-1$ //$NON-NLS-2$
			// Returns before fLastUsed is set, so the last used connection stays as it was.
			return;
		}
		this.fConnections.put(pConnection.getName(), pConnection);
		// Set before posting, so listeners of either topic that ask for the last used connection
		// get this one.
		this.fLastUsed = pConnection;
		post(TOPIC_CONNECTED, pConnection);
		post(TOPIC_LAST_USED, pConnection);
	}

	private void post(String pTopic, IConnection pConnection) {
		// Read once, so an unbind between the check and the call cannot leave a null.
		EventAdmin eventAdmin = this.fEventAdmin;
		if (eventAdmin != null) {
			// Under IEventBroker.DATA, an e4 @UIEventTopic listener receives the connection itself
			// as its argument.
			eventAdmin.postEvent(new Event(pTopic, Map.of(IEventBroker.DATA, pConnection)));
		}
	}

	@Override
	public IConnection get(String pName) {
		// A ConcurrentHashMap rejects null keys, so a null name is answered here.
		return pName == null ? null : this.fConnections.get(pName);
	}

	@Override
	public IConnection getLastUsedActiveConnection() {
		return this.fLastUsed;
	}

	public void bindEventAdmin(EventAdmin pEventAdmin) {
		this.fEventAdmin = pEventAdmin;
	}

	public void unbindEventAdmin(EventAdmin pEventAdmin) {
		this.fEventAdmin = null;
	}
}
