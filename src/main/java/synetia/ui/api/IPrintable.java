package synetia.ui.api;

/**
 * A part whose text can be printed under a title.
 */
public interface IPrintable {

	/**
	 * The title printed above the content.
	 */
	String getTitle();

	String getContent();
}
