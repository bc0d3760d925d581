/*
 * Puts each selected spooled file on hold immediately, skipping those already held. Each item's
 * status is read from the host first. Files already held produce an info notification, the others
 * are held, and any failure produces a warning naming the file. One update event follows the loop.
 */
package synetia.spools.handler;

import com.ibm.as400.access.PrintObject;
import com.ibm.as400.access.SpooledFile;
import com.ibm.as400.access.list.SpooledFileListItem;

import jakarta.inject.Inject;

import java.util.Iterator;

import synetia.common.debug.Debug;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.api.IActiveConnectionService;
import synetia.spools.SpoolUtil;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.IStructuredSelection;

public class HoldSpoolHandler {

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

            IStructuredSelection ss = (IStructuredSelection) selection;

            for (Iterator<?> iterator = ss.iterator(); iterator.hasNext();) {
                SpooledFile spool = SpoolUtil.toSpoolFile(this.connectionService.getLastUsedActiveConnection().getSystem(),
                        (SpooledFileListItem) iterator.next());

                try {
                    // Reading the status is a host call, so a failure here is reported in the same
                    // way as a failed hold.
                    String status = spool.getStringAttribute(PrintObject.ATTR_SPLFSTATUS);
                    if (status.equals("*HELD")) {
                        Notifier.info(Messages.spools_handler_hold_dialog_title,
                                String.format(Messages.spools_handler_hold_already_held, this.getName(spool)));
                        // A file already at *HELD is reported and left alone; the update event is
                        // still sent after the loop.
                        continue;
                    }
                    // *IMMED holds the file at once rather than at the end of the current page.
                    spool.hold("*IMMED");
                } catch (Exception e) {
                    String message = "Could not set spooled file " + this.getName(spool) + " on hold. Error: " + e.getMessage();
                    this.logger.error(message, e);
                    Notifier.warn(Messages.spools_handler_hold_dialog_title,
                            String.format(Messages.spools_handler_hold_error, this.getName(spool)));
                }
            }

            this.eventBroker.send("synetia/spools/update", new Object());
        }
    }

    /**
     * Builds a label of the form name (jobName/jobNumber/jobUser), for example "REPORT
     * (JOB/123456/USER)", matching the editor's title layout.
     */
    private String getName(SpooledFile pSpoolFile) {

        return pSpoolFile.getName() + " (" + pSpoolFile.getJobName() + "/" + pSpoolFile.getJobNumber() + "/"
                + pSpoolFile.getJobUser() + ")";
    }

}
