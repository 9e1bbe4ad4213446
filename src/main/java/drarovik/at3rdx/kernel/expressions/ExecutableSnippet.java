package drarovik.at3rdx.kernel.expressions;

import drarovik.at3rdx.kernel.Type;

/**
 * Base of the snippets that are actions on model elements: each subclass gives its text and what
 * evaluate does. It keeps a name (the owner it acts for) and the type of its result.
 */
public abstract class ExecutableSnippet extends Snippet {

	protected String name;
	protected Type type;

	public ExecutableSnippet(int potency, String name, String text, Type type) {
		super(potency, text);
		this.name = name;
		this.type = type;
	}
}
