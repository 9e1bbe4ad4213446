/*
 * Removes the named facet from a Node context and prints a message only when removeFacet reports
 * that something was deleted; other contexts are ignored.
 */
package drarovik.at3rdx.kernel.actions;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;

public class DeleteFacetAction extends ModelAction {
	
	private String facetName;

	public DeleteFacetAction(String owner, String facetName) {
		// Potency 0, no result type, facet name as field name.
		super(0, owner, facetName, null);
		this.facetName = facetName;
	}

	@Override
	public String getText() {
		return "deteleFacet(" + this.facetName + ")";
	}

	@Override
	public <T> T evaluate(Model m, QualifiedElement context) throws At3Exception {
		if (!(context instanceof Node)){
			return null;
		}
		
		Node n = (Node) context;
		boolean deleted = n.removeFacet(this.facetName);
		if(deleted){
			System.out.println("Deleting facet " + this.facetName + " from " + context.name());
		}
		
		return null;
	}

}
