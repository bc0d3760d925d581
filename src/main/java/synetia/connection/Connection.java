package synetia.connection;

import com.ibm.as400.access.AS400;

import synetia.common.model.IConnection;

/**
 * A connection to an IBM i system, connected from its sign-on on.
 */
public class Connection implements IConnection {

	private final String fName;
	private final String fUsername;
	private final AS400 fSystem;
	/**
	 * Volatile because the sign-on runs on its own thread while others read the flag.
	 */
	private volatile boolean fConnected;

	public Connection(String pName, String pHost, String pUsername, String pPassword) {
		this.fName = pName;
		this.fUsername = pUsername;
		this.fSystem = new AS400(pHost, pUsername, pPassword.toCharArray());
	}

	/**
	 * Signs on to the system; the connection stays connected until it is disconnected.
	 */
	public void connect() throws Exception {
		// With no GUI the toolbox cannot prompt for a sign-on; a failure throws instead.
		this.fSystem.setGuiAvailable(false);
		// Throws on failure, so the flag below stays false.
		this.fSystem.connectService(AS400.SIGNON);
		this.fConnected = true;
	}

	public void disconnect() {
		// Cleared first, so the connection no longer reports connected while its services close.
		this.fConnected = false;
		this.fSystem.disconnectAllServices();
	}

	@Override
	public String getName() {
		return this.fName;
	}

	@Override
	public String getSystemName() {
		return this.fSystem.getSystemName();
	}

	@Override
	public String getUsername() {
		return this.fUsername;
	}

	@Override
	public AS400 getSystem() {
		return this.fSystem;
	}

	@Override
	public boolean isConnected() {
		return this.fConnected;
	}
}
