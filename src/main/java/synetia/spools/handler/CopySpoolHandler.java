/*
 * Copies each spooled file selected in the spools part to an output queue the user names. run
 * checks for an active connection and asks for LIBRARY/QUEUE through a validated input dialog. It
 * confirms the queue exists, then copies every selected item one by one and reports each failure
 * separately. An update event follows once the whole selection has been processed, whether or not
 * individual copies failed.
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
import synetia.spools.debug.Option;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class CopySpoolHandler {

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

    private String dialogTitle;

    public CopySpoolHandler() {
        this.dialogTitle = Messages.spools_handler_copy_dialog_title;
    }

    @Execute
    public void run(@Named("activeShell") Shell shell) {

        // Nothing happens when the part has no selection.
        Object selection = this.selectionService.getSelection("synetia.spools.part");

        if (selection != null) {

            IConnection activeConnection = this.connectionService.getLastUsedActiveConnection();
            if (activeConnection == null) {
                Notifier.notify(this.dialogTitle, Messages.spools_handler_copy_conn_not_active, Notifier.Type.DISCONNECTED, true);
                return;
            }

            AS400 system = activeConnection.getSystem();

            // The validator is built through the context so that its own injected dependencies are
            // filled in.
            InputDialog dialog = new InputDialog(shell, Messages.spools_handler_copy_input_title,
                    Messages.spools_handler_copy_input_prompt, null, ContextInjectionFactory.make(
                            ObjectPathValidator.class, this.context));

            if (dialog.open() == Window.OK) {
                // Input is upper-cased before splitting, so "mylib/myq" becomes MYLIB and MYQ;
                // only exactly two parts continue.
                String[] qparts = dialog.getValue().toUpperCase().split("/");

                if (qparts.length == 2) {

                    // MYLIB and MYQ become /QSYS.LIB/MYLIB.LIB/MYQ.OUTQ, which serves both as the
                    // queue object's path and for the existence check.
                    QSYSObjectPathName qname = new QSYSObjectPathName(qparts[0], qparts[1], "OUTQ");
                    OutputQueue queue = new OutputQueue(system, qname.getPath());

                    if (this.connUtilFacade.doesObjectExist(activeConnection, qname.getPath())) {

                        // The selection is taken to be a structured selection holding only
                        // SpooledFileListItem entries.
                        IStructuredSelection ss = (IStructuredSelection) selection;
                        for (Iterator<?> iterator = ss.iterator(); iterator.hasNext();) {
                            SpooledFileListItem spoolItem = (SpooledFileListItem) iterator.next();
                            // Each list item is turned into a SpooledFile on the last used active
                            // connection's system.
                            SpooledFile spool = SpoolUtil.toSpoolFile(this.connectionService.getLastUsedActiveConnection()
                                    .getSystem(), spoolItem);

                            try {
                                // A failed copy is logged and notified by file name, and the loop
                                // goes on with the next item.
                                spool.copy(queue);
                            } catch (Exception e) {
                                String message = "Could not copy spooled file " + spoolItem.getName() + ". Error: "
                                        + e.getMessage();
                                this.logger.error(message, e);
                                Notifier.error(this.dialogTitle,
                                        String.format(Messages.spools_handler_copy_error, spoolItem.getName()));
                            }
                        }
                        // send delivers the event synchronously, so listeners handle it before run
                        // returns.
                        this.eventBroker.send("synetia/spools/update", new Object());
                    } else {
                        // A well formed name whose queue does not exist copies nothing and sends
                        // no update.
                        Notifier.error(this.dialogTitle,
                                String.format(Messages.spools_handler_copy_no_outqueue, dialog.getValue()));
                    }
                } else {
                    // Any number of parts other than two, such as "MYQ" or "A/B/C", is rejected
                    // here.
                    this.logger.debug(Option.spools, "The user entered an invalid qualified output queue: "
                            + dialog.getValue());
                    Notifier.error(this.dialogTitle,
                            String.format(Messages.spools_handler_copy_invalid_path, dialog.getValue()));
                }
            }
        }
    }
}
