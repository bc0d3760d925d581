/*
 * Toggles the spools view between the user's own spooled files and all spooled files. canExecute
 * is called whenever the framework evaluates enablement. It uses that call to match the tool
 * item's icon and tooltip to the part's current filter, and it always returns true. run posts the
 * connection name on the user topic, and whatever subscribes to that topic performs the switch.
 */
package synetia.spools.handler;

import jakarta.inject.Inject;

import synetia.services.api.IActiveConnectionService;
import synetia.spools.SpooledFilesPart;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MToolItem;

public class ShowUserSpooledFilesHandler {

	@Inject
	private IEventBroker eventBroker;

	@Inject
	private IActiveConnectionService connectionService;

	@CanExecute
	public boolean canExecute(MPart part, MToolItem toolItem) {
		// The cast requires the handler's part to be a SpooledFilesPart, so the tool item must
		// belong to that part.
		SpooledFilesPart view = (SpooledFilesPart) part.getObject();
		boolean userFilter = view.isUserFilter();
		if (userFilter) {
			toolItem.setIconURI("platform:/plugin/synetia.images/icons/user.png");
			toolItem.setTooltip("Showing your spooled files. Click to toggle.");
		} else {
			toolItem.setIconURI("platform:/plugin/synetia.images/icons/users.png");
			toolItem.setTooltip("Showing all spooled files. Click to toggle.");
		}
		return true;
	}

	@Execute
	public void run() {
		// Without an active connection nothing is sent, so this handler leaves the filter as it
		// is.
		if (connectionService.getLastUsedActiveConnection() != null) {
			eventBroker.send("synetia/spools/user", connectionService.getLastUsedActiveConnection().getName()); //$NON-NLS-1$
		}
	}

}
