package synetia.ui.api;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

/**
 * Finds well-known elements of the application model.
 */
public class ModelUtil {

	/**
	 * Identifier of the part stack that holds the editors.
	 */
	public static final String SHARED_PARTSTACK_ID = "synetia.ui.partstack.shared"; //$NON-NLS-1$

	/**
	 * @return the editor part stack, or null when the model has none
	 */
	public static MPartStack getSharedPartstack(EModelService pModelService, MApplication pApplication) {
		// Null when no element has the id; an element of that id that is no part stack fails the
		// cast.
		return (MPartStack) pModelService.find(SHARED_PARTSTACK_ID, pApplication);
	}
}
