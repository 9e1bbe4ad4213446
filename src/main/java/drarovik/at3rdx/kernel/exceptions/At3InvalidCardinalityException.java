package drarovik.at3rdx.kernel.exceptions;

import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.QualifiedElement;

/**
 * A cardinality whose bounds are rejected (a maximum of -1 stands for no upper bound).
 */
public class At3InvalidCardinalityException extends At3Exception {

	private static final long serialVersionUID = 1L;

	public At3InvalidCardinalityException(int min, int max) {
		super("Invalid cardinality " + bounds(min, max));
	}

	/**
	 * A slot holding a number of values outside its field's cardinality.
	 */
	public At3InvalidCardinalityException(QualifiedElement owner, Field f, int values) {
		super("Field '" + f.name() + "' of " + owner.name() + " has " + values + " value(s), expected "
				+ bounds(f.getMinimum(), f.getMaximum()));
	}

	private static String bounds(int min, int max) {
		return "[" + min + ".." + (max == -1 ? "*" : String.valueOf(max)) + "]";
	}
}
