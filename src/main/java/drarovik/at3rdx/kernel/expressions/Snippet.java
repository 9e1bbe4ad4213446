package drarovik.at3rdx.kernel.expressions;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.expressions.EOLexpressions.EOLExpression;

/**
 * A piece of code (EOL text, written $...$ in model files) with the potency at which it applies.
 */
public class Snippet {

	protected int potency;
	protected String text;

	public Snippet(int potency, String text) {
		this.potency = potency;
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public int getPotency() {
		return potency;
	}

	/**
	 * Evaluates the text as an EOL expression with self bound to the given element, in context.
	 */
	@SuppressWarnings("unchecked")
	public <T> T evaluate(Model context, QualifiedElement self) throws At3Exception {
		return (T) new EOLExpression(potency, getText()).evaluate(context, self);
	}
}
