/*
 * Resolves one name to a one-element node list for a facet query, throwing instead of returning an
 * empty list when the model has no such node.
 */
package drarovik.at3rdx.shell.commands.refactoring.facets;

import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3InvalidContextException;
import drarovik.at3rdx.kernel.exceptions.At3IllegalAccessException;
import drarovik.at3rdx.kernel.facets.FacetQuery;

/**
 * Selects one node by its name.
 */
public class ObjectSelection extends FacetQuery {

	private String name;

	public ObjectSelection(String name) {
		this.name = name;
	}

	/**
	 * @throws At3IllegalAccessException if m has no node with the name
	 */
	@Override
	public List<Node> getTargets(Model m) {
		if (m == null)
			throw new At3InvalidContextException(m);
		QualifiedElement e = m.getQualifiedElement(name);
		// An element of that name that is not a Node is refused just like an absent name.
		if (!(e instanceof Node))
			throw new At3IllegalAccessException(m, name);
		List<Node> targets = new ArrayList<>();
		targets.add((Node) e);
		return targets;
	}

	@Override
	public String toString() {
		return name;
	}
}
