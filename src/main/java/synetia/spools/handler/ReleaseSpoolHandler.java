/*
 * Releases each spooled file selected in the spools part, using the last used active connection,
 * and then sends one update event. Items whose status is already *READY are not released; the user
 * gets an info notification instead. A failure on one file is logged and shown as a warning, and
 * the loop continues with the next item.
 */
package synetia.spools.handler;

import com.ibm.as400.access.SpooledFile;
import com.ibm.as400.access.list.SpooledFileListItem;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Iterator;

import synetia.common.debug.Debug;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.api.IActiveConnectionService;
import synetia.spools.SpoolUtil;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;

public class ReleaseSpoolHandler {

	private Debug logger = Debug.getInstance();

	@Inject
	private IEventBroker eventBroker;

	@Inject
	private ESelectionService selectionService;
	
	@Inject
	private IActiveConnectionService connectionService;

	@Execute
    public void run(  @Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		
		Object selection = selectionService.getSelection("synetia.spools.part"); //$NON-NLS-1$
		if (selection == null)
			return;
		
		IStructuredSelection ss = (IStructuredSelection)selection;
		Iterator<?> iterator = ss.iterator();
		while (iterator.hasNext()) {
			SpooledFileListItem item = (SpooledFileListItem)iterator.next();
			// The conversion happens before the try block, so an exception thrown by it is not
			// caught by the handler below.
			SpooledFile spool = SpoolUtil.toSpoolFile(connectionService.getLastUsedActiveConnection().getSystem(), item);
			try {
				// The status comes from the list item; only other statuses lead to a release call.
				if ("*READY".equals(item.getStatus())) { //$NON-NLS-1$
					Notifier.info(Messages.spools_handler_release_notify_title, String.format(Messages.spools_handler_release_already_ready, getName(spool)));
				} else {
					spool.release();
				}
			} catch (Exception e) {
				logger.error("Could not release spooled file " + getName(spool), e); //$NON-NLS-1$
				Notifier.warn(Messages.spools_handler_release_notify_title, String.format(Messages.spools_handler_release_error, getName(spool)));
			}
		}
		// Sent once after all items, whether or not any release failed.
		this.eventBroker.send("synetia/spools/update", new Object()); //$NON-NLS-1$
	}
	
	/**
	 * Builds the label used in messages, for example QPRINT (QPADEV0001/123456/USER1).
	 */
	private String getName(SpooledFile spooledFile) {
		return spooledFile.getName() + " (" + spooledFile.getJobName() + "/" + spooledFile.getJobNumber() + "/" + spooledFile.getJobUser() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
