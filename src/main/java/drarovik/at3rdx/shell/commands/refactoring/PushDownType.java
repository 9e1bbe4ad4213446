/*
 * Removes a clabject that has no ontological type from the context model and re-creates it one
 * level lower in each model that instantiates the context. checkPreCondition rejects clabjects
 * that are referenced from elsewhere, own potency 0 or 1 fields, or lack values for inherited
 * mandatory ones. It also rejects clabjects with subtypes or several supertypes. execute adds to
 * each instance model a clone with potency lowered by one and retargets its references through
 * handleReference. The old instances then specialise the clone, and finally the original is
 * dropped from the context.
 */
package drarovik.at3rdx.shell.commands.refactoring;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import drarovik.at3rdx.kernel.Annotation;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Instance;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.shell.commands.Refactoring;
import drarovik.at3rdx.shell.commands.ShellCommand;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.CannotPushDownException;

public class PushDownType extends Refactoring {
	
	protected String typeName;
	/**
	 * Name given to each clone; defaults to typeName unless make reads an "as" clause.
	 */
	protected  String instanceName;
	
	public PushDownType() {
	}
	public PushDownType(String typeName, String instanceName) {
		this.typeName = typeName;
		this.instanceName = instanceName;
	}
	
	@Override
	public String getResponse() {
		return new StringBuilder("Type ").append(typeName).append(" pushed down").toString();
	}
	@Override
	public String help() {
		return "pushes down a clabject";
	}
	
	/**
	 * Reads "<clabject>" or "<clabject> as <name>"; both names start as the first token.
	 */
	@Override
	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {
		st.ordinaryChar('!');
		st.ordinaryChar(':');
		st.nextToken();
		String typeName = st.sval;
		String instanceName = st.sval;
		st.nextToken();
		if (st.ttype == StreamTokenizer.TT_WORD && st.sval.equals("as")) {
			st.nextToken();
			instanceName = st.sval;
		}
		return new PushDownType(typeName,instanceName);
	}
	@Override
	public String name() {
		return "pushdowntype";
	}
	
	@Override
	public List<String> params() {
		return Arrays.asList("<clabject>");
	}
	
