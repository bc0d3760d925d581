package synetia.ui.pref.api;

import java.util.Set;

/**
 * A named group of preferences, shown together.
 */
public interface IPreferenceNode {

	String getId();

	/**
	 * Returns the node, so setters can be chained.
	 */
	IPreferenceNode setId(String pId);

	String getName();

	IPreferenceNode setName(String pName);

	Set<Preference> getPreferences();
}
