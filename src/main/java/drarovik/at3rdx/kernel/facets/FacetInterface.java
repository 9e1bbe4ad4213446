package drarovik.at3rdx.kernel.facets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import drarovik.at3rdx.kernel.Annotation;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;

/**
 * Says which facet types of a model may be borne together by one host. Any two types are
 * compatible unless declared incompatible. In a model file, a node declares the types its facets
 * cannot go with by an annotation, e.g. {@code @incompatible(with = [Company]) Node Person {...}}.
 */
public class FacetInterface {

	/** The annotation that declares incompatible facet types on a node */
	public static final String INCOMPATIBLE = "incompatible";

	private Set<List<String>> incompatible = new LinkedHashSet<List<String>>();

	public FacetInterface() {
	}

	/**
	 * The interface declared by the incompatible annotations on the nodes of m.
	 */
	public FacetInterface(Model m) {
		for (QualifiedElement qe : m.getChildren()) {
			Annotation an = qe.getAnnotation(INCOMPATIBLE);
			if (an == null)
				continue;
			Object with = an.get("with");
			if (with instanceof Collection<?>) {
				for (Object o : (Collection<?>) with)
					addIncompatible(qe.name(), typeName(o));
			} else if (with != null)
				addIncompatible(qe.name(), typeName(with));
		}
	}

	/**
	 * A type name given as written, with the quotes of a string taken off.
	 */
	private static String typeName(Object o) {
		String s = o.toString().trim();
		if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\""))
			s = s.substring(1, s.length() - 1);
		return s;
	}

	/**
	 * Declares that facets of the two types cannot be borne by the same host.
	 */
	public void addIncompatible(String type1, String type2) {
		List<String> pair = new ArrayList<String>();
		pair.add(type1);
		pair.add(type2);
		incompatible.add(pair);
	}

	/**
	 * True unless the two types were declared incompatible (in either order).
	 */
	public boolean isCompatible(String type1, String type2) {
		for (List<String> pair : incompatible)
			if ((pair.get(0).equals(type1) && pair.get(1).equals(type2))
					|| (pair.get(0).equals(type2) && pair.get(1).equals(type1)))
				return false;
		return true;
	}
}
