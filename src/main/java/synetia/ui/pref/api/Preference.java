package synetia.ui.pref.api;

/**
 * One preference: its key in the "synetia.application" node, its type (Boolean or String), its
 * label, its tooltip and its default value.
 */
public class Preference {

	/**
	 * The key in the preference node; the dialog also sorts by it.
	 */
	private String fId;
	/**
	 * Only Boolean.class is told apart; any other type is treated as text.
	 */
	private Class<?> fType;
	private String fName;
	private String fDescription;
	/**
	 * The default as text; for Boolean types only "true", in any case, counts as true.
	 */
	private String fValue;

	public String getId() {
		return this.fId;
	}

	public void setId(String pId) {
		this.fId = pId;
	}

	public Class<?> getType() {
		return this.fType;
	}

	public void setType(Class<?> pType) {
		this.fType = pType;
	}

	public String getName() {
		return this.fName;
	}

	public void setName(String pName) {
		this.fName = pName;
	}

	public String getDescription() {
		return this.fDescription;
	}

	public void setDescription(String pDescription) {
		this.fDescription = pDescription;
	}

	/**
	 * @return the default value, as text
	 */
	public String getValue() {
		return this.fValue;
	}

	public void setValue(String pValue) {
		this.fValue = pValue;
	}
}
