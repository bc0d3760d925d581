/*
 * Checks ObjectPathValidator against messages built the same way the validator builds them: a
 * valid lowercase path yields null, a wrong slash count yields the format text, and a bad part
 * yields the name text with that part uppercased.
 */
package synetia.common.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import synetia.i18n.Messages;

import org.junit.jupiter.api.Test;

class ObjectPathValidatorTest {

	private final ObjectPathValidator validator = new ObjectPathValidator();

	@Test
	void acceptsLibraryAndObjectInAnyCase() {
		assertNull(validator.isValid("qgpl/Q$PRT#_1.@"));
	}

	@Test
	void rejectsOtherShapesAndInvalidNames() {
		assertEquals(Messages.validator_object_path_format, validator.isValid("QPRINT"));
		assertEquals(Messages.validator_object_path_format, validator.isValid("QSYS/QGPL/QPRINT"));
		assertEquals(String.format(Messages.validator_object_path_name, "1LIB"), validator.isValid("1lib/QPRINT"));
		assertEquals(String.format(Messages.validator_object_path_name, "ELEVENCHARS"), validator.isValid("QGPL/ELEVENCHARS"));
		assertEquals(String.format(Messages.validator_object_path_name, "Q-PRT"), validator.isValid("QGPL/Q-PRT"));
		// The trailing slash still gives an empty second part, because the validator splits with
		// limit -1.
		assertEquals(String.format(Messages.validator_object_path_name, ""), validator.isValid("QGPL/"));
	}
}
