package synetia.common.validator;

import java.util.regex.Pattern;

import synetia.i18n.Messages;

import org.eclipse.jface.dialogs.IInputValidator;

/**
 * Accepts a qualified object path LIBRARY/OBJECT whose two parts are valid IBM i names, in any case.
 */
public class ObjectPathValidator implements IInputValidator {

	/**
	 * A first character that is a letter, $, # or @, then up to nine more; ten characters at most.
	 */
	private static final Pattern NAME = Pattern.compile("[A-Z$#@][A-Z0-9$#@_.]{0,9}"); //$NON-NLS-1$

	@Override
	public String isValid(String pText) {
		// Limit -1 keeps empty parts, so "QGPL/" gives two parts and fails on the empty name, not
		// on the format.
		String[] parts = pText.toUpperCase().split("/", -1); //$NON-NLS-1$
		if (parts.length != 2) {
			return Messages.validator_object_path_format;
		}
		for (String part : parts) {
			if (!NAME.matcher(part).matches()) {
				return String.format(Messages.validator_object_path_name, part);
			}
		}
		return null;
	}
}
