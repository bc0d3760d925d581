package synetia.ui.api;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Runs commands of the application model.
 */
public class WorkspaceUtil {

	/**
	 * Executes the handler of the command in the given context, if it can execute there.
	 */
	public static void runCommand(String pCommandId, IEclipseContext pContext) {
		// Needs ECommandService and EHandlerService in the context; the command takes no
		// parameters.
		ParameterizedCommand command = pContext.get(ECommandService.class).createCommand(pCommandId, null);
		EHandlerService handlerService = pContext.get(EHandlerService.class);
		// A command without an enabled handler here is silently not run.
		if (handlerService.canExecute(command)) {
			handlerService.executeHandler(command);
		}
	}
}
