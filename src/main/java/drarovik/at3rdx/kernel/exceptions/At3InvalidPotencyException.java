package drarovik.at3rdx.kernel.exceptions;

import drarovik.at3rdx.kernel.Model;

/**
 * A potency that is out of range for the operation.
 */
public class At3InvalidPotencyException extends At3Exception {

	private static final long serialVersionUID = 1L;

	public At3InvalidPotencyException(Model model) {
		super("Invalid potency " + model.getPotency() + " of model " + model.name());
	}

	public At3InvalidPotencyException(int potency) {
		super("Invalid potency " + potency);
	}
}
