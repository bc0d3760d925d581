/*
 * Fills the public static String fields with localized texts: on first use of the class, the
 * static block has NLS.initializeMessages read the synetia.i18n.messages bundle and give each
 * field the property of the same name.
 */
package synetia.i18n;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the application, read from messages.properties beside this class; %s placeholders are
 * filled by the callers with String.format.
 */
public class Messages extends NLS {

	/**
	 * Base name of the properties bundle, in dotted form; NLS resolves it against the class loader
	 * of Messages.
	 */
	private static final String BUNDLE_NAME = "synetia.i18n.messages"; //$NON-NLS-1$

	/**
	 * Each field name must equal a key in the properties file, because NLS matches them by
	 * reflection; renaming a field without its key leaves that field without its text.
	 */
	public static String common_dialog_confirm;
	public static String common_no;
	public static String common_yes;
	public static String preferences_title;
	public static String spools_col1;
	public static String spools_col2;
	public static String spools_col3;
	public static String spools_col4;
	public static String spools_col5;
	public static String spools_col6;
	public static String spools_col7;
	public static String spools_col8;
	public static String spools_col9;
	public static String spools_dialog_title;
	public static String spools_handler_copy_conn_not_active;
	public static String spools_handler_copy_dialog_title;
	public static String spools_handler_copy_error;
	public static String spools_handler_copy_input_prompt;
	public static String spools_handler_copy_input_title;
	public static String spools_handler_copy_invalid_path;
	public static String spools_handler_copy_no_outqueue;
	public static String spools_handler_delete_confirm;
	public static String spools_handler_hold_already_held;
	public static String spools_handler_hold_dialog_title;
	public static String spools_handler_hold_error;
	public static String spools_handler_move_conn_not_active;
	public static String spools_handler_move_input_prompt;
	public static String spools_handler_move_input_title;
	public static String spools_handler_move_invalid_path;
	public static String spools_handler_move_no_outqueue;
	public static String spools_handler_move_notify_title;
	public static String spools_handler_release_already_ready;
	public static String spools_handler_release_error;
	public static String spools_handler_release_notify_title;
	public static String spools_large;
	public static String spools_large_title;
	public static String spools_loader_dialog_title;
	public static String spools_loader_error;
	public static String spools_part_load_error;
	public static String spools_part_no_active_conn;
	public static String spools_pref_name;
	public static String spools_pref_prompt;
	public static String spools_pref_wscst;
	public static String spools_pref_wscst_ttt;
	public static String spools_ttt_job;
	public static String spools_ttt_user;
	/**
	 * ObjectPathValidator returns the format text as it is, but fills the name text through
	 * String.format with the rejected part, so only the name text needs a %s.
	 */
	public static String validator_object_path_format;
	public static String validator_object_path_name;

	static {
		// Class initialization runs this before any field can be read, so callers never see the
		// fields unset.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private: the class is used only through its static fields.
	 */
	private Messages() {
	}
}
