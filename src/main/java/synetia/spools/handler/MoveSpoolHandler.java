/*
 * Moves the spooled files selected in the spools part to an output queue that the user names in a
 * dialog, using the last used active connection. The handler reads the selection and checks that a
 * connection exists. It then asks for a LIBRARY/QUEUE path, checks that the queue exists, and
 * moves each file in turn. Last, it sends one update event. A failure on a single file is logged
 * and the loop goes on; a missing queue or a path without exactly two parts is reported by
 * notification instead.
 */
package synetia.spools.handler;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.OutputQueue;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.SpooledFile;
import com.ibm.as400.access.list.SpooledFileListItem;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Iterator;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.validator.ObjectPathValidator;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.api.IActiveConnectionService;
import synetia.spools.SpoolUtil;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;

public class MoveSpoolHandler {
	
	/**
	 * Title for every notification this handler raises; it is set once in the constructor from the
	 * localized messages.
	 */
	private final String notifyTitle;
	
	private Debug logger = Debug.getInstance();
	
	@Inject
	private IEclipseContext context;

	@Inject
	private IEventBroker eventBroker;

	@Inject
	private IActiveConnectionService connectionService;

	@Inject
	private ESelectionService selectionService;
	
	@Inject
	private IConnectionUtilities connUtilFacade;

	public MoveSpoolHandler() {
		notifyTitle = Messages.spools_handler_move_notify_title;
	} 
	
	@Execute
    public void run(  @Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		
		// Reads the selection of the part with this id rather than that of the active part, so the
		// rows acted on are always the spools part's.
		Object selection = selectionService.getSelection("synetia.spools.part"); //$NON-NLS-1$
		if (selection == null)
			return;

		IConnection activeConnection = connectionService.getLastUsedActiveConnection();
		if (activeConnection == null) {
			Notifier.notify(notifyTitle, Messages.spools_handler_move_conn_not_active, Notifier.Type.DISCONNECTED, true);
			return;
		}

		AS400 system = activeConnection.getSystem();

		// Get OUTQ name
		InputDialog dialog = new InputDialog(shell, Messages.spools_handler_move_input_title, Messages.spools_handler_move_input_prompt, null,
				ContextInjectionFactory.make(ObjectPathValidator.class, context));
		if (dialog.open() == InputDialog.OK) {
			// Input is upper-cased before splitting, so 'mylib/myoutq' yields the parts MYLIB and
			// MYOUTQ.
			String outqPath = dialog.getValue().toUpperCase();
			String[] qparts = outqPath.split("/"); //$NON-NLS-1$
			/* 'validator' object already validated the input */
			if (qparts.length == 2) { 
				// Builds the QSYS path of an object of type OUTQ in the given library; the same
				// path feeds both the OutputQueue and the existence check.
				QSYSObjectPathName qname = new QSYSObjectPathName(qparts[0], qparts[1], "OUTQ");  //$NON-NLS-1$
				OutputQueue queue = new OutputQueue(system, qname.getPath());
				
				// Existence is checked before any move, so a wrong queue name gives one
				// notification rather than one failure per selected file.
				if (this.connUtilFacade.doesObjectExist(activeConnection, qname.getPath())) {
					IStructuredSelection ss = (IStructuredSelection)selection;
					Iterator<?> iterator = ss.iterator();
					while (iterator.hasNext()) {
						// The connection is looked up again for each item, and the cast expects
						// every selected element to be a SpooledFileListItem.
						SpooledFile spool = SpoolUtil.toSpoolFile(connectionService.getLastUsedActiveConnection().getSystem(), (SpooledFileListItem)iterator.next());
						try {
							spool.move(queue);
						} catch (Exception e) {
							String message = "Could not move spooled file " + spool.getName() + ". Error: " + e.getMessage(); //$NON-NLS-1$ //$NON-NLS-2$
							logger.error(message, e);
						}
					}
					// Sent once after the loop, even when some moves failed, so subscribers to the
					// update topic see the new queue contents.
					eventBroker.send("synetia/spools/update", new Object()); //$NON-NLS-1$
				} else {
					Notifier.error(notifyTitle, String.format(Messages.spools_handler_move_no_outqueue, dialog.getValue()));
				}
				
			} else {
				// A fresh exception is passed along so that the log entry carries a stack trace
				// for an input error that has no exception of its own.
				final String message = "The user entered an invalid output queue: " + dialog.getValue(); //$NON-NLS-1$
				logger.error(message, new Exception(message));
				Notifier.error(notifyTitle, String.format(Messages.spools_handler_move_invalid_path, dialog.getValue()));
			}
		}
		
	}
	
	
}
