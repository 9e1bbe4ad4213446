package drarovik.at3rdx.kernel.exceptions;

import drarovik.at3rdx.kernel.QualifiedElement;

/**
 * Two elements of the same type hold the same value in the type's key (identifier) field.
 */
public class At3DuplicateIdValueException extends At3Exception {

	private static final long serialVersionUID = 1L;

	public At3DuplicateIdValueException(QualifiedElement first, QualifiedElement second, String keyField) {
		super("Elements " + first.name() + " and " + second.name() + " have the same value in key field '"
				+ keyField + "'");
	}
}
