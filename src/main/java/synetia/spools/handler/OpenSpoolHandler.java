/*
 * Opens the first selected spooled file in a new editor part, asking for confirmation first when
 * the file is large. run takes the active selection, checks the page count and hands the file to
 * open. open creates a part from a generic descriptor, points it at the spooled file editor class
 * and stores an input URI and the connection name on it. composeInputUri and getName build
 * identifying strings from the file's name, number and job attributes, taking the system name from
 * the last used active connection.
 */
package synetia.spools.handler;

import com.ibm.as400.access.list.SpooledFileListItem;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Iterator;

import synetia.i18n.Messages;
import synetia.services.api.IActiveConnectionService;
import synetia.ui.api.ModelUtil;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;

public class OpenSpoolHandler {

	public static final String ID = "synetia.spools.command.open"; //$NON-NLS-1$

	@Inject
	private EPartService partService;

	@Inject
	private EModelService modelService;

	@Inject
	private MApplication application;

	@Inject
	private IActiveConnectionService activeConnectionService;

	@Execute
	public void run(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, ESelectionService selectionService) {
		// Takes the selection of the active part, not of a part with a given id.
		Object selection = selectionService.getSelection();
		if (selection != null) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			Iterator<?> iterator = ss.iterator();
			// Only the first selected element is opened; any further selected files are ignored.
			if (iterator.hasNext()) {
				SpooledFileListItem file = (SpooledFileListItem) iterator.next();
				boolean confirmed = true;
				try {
					// Above 500 pages the user must confirm, while exactly 500 opens directly. If
					// reading the page count throws, the exception is swallowed and confirmed
					// stays true, so the file opens without asking.
					if (file.getTotalPages() > 500) {
						confirmed = MessageDialog.openConfirm(shell, Messages.spools_large_title, Messages.spools_large);
					}
				} catch (Exception e) {
				}
				if (confirmed) {
					open(file);
				}

			}
		}
	}

	private void open(SpooledFileListItem file) {
		final String uri = composeInputUri(file);
		final String name = getName(file);
		MPart part = partService.createPart("synetia.ui.editor.partdescriptor.default"); //$NON-NLS-1$
		part.setLabel(file.getName());
		part.setTooltip(name);
		part.setCloseable(true);
		part.setContributionURI("bundleclass://synetia.spools/synetia.spools.editor.SpooledFileEditor"); //$NON-NLS-1$
		// The input URI and connection name are stored in the part's persisted state under editor
		// keys; the URI is stored again as a property below.
		part.getPersistedState().put("synetia.editor.inputUri", uri); //$NON-NLS-1$
		part.getPersistedState().put("synetia.editor.connection", activeConnectionService.getLastUsedActiveConnection().getName()); //$NON-NLS-1$

		// removeOnHide is the Eclipse 4 tag that takes the part out of the model when it is
		// hidden, instead of keeping it around.
		part.getTags().add("removeOnHide"); //$NON-NLS-1$
		part.getProperties().put("synetia.editor", Boolean.TRUE.toString()); //$NON-NLS-1$
		part.getProperties().put("synetia.editor.inputUri", uri); //$NON-NLS-1$

		// Add it to the part stack
		MPartStack editorPartStack = ModelUtil.getSharedPartstack(modelService, application);
		// With no shared stack, the part is shown without first being added to a container here.
		if (editorPartStack != null) {
			editorPartStack.getChildren().add(part);
		}

		// activate it
		partService.showPart(part, EPartService.PartState.ACTIVATE);
		partService.bringToTop(part);
	}

	private String composeInputUri(SpooledFileListItem file) {
		return "spooledfile://" + activeConnectionService.getLastUsedActiveConnection().getSystemName() + "/" //$NON-NLS-1$ //$NON-NLS-2$
				+ file.getName() + "/" + String.valueOf(file.getNumber()) + "/" + file.getJobName() + "/" + file.getJobNumber() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "/" + file.getJobUser(); //$NON-NLS-1$
	}

	private String getName(SpooledFileListItem spooledFile) {
		// Tooltip text such as QPRINT (QPADEV0001/123456/USER1); unlike the URI, it leaves out the
		// file number and the system.
		return spooledFile.getName() + " (" + spooledFile.getJobName() + "/" + spooledFile.getJobNumber() + "/" + spooledFile.getJobUser() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

}
