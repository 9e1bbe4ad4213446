package drarovik.at3rdx.kernel.facets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;

/**
 * The host and facet pairs of a model, each under its facet name, so that a facet can find the
 * hosts that bear it.
 */
public class FacetCache {

	/**
	 * A host bearing a facet under a name.
	 */
	private static class Entry {
		final Node host;
		final QualifiedElement facet;
		final String name;

		Entry(Node host, QualifiedElement facet, String name) {
			this.host = host;
			this.facet = facet;
			this.name = name;
		}
	}

	private List<Entry> entries = new ArrayList<Entry>();

	public FacetCache() {
	}

	/**
	 * Records that host bears facet under name; a pair already recorded is not added again.
	 */
	public void add(Node host, QualifiedElement facet, String name) {
		for (Entry e : entries)
			if (e.host == host && e.facet == facet && e.name.equals(name))
				return;
		entries.add(new Entry(host, facet, name));
	}

	/**
	 * Forgets that host bears facet under name.
	 */
	public void remove(Node host, QualifiedElement facet, String name) {
		entries.removeIf(e -> e.host == host && e.facet == facet && e.name.equals(name));
	}

	/**
	 * Every element that is a facet of some host.
	 */
	public Collection<QualifiedElement> allFacets() {
		Set<QualifiedElement> res = new LinkedHashSet<QualifiedElement>();
		for (Entry e : entries)
			res.add(e.facet);
		return res;
	}

	/**
	 * The hosts bearing n as a facet, in the order they got it.
	 */
	public List<QualifiedElement> getOwnersOf(Node n) {
		List<QualifiedElement> res = new ArrayList<QualifiedElement>();
		for (Entry e : entries)
			if (e.facet == n && !res.contains(e.host))
				res.add(e.host);
		return res;
	}

	/**
	 * True when n is a facet of some host.
	 */
	public boolean hasFacet(Node n) {
		for (Entry e : entries)
			if (e.facet == n)
				return true;
		return false;
	}
}
