package drarovik.at3rdx.parse.exceptions;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.exceptions.At3Exception;

/**
 * An element read from a file could not be created (in the given model, if any).
 */
public class MDinvalidElementCreation extends At3Exception {

	private static final long serialVersionUID = 1L;

	public MDinvalidElementCreation(String element, Model model) {
		super("Cannot create " + element + (model == null ? "" : " in model " + model.name()));
	}
}
