package drarovik.at3rdx.kernel.exceptions;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;

/**
 * A model holds a number of instances of a type outside the type's cardinality.
 */
public class At3InvalidNumberInstancesException extends At3Exception {

	private static final long serialVersionUID = 1L;

	public At3InvalidNumberInstancesException(Model model, QualifiedElement type, int number) {
		super("Invalid number of instances of " + type.name() + " in model " + model.name() + " (" + number
				+ "), cardinality is [" + type.getMinimum() + ".."
				+ (type.getMaximum() == -1 ? "*" : String.valueOf(type.getMaximum())) + "]");
	}
}
