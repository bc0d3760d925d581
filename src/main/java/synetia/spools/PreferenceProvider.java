/*
 * Builds one preference node holding two preferences and hands it to a preference service.
 * Registration works in either call order: activate adds the node if a service is already bound,
 * and bindPreferenceService adds any nodes that activate has already built. Unbinding only drops
 * the service reference.
 */
package synetia.spools;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import synetia.i18n.Messages;
import synetia.ui.pref.api.IPreferenceNode;
import synetia.ui.pref.api.IPreferenceProvider;
import synetia.ui.pref.api.IPreferencesService;
import synetia.ui.pref.api.Preference;
import synetia.ui.pref.api.PreferenceNode;

/**
 * Provides this plugin's preferences to the {@link IPreferencesService}.
 */
public class PreferenceProvider implements IPreferenceProvider {

	private IPreferencesService preferenceService;

	private List<IPreferenceNode> preferenceNodes;

	public void activate() {
		// The list is rebuilt on each activation, so a second activate replaces the nodes that a
		// later bind would register.
		preferenceNodes = new LinkedList<IPreferenceNode>();
		PreferenceNode node = (PreferenceNode) new PreferenceNode().setId("synetia.spools").setName(Messages.spools_pref_name);
		node.setPreferences(buildPreferences());
		preferenceNodes.add(node);
		if (preferenceService != null) {
			for (IPreferenceNode n : preferenceNodes) {
				preferenceService.add(n);
			}
		}
	}

	/**
	 * Default values are stored as text: the prompt flag defaults to "true" and the wscst string
	 * defaults to empty.
	 */
	private Set<Preference> buildPreferences() {
		Set<Preference> preferences = new HashSet<Preference>();
		Preference preference = new Preference();
		preference.setId("synetia.spools.prompt");
		preference.setType(Boolean.class);
		preference.setName(Messages.spools_pref_prompt);
		// The value is kept as a string even though the declared type is Boolean.
		preference.setValue(Boolean.TRUE.toString());
		preferences.add(preference);
		preference = new Preference();
		preference.setId("synetia.spools.wscst");
		preference.setType(String.class);
		preference.setName(Messages.spools_pref_wscst);
		preference.setDescription(Messages.spools_pref_wscst_ttt);
		preference.setValue("");
		preferences.add(preference);
		return preferences;
	}

	public void bindPreferenceService(IPreferencesService service) {
		this.preferenceService = service;
		if (preferenceNodes != null) {
			for (IPreferenceNode n : preferenceNodes) {
				preferenceService.add(n);
			}
		}
	}

	public void unbindPreferenceService(IPreferencesService service) {
		// Nodes already added to the old service are not removed here; only the reference is
		// cleared.
		this.preferenceService = null;
	}
}
