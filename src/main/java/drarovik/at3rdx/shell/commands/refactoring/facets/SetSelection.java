package drarovik.at3rdx.shell.commands.refactoring.facets;

import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.facets.FacetQuery;

/**
 * Selects the nodes with the given names, written [a, b, ...].
 */
public class SetSelection extends FacetQuery {

	private List<String> names;

	public SetSelection(List<String> names) {
		this.names = new ArrayList<>(names);
	}

	/**
	 * The nodes in the order of the names.
	 *
	 * @throws drarovik.at3rdx.kernel.exceptions.At3IllegalAccessException if m has no node with
	 *             one of the names
	 */
	@Override
	public List<Node> getTargets(Model m) {
		List<Node> targets = new ArrayList<>();
		for (String name : names)
			targets.addAll(new ObjectSelection(name).getTargets(m));
		return targets;
	}

	@Override
	public String toString() {
		return names.toString();
	}
}
