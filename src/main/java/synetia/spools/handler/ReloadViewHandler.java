/*
 * Enables the reload command only while the last used active connection exists and is connected.
 * When run, it posts that connection's name on the spools refresh topic.
 */
package synetia.spools.handler;

import jakarta.inject.Inject;

import synetia.services.api.IActiveConnectionService;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;

/** Re-load the Spools View
 * 
 */
public class ReloadViewHandler {

	@Inject
	private IEventBroker eventBroker;

	@Inject
	private IActiveConnectionService connectionService;
	
	@CanExecute
	public boolean canExecute() {
		// Both checks are needed, because a connection object can be present while not connected.
		if (connectionService.getLastUsedActiveConnection() != null && connectionService.getLastUsedActiveConnection().isConnected()) {
			return true;
		}
		return false;
	}

	@Execute
	public void run() {

		if (connectionService.getLastUsedActiveConnection() != null) {
			// IEventBroker.send delivers synchronously, so subscribers handle the refresh before
			// run returns.
			eventBroker.send("synetia/spools/refresh", connectionService.getLastUsedActiveConnection().getName()); //$NON-NLS-1$
		}
	}

}
