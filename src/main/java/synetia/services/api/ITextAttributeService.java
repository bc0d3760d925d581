package synetia.services.api;

import synetia.common.model.TextAttribute;

/**
 * Gives the text attributes, such as fonts, that the user stored in the preferences.
 */
public interface ITextAttributeService {

	/**
	 * @return the attribute stored under that id, or null
	 */
	TextAttribute get(String pId);
}
