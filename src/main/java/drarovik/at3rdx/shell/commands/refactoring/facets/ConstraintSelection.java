package drarovik.at3rdx.shell.commands.refactoring.facets;

import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3InvalidContextException;
import drarovik.at3rdx.kernel.expressions.EOLexpressions.EOLExpression;
import drarovik.at3rdx.kernel.facets.FacetQuery;

/**
 * Selects the nodes for which an EOL condition on self holds, written $condition$, e.g.
 * $self.duration > 3$.
 */
public class ConstraintSelection extends FacetQuery {

	private String condition;
	private EOLExpression expression;

	public ConstraintSelection(String condition) {
		this.condition = condition;
		this.expression = new EOLExpression(0, condition);
	}

	/**
	 * The nodes of m, in the model's order, on which the condition evaluates to true. Facet
	 * instances are left out.
	 */
	@Override
	public List<Node> getTargets(Model m) {
		if (m == null)
			throw new At3InvalidContextException(m);
		List<Node> targets = new ArrayList<>();
		for (QualifiedElement e : m.getChildren()) {
			if (!(e instanceof Node) || m.isFacetInstance(e))
				continue;
			Object holds = expression.evaluate(m, e);
			if (Boolean.TRUE.equals(holds))
				targets.add((Node) e);
		}
		return targets;
	}

	@Override
	public String toString() {
		return "$" + condition + "$";
	}
}
