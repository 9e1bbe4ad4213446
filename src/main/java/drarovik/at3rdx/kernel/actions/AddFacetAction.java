/*
 * Adds facets to a Node context from an extension rule, unless a facet with this name is already
 * there; other contexts and existing facets leave the model unchanged. Field constraint evaluation
 * on the VirtualMachine singleton is switched off while the facets are added and switched back on
 * afterwards.
 */
package drarovik.at3rdx.kernel.actions;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.facets.ExtensionRule;
import drarovik.at3rdx.shell.commands.AddFacet;

public class AddFacetAction extends ModelAction {
	
	private String facetName;
	private QualifiedElement facetType;
	private ExtensionRule er;

	public AddFacetAction(String owner, String facetName,
			QualifiedElement facetType, ExtensionRule er) {
		// Potency 0 and no result type; the facet name fills the field-name slot.
		super(0, owner, facetName, null);
		this.facetName = facetName;
		this.facetType = facetType;
		this.er = er;
	}

	@Override
	public String getText() {
		return "addFacet(" + this.facetName + ", " + this.facetType + ")";
	}

	@Override
	public <T> T evaluate(Model m, QualifiedElement context) throws At3Exception {
		if (!(context instanceof Node)){
			return null;
		}
		Node n = (Node) context;
		// check if facet already present? -> if yes, don't do anything
		if (n.getFacet(this.facetName) != null){
			return null;
		}
		// disable field evaluation constraints
		
		VirtualMachine.instance().setEvalFieldConstraints(false);
		// The override fills the inherited patternFacets, query and qeType from this action's rule
		// and type before delegating, so the shell command runs with them.
		AddFacet af = new AddFacet(){
			@Override
			public void addFacets(Node t, int idx){
			    patternFacets = AddFacetAction.this.er.getFacets();
			    query = AddFacetAction.this.er.getQuery();
			    qeType = AddFacetAction.this.facetType;
			    // idx is 0 here
			    super.addFacets(t, 0);
			}
		};
		
		af.addFacets(n, 0);
		
		VirtualMachine.instance().setEvalFieldConstraints(true);
		

		// Every path of evaluate returns null.
		return null;
	}

}
