package drarovik.at3rdx.kernel.expressions.EOLexpressions;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.behaviour.deepEOL.DeepEOLModule;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.expressions.Snippet;

/**
 * EOL statements run with self bound to a host element, e.g. self.total := self.a + self.b, as an
 * adapter of a synchronised field. The field is the name of the host's field it is about.
 */
public class EOLRawSnippet extends Snippet {

	private String field;

	public EOLRawSnippet(int potency, String field, String text) {
		super(potency, text);
		this.field = field;
	}

	public String getField() {
		return field;
	}

	/**
	 * Checks that the text parses as EOL statements; a parse problem becomes an At3Exception.
	 */
	public void compile() throws At3Exception {
		module();
	}

	/**
	 * Runs the statements with self bound to host, in a DeepEOLModule where every loaded model is
	 * visible by name; returns what a return statement gives, or null.
	 */
	@Override
	public Object evaluate(Model context, QualifiedElement host) throws At3Exception {
		DeepEOLModule module = module();
		module.setModels(context);
		module.setVariable("self", host);
		return module.run(toString());
	}

	/**
	 * A last statement without its semicolon, as in $self.a := 1$, gets one.
	 */
	private DeepEOLModule module() throws At3Exception {
		String code = getText().trim();
		if (!code.endsWith(";") && !code.endsWith("}"))
			code += ";";
		DeepEOLModule module = new DeepEOLModule();
		module.parseCode(code, toString());
		return module;
	}

	@Override
	public String toString() {
		return "$" + getText() + "$";
	}
}
