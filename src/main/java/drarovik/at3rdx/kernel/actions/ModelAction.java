/*
 * Abstract base for actions evaluated against a model; the constructor only forwards potency,
 * owner, field name and result type.
 */
package drarovik.at3rdx.kernel.actions;

import drarovik.at3rdx.kernel.Type;
import drarovik.at3rdx.kernel.expressions.ExecutableSnippet;

public abstract class ModelAction extends ExecutableSnippet {

	public ModelAction(int potency, String owner, String fieldName, Type result) {
		super(potency, owner, fieldName, result);
	}

}
