package drarovik.at3rdx.kernel.exceptions;

/**
 * Thrown when a model is registered under a name that another model already has.
 */
public class At3DuplicatedModelName extends At3Exception {

	private static final long serialVersionUID = 1L;

	public At3DuplicatedModelName(String modelName) {
		super("A model named '" + modelName + "' already exists");
	}
}
