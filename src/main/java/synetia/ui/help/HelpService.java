package synetia.ui.help;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import synetia.notifications.Notifier;

import org.eclipse.e4.ui.services.help.EHelpService;
import org.eclipse.swt.widgets.Control;

/**
 * The application's help service: it ties help context ids to controls and, as the application has
 * no help contents, names the context of the help asked for (F1) in a notice.
 */
public class HelpService implements EHelpService {

	private final Set<String> fContextIds = ConcurrentHashMap.newKeySet();

	@Override
	public void displayHelp(String pContextId) {
		Notifier.info("Help", pContextId); //$NON-NLS-1$
	}

	@Override
	public void setHelp(Object pObject, String pContextId) {
		// Other objects get no listener; their id is only recorded for hasHelp.
		if (pObject instanceof Control control) {
			control.setData(HELP_CONTEXT_ID, pContextId);
			// F1 on the control shows the notice with this id.
			control.addHelpListener(e -> displayHelp(pContextId));
		}
		// Recorded for any object, so hasHelp is true for every id ever set.
		this.fContextIds.add(pContextId);
	}

	@Override
	public boolean hasHelp(String pContextId) {
		return this.fContextIds.contains(pContextId);
	}
}
