/*
 * Deletes each spooled file selected in the spools part. Every list item is converted to a
 * SpooledFile on the last used active connection's system, and one update event is sent
 * afterwards.
 */
package synetia.spools.handler;

import com.ibm.as400.access.SpooledFile;
import com.ibm.as400.access.list.SpooledFileListItem;

import jakarta.inject.Inject;

import java.util.Iterator;

import synetia.common.debug.Debug;
import synetia.services.api.IActiveConnectionService;
import synetia.spools.SpoolUtil;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.IStructuredSelection;

public class DeleteSpoolHandler {

    private Debug logger = Debug.getInstance();

    @Inject
    private IEventBroker eventBroker;

    @Inject
    private ESelectionService selectionService;

    @Inject
    private IActiveConnectionService connectionService;

    @Execute
    public void run() {

        Object selection = this.selectionService.getSelection("synetia.spools.part");

        if (selection != null) {

            // The selection is taken to hold only SpooledFileListItem entries.
            IStructuredSelection ss = (IStructuredSelection) selection;

            for (Iterator<?> iterator = ss.iterator(); iterator.hasNext();) {
                SpooledFile spool = SpoolUtil.toSpoolFile(this.connectionService.getLastUsedActiveConnection().getSystem(),
                        (SpooledFileListItem) iterator.next());

                try {
                    spool.delete();
                } catch (Exception e) {
                    // A failed deletion is only logged, with no user notification, and the loop
                    // continues.
                    String message = "Could not delete spooled file " + spool.getName() + ". Error: " + e.getMessage();
                    this.logger.error(message, e);
                }
            }

            // Sent after the loop even if some deletions failed; an empty but non-null selection
            // still triggers it.
            this.eventBroker.send("synetia/spools/update", new Object());
        }
    }

}
