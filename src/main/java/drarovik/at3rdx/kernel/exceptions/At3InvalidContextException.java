package drarovik.at3rdx.kernel.exceptions;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;

/**
 * An element is created without a model, or a model does not accept it as a child.
 */
public class At3InvalidContextException extends At3Exception {

	private static final long serialVersionUID = 1L;

	public At3InvalidContextException(Model model) {
		super(model == null ? "No model given as context" : "Invalid context model " + model.name());
	}

	public At3InvalidContextException(Model model, QualifiedElement element) {
		super("Element " + (element == null ? null : element.name()) + " cannot be added to model "
				+ (model == null ? null : model.name()));
	}
}
