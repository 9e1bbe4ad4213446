package drarovik.at3rdx.kernel.exceptions;

import drarovik.at3rdx.kernel.Annotation;

/**
 * Thrown when an annotation is given the same parameter twice.
 */
public class At3DuplicateAnnotationParam extends At3Exception {

	private static final long serialVersionUID = 1L;

	public At3DuplicateAnnotationParam(Annotation annotation, String param) {
		super("Duplicate parameter '" + param + "' in annotation @" + annotation.name());
	}
}
