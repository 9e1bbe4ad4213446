package drarovik.at3rdx.kernel.facets;

import java.util.LinkedHashMap;
import java.util.Map;

import drarovik.at3rdx.kernel.QualifiedElement;

/**
 * The spec of a facet to add to a host: the facet name, the facet type, and how fields of the
 * facet are bound to the host. A field is bound either to a host field (the facet field mirrors
 * it) or to an EOL expression on the host (the facet field is recomputed from it).
 */
public class Facet {

	private String name;
	private QualifiedElement type;
	private Map<String, String> fieldBindings = new LinkedHashMap<String, String>();
	private Map<String, String> eolBindings = new LinkedHashMap<String, String>();

	public Facet(String name, QualifiedElement type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public QualifiedElement getType() {
		return type;
	}

	/**
	 * Binds the facet field to the host field of the given name.
	 */
	public void addFieldBinding(String facetField, String hostField) {
		fieldBindings.put(facetField, hostField);
	}

	/**
	 * Binds the facet field to an EOL expression evaluated with self the host.
	 */
	public void addEOLBinding(String facetField, String expression) {
		eolBindings.put(facetField, expression);
	}

	/**
	 * Facet field name to host field name.
	 */
	public Map<String, String> getFieldBindings() {
		return fieldBindings;
	}

	/**
	 * Facet field name to EOL expression.
	 */
	public Map<String, String> getEOLBindings() {
		return eolBindings;
	}

	@Override
	public String toString() {
		return name + " : " + type;
	}
}
