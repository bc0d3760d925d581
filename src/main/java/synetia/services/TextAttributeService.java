/*
 * Wraps the value stored under an id in the injected application preference node as a
 * TextAttribute, or returns null when nothing is stored.
 */
package synetia.services;

import jakarta.inject.Inject;

import synetia.common.model.TextAttribute;
import synetia.services.api.ITextAttributeService;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.extensions.Preference;

/**
 * Reads text attributes from the "synetia.application" preference node.
 */
public class TextAttributeService implements ITextAttributeService {

	/**
	 * Set only when the object is made by injection, as TextAttributeServiceFunction does.
	 */
	@Inject
	@Preference(nodePath = "synetia.application")
	private IEclipsePreferences fApplicationPreferences;

	@Override
	public TextAttribute get(String pId) {
		String value = this.fApplicationPreferences.get(pId, null);
		return value == null ? null : new TextAttribute(value);
	}
}
