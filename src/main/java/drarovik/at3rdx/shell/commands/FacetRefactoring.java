package drarovik.at3rdx.shell.commands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.facets.FacetQuery;
import drarovik.at3rdx.parse.exceptions.MDunexpectedToken;
import drarovik.at3rdx.shell.commands.refactoring.facets.ConstraintSelection;
import drarovik.at3rdx.shell.commands.refactoring.facets.SetSelection;

/**
 * Base of the refactorings on the facets of the clabjects a facet query selects in ctx. A query is
 * written as a clabject name, a set [a, b, ...], or an EOL condition on self between '$'.
 */
public abstract class FacetRefactoring extends Refactoring {

	/**
	 * Selects the clabjects to work on
	 */
	protected FacetQuery query;

	/**
	 * The clabjects the query selected, set by checkPreCondition
	 */
	protected List<Node> targets;

	/**
	 * The shell's tokenizer and reader, kept by make for the read methods
	 */
	protected StreamTokenizer tokenizer;
	protected BufferedReader br;

	public FacetRefactoring(FacetQuery query) {
		this.query = query;
	}

	/**
	 * Reads an EOL condition; the current token is its opening '$'.
	 */
	protected FacetQuery readConstraint() throws IOException {
		return new ConstraintSelection(readEOLText());
	}

	/**
	 * Reads EOL text; the current token is its opening '$'. The text up to the closing '$' is taken
	 * as written (when '$' is a quote character of the tokenizer, it already is the token's value).
	 */
	protected String readEOLText() throws IOException {
		if (tokenizer.sval != null)
			return tokenizer.sval.trim();
		// Everything but '$' is read as one word; then the shell's syntax is restored for the
		// tokens that follow.
		tokenizer.resetSyntax();
		tokenizer.wordChars(0, 255);
		tokenizer.ordinaryChar('$');
		String text = "";
		int token = tokenizer.nextToken();
		if (token == StreamTokenizer.TT_WORD) {
			text = tokenizer.sval;
			token = tokenizer.nextToken();
		}
		restoreSyntax();
		if (token != '$')
			throw new MDunexpectedToken(token, tokenizer, "closing $");
		return text.trim();
	}

	/**
	 * Reads a set of clabject names, [a, b, ...]; the current token is its '['.
	 */
	protected FacetQuery readSet() throws IOException {
		List<String> names = new ArrayList<>();
		int token = tokenizer.nextToken();
		while (token != ']') {
			if (token == StreamTokenizer.TT_WORD || token == '"' || token == '\'')
				names.add(tokenizer.sval);
			else if (token != ',')
				throw new MDunexpectedToken(token, tokenizer, "clabject name, ',' or ']'");
			token = tokenizer.nextToken();
		}
		return new SetSelection(names);
	}

	/**
	 * The syntax the shell gives its tokenizer: that of a new StreamTokenizer with '_' in words
	 * ('!' and ':' stay ordinary, as the commands set them).
	 */
	private void restoreSyntax() {
		tokenizer.resetSyntax();
		tokenizer.wordChars('a', 'z');
		tokenizer.wordChars('A', 'Z');
		tokenizer.wordChars(128 + 32, 255);
		tokenizer.wordChars('_', '_');
		tokenizer.whitespaceChars(0, ' ');
		tokenizer.commentChar('/');
		tokenizer.quoteChar('"');
		tokenizer.quoteChar('\'');
		tokenizer.parseNumbers();
	}
}
