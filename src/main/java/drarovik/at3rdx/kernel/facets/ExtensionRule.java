package drarovik.at3rdx.kernel.facets;

import java.util.ArrayList;
import java.util.List;

/**
 * A law of a type node: the elements its query selects get its facets, and lose them when the
 * query no longer selects them.
 */
public class ExtensionRule {

	private FacetQuery query;
	private List<Facet> facets = new ArrayList<Facet>();

	public ExtensionRule(FacetQuery query, List<Facet> facets) {
		this.query = query;
		this.facets.addAll(facets);
	}

	public FacetQuery getQuery() {
		return query;
	}

	public List<Facet> getFacets() {
		return facets;
	}

	@Override
	public String toString() {
		return query + " -> " + facets;
	}
}
