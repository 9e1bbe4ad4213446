package drarovik.at3rdx.kernel.exceptions;

/**
 * A potency range [from to] that is not written from high to low.
 */
public class At3InvalidPotencyRangeException extends At3Exception {

	private static final long serialVersionUID = 1L;

	public At3InvalidPotencyRangeException(int from, int to) {
		super("Invalid potency range [" + from + " " + to + "]");
	}
}
