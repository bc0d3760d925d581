package synetia.services;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Gives the e4 contexts a {@link TextAttributeService} made by injection, so that it gets the
 * application's preference node.
 */
public class TextAttributeServiceFunction extends ContextFunction {

	@Override
	public Object compute(IEclipseContext pContext, String pContextKey) {
		// A plain new would leave the @Preference field null; injection fills it from this
		// context.
		return ContextInjectionFactory.make(TextAttributeService.class, pContext);
	}
}
