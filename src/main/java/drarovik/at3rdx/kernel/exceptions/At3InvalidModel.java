package drarovik.at3rdx.kernel.exceptions;

/**
 * A model that is not loaded, or cannot be used for the operation (e.g. it has no factory).
 */
public class At3InvalidModel extends At3Exception {

	private static final long serialVersionUID = 1L;

	public At3InvalidModel(String modelName) {
		super("Invalid model " + modelName + ": not loaded, or it cannot be instantiated");
	}
}
