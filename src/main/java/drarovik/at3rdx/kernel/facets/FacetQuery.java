package drarovik.at3rdx.kernel.facets;

import java.util.List;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;

/**
 * Selects the nodes of a model that facets are added to or removed from.
 */
public abstract class FacetQuery {

	/**
	 * Returns the nodes of m this query selects.
	 */
	public abstract List<Node> getTargets(Model m);
}
