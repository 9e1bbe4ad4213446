package drarovik.at3rdx.kernel.exceptions;

import drarovik.at3rdx.kernel.Node;

/**
 * Thrown when a facet is added to a node that already has a facet of a type the facet model's
 * interface declares incompatible with it.
 */
public class At3IncompatibleFacets extends At3Exception {

	private static final long serialVersionUID = 1L;

	public At3IncompatibleFacets(Node node, String existingFacetType, String newFacetType) {
		super("Facet type " + newFacetType + " is incompatible with facet type " + existingFacetType
				+ " already in " + node.name());
	}
}
