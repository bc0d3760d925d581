/*
 * Mutable node whose setters return this for chaining, e.g. new
 * PreferenceNode().setId(a).setName(b); its preferences sit in a HashSet that compares by
 * identity, since Preference does not override equals.
 */
package synetia.ui.pref.api;

import java.util.HashSet;
import java.util.Set;

/**
 * A plain preference node.
 */
public class PreferenceNode implements IPreferenceNode {

	private String fId;
	private String fName;
	private Set<Preference> fPreferences = new HashSet<>();

	@Override
	public String getId() {
		return this.fId;
	}

	@Override
	public IPreferenceNode setId(String pId) {
		this.fId = pId;
		return this;
	}

	@Override
	public String getName() {
		return this.fName;
	}

	@Override
	public IPreferenceNode setName(String pName) {
		this.fName = pName;
		return this;
	}

	@Override
	public Set<Preference> getPreferences() {
		return this.fPreferences;
	}

	/**
	 * Replaces the set; later getPreferences calls return the given set itself.
	 */
	public void setPreferences(Set<Preference> pPreferences) {
		this.fPreferences = pPreferences;
	}
}
