package drarovik.at3rdx.kernel.exceptions;

import drarovik.at3rdx.kernel.Node;

/**
 * Thrown when a field name of a node resolves to fields of more than one of its facets.
 */
public class At3AmbiguousFieldAccessException extends At3Exception {

	private static final long serialVersionUID = 1L;

	public At3AmbiguousFieldAccessException(Node node, String fieldName) {
		super("Ambiguous access to field '" + fieldName + "' in " + node.name()
				+ ": several of its facets define it");
	}
}
