package drarovik.at3rdx.kernel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import drarovik.at3rdx.kernel.expressions.EOLexpressions.EOLRawSnippet;

public class AdapterSyncField extends SyncField{

  protected Map<Field,EOLRawSnippet> adapters= new LinkedHashMap<>();
  /**
   * The adapted object.
   */
  private QualifiedElement hostObject;

  /**
   * Creates a wrapper for the field to each are attached subfields
   * @param wrapped
   * @param sync
   */
  public AdapterSyncField(Field wrapped,Field sync,EOLRawSnippet fq){
	// The relation kind is always EXPRESSION for adapter wrappers.
	super(wrapped,sync,FieldRelationKind.EXPRESSION);
	this.adapters.put(sync,fq);	
	// adapt() reads hostObject.name, so the host has to be resolved here.
	setHostObject();
	fq.compile();
  }

/**
 * With a facet, the host is the first element the facet cache lists as the owner's owner, and it
 * stays unset if that list is empty. Otherwise the owner itself is the host.
 */
private void setHostObject() {
	// we have to find the owner object that bears the facet
	Model m = this.owner.container;
	Node owner = (Node)this.owner;
	if(m.getFacetCache().hasFacet(owner)){
		List<QualifiedElement> hostObjs = m.getFacetCache().getOwnersOf(owner);	//TODO Check arity
		if(hostObjs.size()>0)
			this.hostObject = hostObjs.get(0);
	}else{						// no facet? the owner is the host object
		this.hostObject=this.owner;
	}
	
}
  
  /**
   * Attaches sync to this wrapper, adapted with the given EOL snippet.
   * @param sync
   * @param snp
   */
  public void addSyncField(Field sync,EOLRawSnippet snp){
	  this.adapters.put(sync,snp);	
  }

  @SuppressWarnings("all")
  protected void syncFields(Field wrapped,Field sync,FieldRelationKind frk){
	this.setFieldValue(wrapped.fieldValue.clone());	
	this.syncField=sync;
	if (adapters != null && adapters.size() >0) {
		adapt();
	}
  }

  /**
   * Adapt the containing object with the EOL expressions of the adapters.
   */
  public void adapt(){
	// TODO check concurrency 
		for (EOLRawSnippet sn : adapters.values()) {
			// control cyclic need
			String owner = hostObject.name;	//the adaptee as a QE
			String field = sn.getField();	//TODO arity>0?
			// Snippets whose host and field pair is already marked as changing are skipped, which
			// breaks cyclic re-evaluation.
			if (!VirtualMachine.instance().hasFieldChange(owner, field)) {
				sn.evaluate(this.owner.container, hostObject); // TODO default adaptation
			}
		}
  }

  @Override
  public void valueChanged(){
	if(syncField != null){
	  // Marking the change before adapting and clearing it afterwards lets adapt() skip snippets
	  // that would feed back into this field during the same pass.
	  VirtualMachine.instance().addFieldChange(this.hostObject.name,this.name);
	  adapt();
	  VirtualMachine.instance().removeFieldChange(this.hostObject.name,this.name);
	}	
  }

}
