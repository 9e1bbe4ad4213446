/*
 * Pushes a field of a clabject down to its instances: the type loses the field and each chosen
 * instance keeps its own copy, either untyped or, when the instance has supertypes, removed. make
 * builds the command from shell tokens. execute resolves the clabject, runs checkPreCondition and
 * walks the instances from getInstances. For reference fields it creates one abstract
 * representative per model to replace the old target type. When only named instances are chosen,
 * repairInstances strips the field from every other instance and, recursively, from their own
 * instances.
 */
package drarovik.at3rdx.shell.commands.refactoring;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import drarovik.at3rdx.kernel.Annotation;
import drarovik.at3rdx.kernel.Classifier;
import drarovik.at3rdx.kernel.Field;
import drarovik.at3rdx.kernel.Instance;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.shell.commands.ShellCommand;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.CannotPushDownException;

public class PushDownAttribute extends AttribRefactoring {
	
	/**
	 * True unless instance names were given; then only those instances receive the field and all
	 * others lose it in repairInstances.
	 */
	private boolean toAll = true;
	  private List<String> instances = new ArrayList<String>();

	public PushDownAttribute() {
	}
	
	/**
	 * A non-empty name list limits the push to the listed instances; an empty one keeps the
	 * default of pushing to every instance.
	 */
	public PushDownAttribute(String typeName, String fieldName, List<String> instances) {
		super(typeName, fieldName);
		if (instances.size() > 0)
			toAll = false;
		this.instances.addAll(instances);
	}

	@Override
	protected PushDownAttribute createRefactoring(String clabject, String attrib) {
		return new PushDownAttribute(clabject, attrib, Collections.emptyList());
	}
	
	@Override
	public String getResponse() {
		return new StringBuilder("Field ").append(fieldName).append(" pushed down").toString();
	}
	@Override
	public String help() {
		return "pushes down a field";
	}
	@Override
	public String name() {
		return "pushdownattrib";
	}
	@Override
	public List<String> params() {
		return Arrays.asList("<clabject>.<field>","<instance-clabject>*");
	}
	
	/**
	 * Reads "<clabject>.<field>" followed by optional instance names; returns null when the first
	 * token is missing, is not a word or has no dot.
	 */
	@Override
	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {
		st.ordinaryChar('!');
		st.ordinaryChar(':');
		st.nextToken();
		if (st.ttype == StreamTokenizer.TT_EOF)
			return null;
		if (st.sval == null)
			return null;
		// "Car.speed" gives parts[0] "Car" and parts[1] "speed"; anything after a second dot is
		// ignored.
		String[] parts = st.sval.split("\\.");
		if (parts.length < 2)
			return null;
		int token = st.nextToken();
		List<String> instances = new ArrayList<>();
		for (;token != StreamTokenizer.TT_EOF; token = st.nextToken())
			instances.add(st.sval);
		
		return new PushDownAttribute(parts[0], parts[1],instances);
	}

	/**
	 * Named instances are resolved by findClabject; otherwise every instance of qe is gathered
	 * from each model that instantiates the context model.
	 */
	private List<Node> getInstances() {
		List<Node> ninstances = new ArrayList<Node>();
	    if (!toAll) {
	    	for (String s : instances) {
	    		ninstances.add(findClabject(s));
	    	}
	    	return ninstances;
	    	
	    }
		   for (Instance i : ctx.allInstances()) {
		      Model mins = (Model) i;
		      for (Instance ci : qe.allInstances(mins, true)) {
		        ninstances.add((Node) ci);
		      }
		   }
		   return ninstances;
		}

	/**
	 * Returns the element named n from the first instance model of the context that has one, or
	 * null if none does.
	 */
	private Node findClabject(String n) {
		for (Instance i : ctx.allInstances()) {
		      Node nn = null;
		      Model mins = (Model) i;
		      if ((nn = (Node)mins.getQualifiedElement(n)) != null)
		    	  return nn;
		}
		return null;
	}
	
	/**
	 * Only the named-instance mode is checked: each name must resolve and its type must be exactly
	 * qe.
	 */
	@Override
	public boolean checkPreCondition() {
		if (toAll)
			return true;
		for (String s : instances) {
    		Node nn = findClabject(s);
    		if (nn == null)
    			throw new CannotPushDownException(fieldName, "clabject " + s + " cannot be found");
    		if (nn.getType() != qe)
    			throw new CannotPushDownException(fieldName, "clabject " + s + " is not an instance of " + qe);
		}
		
		return true;
	}
	
