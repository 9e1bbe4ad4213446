package drarovik.at3rdx.kernel.exceptions;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;

/**
 * Access to something an element does not have: an unknown field of an element, or an element
 * (type) a model neither holds nor allows.
 */
public class At3IllegalAccessException extends At3Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * E.g. "Element 'Task' not found in model Process".
	 */
	public At3IllegalAccessException(Model model, String name) {
		super("Element '" + name + "' not found in model " + model.name());
	}

	/**
	 * E.g. "Field 'x' not found in Task".
	 */
	public At3IllegalAccessException(QualifiedElement element, String fieldName) {
		super("Field '" + fieldName + "' not found in " + element.name());
	}
}
