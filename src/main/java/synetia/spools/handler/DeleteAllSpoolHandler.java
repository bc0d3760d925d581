/*
 * Deletes every spooled file currently listed in the spools part, not only the selected ones.
 * canExecute enables the command only while the last used active connection exists and is
 * connected. run asks for confirmation first when a preference calls for it. It then deletes the
 * listed files and sends a refresh for that connection when at least one deletion succeeded.
 */
package synetia.spools.handler;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.SpooledFile;
import com.ibm.as400.access.list.SpooledFileListItem;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.text.MessageFormat;

import synetia.common.debug.Debug;
import synetia.i18n.Messages;
import synetia.services.api.IActiveConnectionService;
import synetia.spools.SpoolUtil;
import synetia.spools.SpooledFilesPart;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class DeleteAllSpoolHandler {

    private Debug logger = Debug.getInstance();

    @Inject
    private IEventBroker eventBroker;

    @Inject
    private IActiveConnectionService connectionService;

    @CanExecute
    public boolean canExecute() {
        if (this.connectionService.getLastUsedActiveConnection() != null
                && this.connectionService.getLastUsedActiveConnection().isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    @Execute
    public void run(@Preference(nodePath = "synetia.application") IEclipsePreferences pApplicationPreferences,
            EPartService pPartService, @Named("activeShell") Shell pShell) {

        // If the part is not found, run does nothing.
        MPart part = pPartService.findPart("synetia.spools.part");

        if (part != null) {

            // The prompt is shown unless the preference is explicitly false; an unset key counts
            // as true.
            boolean promptOnDelete = pApplicationPreferences.getBoolean("synetia.spools.prompt", true);
            if (promptOnDelete) {

                MessageDialog dialog = new MessageDialog(pShell, Messages.common_dialog_confirm, null,
                        Messages.spools_handler_delete_confirm, MessageDialog.QUESTION, new String[] { Messages.common_yes,
                                Messages.common_no }, 0);

                // Yes is button index 0, which equals Window.OK, so only choosing Yes proceeds.
                if (dialog.open() == Window.OK) {
                    boolean deleted = this.deleteSpooledFiles(part);
                    if (deleted) {
                        // The refresh event carries the connection's name as its data.
                        this.eventBroker.send("synetia/spools/refresh", this.connectionService.getLastUsedActiveConnection().getName());
                    }
                }

            } else {
                boolean deleted = this.deleteSpooledFiles(part);
                if (deleted) {
                    this.eventBroker.send("synetia/spools/refresh", this.connectionService.getLastUsedActiveConnection().getName());
                }
            }
        }
    }

    private boolean deleteSpooledFiles(MPart part) {

        boolean deleted = false;

        // getObject returns the part's implementation instance, which is null until the part has
        // been created.
        SpooledFilesPart spooledFilePart = (SpooledFilesPart) part.getObject();
        if (spooledFilePart != null) {

            // An empty list leaves deleted false, so no refresh is sent.
            SpooledFileListItem[] spools = spooledFilePart.getSpooledFiles();

            for (SpooledFileListItem item : spools) {

                AS400 system = this.connectionService.getLastUsedActiveConnection().getSystem();
                SpooledFile file = SpoolUtil.toSpoolFile(system, item);
                try {
                    file.delete();
                    // One success is enough to return true; for example, three files with one
                    // failure still trigger a refresh.
                    deleted = true;
                } catch (Exception e) {
                    // Failures are only logged, and the user gets no notification for them.
                    String message = MessageFormat.format("Could not delete spooled file {0} with number {1}", item.getName(),
                            item.getNumber());
                    this.logger.error(message, e);
                }
            }

            return deleted;
        }

        return deleted;
    }
}
