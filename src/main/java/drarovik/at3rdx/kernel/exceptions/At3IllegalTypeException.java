package drarovik.at3rdx.kernel.exceptions;

/**
 * Thrown when a type name is neither defined nor allowed where an element is created.
 */
public class At3IllegalTypeException extends At3Exception {

	private static final long serialVersionUID = 1L;

	public At3IllegalTypeException(String typeName) {
		super("Illegal type '" + typeName + "'");
	}
}
