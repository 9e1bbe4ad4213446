package drarovik.at3rdx.kernel.expressions.EOLexpressions;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.behaviour.deepEOL.DeepEOLModule;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.expressions.Snippet;

import org.eclipse.epsilon.eol.types.EolModelElementType;

/**
 * An EOL expression, e.g. self.duration * 2, evaluated with self bound to an element. Used for
 * derived fields, constraints and selection conditions.
 */
public class EOLExpression extends Snippet {

	public EOLExpression(int potency, String text) {
		super(potency, text);
	}

	/**
	 * The value of the expression for self (may be null), run through a DeepEOLModule where every
	 * loaded model is visible by name and context resolves type names without a model prefix. An
	 * element named in the text (a name EOL reads as a type) is returned as the element itself.
	 */
	@Override
	public Object evaluate(Model context, QualifiedElement self) throws At3Exception {
		DeepEOLModule module = module();
		module.setModels(context);
		module.setVariable("self", self);
		Object res = module.run(toString());
		if (res instanceof EolModelElementType && context != null) {
			QualifiedElement qe = context.getQualifiedElement(((EolModelElementType) res).getTypeName());
			if (qe != null)
				return qe;
		}
		return res;
	}

	private DeepEOLModule module() throws At3Exception {
		DeepEOLModule module = new DeepEOLModule();
		module.parseCode("return " + getText() + ";", toString());
		return module;
	}

	@Override
	public String toString() {
		return "$" + getText() + "$";
	}
}
