package synetia.ui.pref.api;

import java.util.List;

/**
 * Keeps the preference nodes that the plug-ins contribute, for the preferences dialog.
 */
public interface IPreferencesService {

	/**
	 * Appends the node; the dialog shows nodes in this order.
	 */
	void add(IPreferenceNode pNode);

	/**
	 * @return the nodes in the order they were added
	 */
	List<IPreferenceNode> getNodes();
}
