/*
 * When the handler executes, e4 supplies the active shell, the preferences service and the
 * application preference node from the context; the handler opens a PreferencesDialog over all
 * registered nodes, and the dialog writes back into that same node.
 */
package synetia.ui.pref;

import jakarta.inject.Named;

import synetia.ui.pref.api.IPreferencesService;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the preferences dialog on the registered nodes and the "synetia.application" node.
 */
public class OpenPreferencesHandler {

	@Execute
	public void run(@Named(IServiceConstants.ACTIVE_SHELL) Shell pShell, IPreferencesService pPreferencesService,
			@Preference(nodePath = "synetia.application") IEclipsePreferences pApplicationPreferences) {
		new PreferencesDialog(pShell, pPreferencesService.getNodes(), pApplicationPreferences).open();
	}
}