	@Override
	public Object execute() throws At3Exception {
	  // qe must be set before checkPreCondition, which compares instance types against it; f is
	  // fetched before its removal so its kind and target type stay usable below.
	  qe = getQualifiedElement(clabjectName);
	  Field f = qe.getField(fieldName);
	  checkPreCondition();
	  qe.fields().remove(f);
	  
	  List<Node> allInstances = getInstances();
	   
	  // One representative per instance model, so all instances in the same model share it.
	  HashMap<Model,Node> representative = new LinkedHashMap<Model,Node>();
	  for (Node clabjectInstance : allInstances) {
		  Field field = clabjectInstance.getField(fieldName);
		  // An instance with supertypes drops its copy of the field; one without keeps it as its
		  // own untyped field.
		  if (clabjectInstance.getGeneral() != null && clabjectInstance.getGeneral().size() > 0) {
		      // if has supertypes
		      clabjectInstance.fields().remove(field);
		   } else {
		     // if does not have supertypes
		      field.setType(null);
		   }
		  field.addAnnotation(new Annotation("pushdown"));
		      
	    if (!f.isDataType()) {
	    	Model context = clabjectInstance.container();
		    Node repr = null;
	      
	      // substitute source by representative in fields types
		     if ((repr = representative.get(context)) == null) {
		        // The representative comes from the factory of the model holding the target type,
		        // named after it with a Repr suffix, e.g. Engine gives EngineRepr, and is
		        // abstract.
		        Node type = (Node) f.getFieldType();
		       Model modelType = type.container();
		         ModelFactory mf = modelType.getFactory();
		         repr = (Node) mf.createQE(type.name(), type.name()+"Repr", context);
		         repr.setAbstract(true);
		         representative.put(context, repr);
		         // Every element the instance model returns for the target type's name gets the
		         // representative as its general.
		         List<QualifiedElement> nodes = context.getChildren(type.name());
		         for (QualifiedElement n : nodes)
		           ((Classifier)n).setGeneral(repr);
	      
		      }
		      field.setFieldType(repr);
		      // Other fields of the instance typed by the removed field or by the instance's copy
		      // lose that type.
		      for (Field fins : clabjectInstance.fields())
		        if (f.equals(fins.getType()) || field.equals(fins.getType()))
		          fins.setType(null);
		      
		   }
	  }
	    if (!toAll)
	    	repairInstances(allInstances,f);
		  
	  return null;
	}

	/**
	 * Strips the field from each instance of qe that was not pushed to and has no pushed-to
	 * ancestor, since an instance below a pushed-to ancestor gets the field from it.
	 */
	private void repairInstances(List<Node> consideredInstances, Field f) {
		List<Node> ninstances = new ArrayList<Node>();
	    
		   for (Instance i : ctx.allInstances()) {
		      Model mins = (Model) i;
		      for (Instance ci : qe.allInstances(mins, true)) {
		        ninstances.add((Node) ci);
		      }
		   }
		   for (Node n : ninstances) {
			 if (!consideredInstances.contains(n) && !containsSome(n.allAncestors(),consideredInstances)) {
			    	 removeFieldFromInstances(f.name(), n);
			 }
		}
	}

	/**
	 * True as soon as any element of ancs is in inst; false when ancs is empty.
	 */
	private boolean containsSome(List<? extends QualifiedElement> ancs, List<? extends QualifiedElement> inst) {
		for (QualifiedElement q : ancs)
			if (inst.contains(q))
				return true;
		return false;
	}

	/**
	 * Removes the field named f from n, then recurses into n's instances in every model that
	 * instantiates n's container, so the field disappears from all lower levels.
	 */
	private void removeFieldFromInstances(String f, Node n) {
		Field fins = n.getField(f);
		n.fields().remove(fins);
		Model m = n.container();
		for (Instance i : m.allInstances()) {
		      Model mins = (Model) i;
		      for (Instance ci : n.allInstances(mins, true)) {
		    	  removeFieldFromInstances(f,(Node)ci);
		      }
		   }
	}

	   
}
