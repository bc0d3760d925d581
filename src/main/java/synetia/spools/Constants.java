/*
 * Holds one public string constant, an editor part descriptor id.
 */
package synetia.spools;

public class Constants {

	public static final String EDITOR_PART_ID = "synetia.partdescriptor.spooled_file_editor";
}
