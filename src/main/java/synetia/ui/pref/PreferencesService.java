/*
 * Keeps nodes in a CopyOnWriteArrayList, so providers can add while the dialog iterates; getNodes
 * returns the live list in insertion order.
 */
package synetia.ui.pref;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import synetia.ui.pref.api.IPreferenceNode;
import synetia.ui.pref.api.IPreferencesService;

/**
 * Keeps the preference nodes that the providers add.
 */
public class PreferencesService implements IPreferencesService {

	private final List<IPreferenceNode> fNodes = new CopyOnWriteArrayList<>();

	@Override
	public void add(IPreferenceNode pNode) {
		this.fNodes.add(pNode);
	}

	@Override
	public List<IPreferenceNode> getNodes() {
		return this.fNodes;
	}
}
