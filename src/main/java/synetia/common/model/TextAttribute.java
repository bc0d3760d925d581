package synetia.common.model;

/**
 * A stored text attribute, such as an editor font, as its preference value.
 */
public class TextAttribute {

	private final String fValue;

	/**
	 * Keeps the preference text as stored; nothing is parsed here.
	 */
	public TextAttribute(String pValue) {
		this.fValue = pValue;
	}

	public String getValue() {
		return this.fValue;
	}
}