	/**
	 * Also resolves qe, which execute relies on; every failed check throws rather than returning
	 * false.
	 */
	@Override
	public boolean checkPreCondition() {
		if (typeName == null)
			throw new CannotPushDownException("","no clabject specified");
		qe = getQualifiedElement(typeName);
		if (qe == null)
			throw new CannotPushDownException(typeName, typeName +" cannot be found");
		
		if (qe.getType() != null)
			throw new CannotPushDownException(typeName, typeName + " has an ontological type");
		
		  // A reference to qe from any other element of the context blocks the push;
		  // self-references are allowed and later retargeted to the clone.
		  for (QualifiedElement n : ctx.getChildren()) {
		      for (Field f : n.fields()) {
		        if (f.isDataType())
		          continue;
		        if (f.getFieldType().equals(qe))
		          if (n != qe)
		            throw new CannotPushDownException(typeName, typeName + " is the target of reference " + f.name());
		      }
		   }
		// Own fields of potency 1 or 0 would fall to 0 or -1 in the clone, which lowers every
		// field's potency by one.
		if (qe.fields().stream().filter(f -> f.getPotency() == 1 || f.getPotency() == 0).count() > 0)
			throw new CannotPushDownException(typeName, typeName + " owns fields with potency 1 or 0");
		  
          // Inherited mandatory fields (minimum above zero) of potency 1 or 0 must already hold a
          // value.
          List<Field> pFields = qe.allFields().stream().filter(f -> f.getPotency() == 1 || f.getPotency() == 0)
        		  .filter(f -> f.getMinimum() > 0).collect(Collectors.toList());
		  for (Field f : pFields)
			  if (f.get() == null)
				  throw new CannotPushDownException(typeName, typeName + " inherits mandatory fields with potency 1 or 0");
		  
		  if (qe.getSpecific() != null && qe.getSpecific().size() > 0)
			  throw new CannotPushDownException(typeName, typeName + " has subtypes");
		  
		  // At most one supertype, because execute turns the first supertype into the clone's
		  // ontological type.
		  if (qe.getGeneral() != null && qe.getGeneral().size() > 1)
			  throw new CannotPushDownException(typeName, typeName + " has more than one supertype");
		 
		return true;
	}
	
	
	/**
	 * Retargets reference field f of the clone: a self-reference to original points to the clone
	 * itself; any other target is replaced by an abstract representative shared by all fields
	 * whose target has the same name.
	 */
	public void handleReference(Field f, Node instance, Node original, HashMap<Field, Node> representatives) {
	    Model context = instance.container();
	    Node repr = null;
	    Node type = (Node) f.getFieldType();
	    if (type.equals(original)) {
	      f.setFieldType(instance);
	      return;
	    }
	    // Reuse a representative already typed by a same-named target and record it for f.
	    if ((repr = representatives.get(f)) == null) {
	      for (Node n : representatives.values()) {
	        if (n.getTypeName().equals(type.name())) {
	          repr = n;
	          representatives.put(f, n);
	          makeRepresentative(n, context, type.name());
	          break;
	        }
	      }

	    }
	    // None found: create one with the target model's factory, e.g. target Engine gives an
	    // abstract EngineRepr in the instance's model.
	    if ((repr = representatives.get(f)) == null) {
	      Model modelType = type.container();
	      ModelFactory mf = modelType.getFactory();
	      repr = (Node) mf.createQE(type.name(), type.name()+"Repr", context);
	      repr.setAbstract(true);
	      representatives.put(f, repr);
	      makeRepresentative(repr, context, type.name());
	    }
	    f.setFieldType(repr);
	  }
	
	
	@Override
	public Object execute() throws At3Exception {
	  // Fails before any model is changed and sets qe.
	  checkPreCondition();
	  Node clone;
	  for (Instance i : ctx.allInstances()) {
		 
	    Model mins = (Model) i;
	    clone =  clone(qe);
        clone.addAnnotation(new Annotation("pushDownType"));
	    mins.addChildren(clone);
	    // Representatives are kept per model, so references in different models never share one.
	    HashMap<Field, Node> representatives = new LinkedHashMap<Field,Node>();
	    clone.name(instanceName);
	    Node parentNode = null;
	    // The single supertype becomes the clone's ontological type instead of its general, and
	    // the clone is registered as its instance in this model.
	    if (clone.getGeneral() != null && clone.getGeneral().size() > 0) {
	    	parentNode = (Node) clone.getGeneral().get(0);
		     clone.removeGeneral(parentNode);
		     clone.setType(parentNode);
		     parentNode.addInstance(mins, clone);
	    }
	    // Existing instances of the type will specialise the clone, so it is made abstract.
	    if (mins.getChildren(typeName).size() > 0)
	    	clone.setAbstract(true);
	    List<Field> refs = clone.fields().stream().filter(p -> !p.isDataType()).collect(Collectors.toList());
        for (Field f : refs) {
        	handleReference(f, clone, qe, representatives);        	
        }

	    // Each former instance of qe now specialises the clone and is typed by the old supertype,
	    // or by nothing if there was none.
	    for (QualifiedElement inst : mins.getChildren(typeName)) {
	    	  Node ninst = (Node) inst;
	    	  ninst.setType(parentNode);
	    	  ninst.setGeneral(clone);
	    	  // remove fields with pot > 1, redef the others
	    	  List<Field> toRemove = new ArrayList<Field>();
	    	  // Fields of potency above 1 are removed and the instance's own instances retype
	    	  // their copy to the clone's field; the rest become untyped redefinitions of qe's
	    	  // field.
	    	  for (Field f : qe.fields()){
	    		 if (f.getPotency() > 1)
	    			  toRemove.add(ninst.getField(f.name()));
	    		 else {
	    			 Field fins = inst.getField(f.name());
	    			 fins.setType(null);
	    			 fins.setRedef(f);
	    		 }
	    	  }
	    	  ninst.fields().removeAll(toRemove);
	    	  for (Instance ins : ninst.allInstances()) {
	    		  Node nninst = (Node) ins;
	    		  for (Field f : toRemove) {
	    			  nninst.getField(f.name()).setType(clone.getField(f.name()));
	    		  }
	    	  }
	    	  
	    	  
		 }
	    
	    // Drop qe's instance records for this model before qe itself is removed below.
	    qe.removeInstancesFrom(mins);
	  }
	  
	  ctx.removeChildren(qe);
	  return null;
	}


	/**
	 * Copies qe, lowers its potency and each field's by one (2 becomes 1) and clears each field's
	 * type; returns null if cloning is not supported.
	 */
	private Node clone(Node qe) {
		Node clone = null;
		try {
			clone = qe.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	    clone.setPotency(clone.getPotency() - 1);
	    for (Field f : clone.fields()) {
	    	f.setType(null);
	    	f.setPotency(f.getPotency() - 1);
	    }
		return clone;

	}

}
