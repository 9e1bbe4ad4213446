/*
 * Holds a named annotation whose string parameters are converted into Boolean, Integer, String or
 * EOL sequence values and kept in insertion order. setDefinitionIn looks up the definition node of
 * the same name in the given models. It then finds or creates an annotation model tied to the
 * target's root model and creates an instance of that definition in it. Finally it copies the
 * target and the parameters into that instance. get reads explicit parameters first and falls back
 * to the instance. verifyTarget, called per annotation by AnnotableElement.checkAnnotations,
 * prints problems with the target kind, parameter types and forbidden or required companions, but
 * only the instance's constraint check decides its result.
 */
package drarovik.at3rdx.kernel;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jmi.reflect.JmiException;

import drarovik.at3rdx.kernel.dataTypes.BooleanType;
import drarovik.at3rdx.kernel.dataTypes.BooleanValue;
import drarovik.at3rdx.kernel.dataTypes.DataType;
import drarovik.at3rdx.kernel.dataTypes.FieldReferenceValue;
import drarovik.at3rdx.kernel.dataTypes.FieldValue;
import drarovik.at3rdx.kernel.dataTypes.IntType;
import drarovik.at3rdx.kernel.dataTypes.IntValue;
import drarovik.at3rdx.kernel.dataTypes.ObjectValue;
import drarovik.at3rdx.kernel.dataTypes.StringType;
import drarovik.at3rdx.kernel.dataTypes.StringValue;
import drarovik.at3rdx.kernel.exceptions.At3DuplicateAnnotationParam;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.exceptions.At3IllegalAccessException;

import org.eclipse.epsilon.eol.exceptions.EolRuntimeException;
import org.eclipse.epsilon.eol.types.EolCollection;
import org.eclipse.epsilon.eol.types.EolSequence;

public class Annotation implements Cloneable {

	private String name; 
	private AnnotableElement target;
	/**
	 * Values are stored already converted by convertValue. A LinkedHashMap keeps them in the order
	 * they were added, which is the order toString prints them in.
	 */
	private LinkedHashMap<String,Object> params = new LinkedHashMap<String, Object>();
	private Node annotationDefi = null;
	private Model annotationModel = null;
	/**
	 * Created by setDefinitionIn. While it is null, get can only answer from params.
	 */
	private QualifiedElement annotationInstance = null;
	
	
	
	@Override
	public Annotation clone() throws CloneNotSupportedException {
		Annotation clone = (Annotation) super.clone();
		// super.clone copies field references, so the clone shares params and annotationInstance.
		// Clearing annotationModel makes the next lookup or creation resolve the model again for
		// the clone.
		clone.annotationModel=null; //in clones, annotation should be resolved again
		return clone;
	}
	
	public Annotation(String n) {
		this.name = n;
	}
	
	public void setTarget(AnnotableElement c) {
		this.target = c;
	}

	/**
	 * An explicit parameter shadows the instance's field of the same name. When neither has it,
	 * the result is null.
	 */
	public Object get(String p) {
		if (this.params.containsKey(p))
			return this.params.get(p);
		else if(this.annotationInstance!=null) {
			return annotationInstance.getValue(p);
		}
		return null;
	}

	public String resolveTarget() {
		return this.target.toString();
	}
	
	public String toString() {
		String annotation = "@" + name;
		if (!params.isEmpty()) {
			annotation+="(";
			boolean first = true;
			for (String n : params.keySet()) {
				if (!first)
					annotation+=", ";
				annotation += n +"= " + extractValue(this.params.get(n));
				first=false;
			}
			annotation+= ")";
		}
		return annotation;
	}

	/**
	 * Recurses into EolCollection elements, so nested sequences print as nested brackets. Only
	 * String values get quotes; everything else uses toString.
	 */
	private String extractValue(Object val) {
		if (val instanceof String) {
			return "\""+val+"\"";
		} else if (val instanceof EolCollection<?>) {
			EolCollection eolc = (EolCollection) val;
			String ret = "[";
			boolean first = true;
			for (Object o : eolc) {
				if (!first)
					ret+=", ";
				ret += extractValue(o); 
				first = false;
			}
			ret += "]";
			return ret;
		}
		else
			return val.toString();
	}
	
	/**
	 * A repeated name throws before anything is stored, so the first value is kept.
	 */
	public void addParam(String name, String value) throws At3Exception {
		if (this.params.containsKey(name)) {
			throw new At3DuplicateAnnotationParam(this, name);
		}
		this.params.put(name, convertValue(value));
	}

	/**
	 * Each element is converted on its own, so one sequence can mix Booleans, Integers and
	 * Strings.
	 */
	public void addParam(String name, List<String> value) throws At3Exception {
		if (this.params.containsKey(name)) {
			throw new At3DuplicateAnnotationParam(this, name);
		}
		// Using the eol collectionOps here 			
		EolSequence oc = new EolSequence();
		for (String v : value) {
			oc.add(convertValue(v));
		}
		this.params.put(name,oc);
	}
	
	public String name() {
		return this.name;
	};

	/**
	 * The order matters: a value the boolean parser accepts is never tried as an integer or
	 * string. A value that no parser accepts is stored unchanged as the raw string.
	 */
	private Object convertValue( String value) {
		Object b;
		if ((b=isBoolean(value))!=null) {
			return b;
		}
		if ((b=isInteger(value))!=null) {
			return b;
		}
		if ((b=isString(value))!=null) {
			return b;
		}
		//TODO fullfield, nodemap, ...
		return value;
		
	}
	
	/**
	 * Any exception from parsing becomes null, which convertValue reads as "not this type".
	 * isInteger and isString follow the same pattern.
	 */
	private Boolean isBoolean(String value) {
		BooleanType bt = (BooleanType) BooleanType.instance();
		try {
			BooleanValue bv = bt.fromString(value);
			return bv.getRawValue();
		} catch (Exception e) {
			return null;
		}
	}
	
	private Integer isInteger(String value) {
		IntType bt = (IntType) IntType.instance();
		try {
			IntValue bv = bt.fromString(value);
			return bv.getRawValue();
		} catch (Exception e) {
			return null;
		}
	}
	
	private String isString(String value) {
		StringType bt = (StringType) StringType.instance();
		try {
			StringValue bv = bt.fromString(value);
			return bv.getRawValue();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Keeps the models of type AnnotationSyntax and returns one that defines an element with this
	 * annotation's name. Because they are collected into a Set, which match wins when several
	 * qualify is not fixed.
	 */
	public Model getAnnotationDefinitionModel() {
		Collection<Model> models = VirtualMachine.instance().getModels(1);
		if(models == null) {
			return null;
		}
		Set<Model> annModels = models.stream().filter(m -> m.getTypeName().equals("AnnotationSyntax")).collect(Collectors.toSet());
		for( Model m : annModels) {
			if (null!=m.getQualifiedElement(this.name))
				return m;	
		}
		return null;
	}

	public void setDefinition(Node n) {
		this.annotationDefi=n;
	}

	/**
	 * Returns the cached model if there is one. Otherwise it tries the model named after the root
	 * model and the definition, then asks each annotation on the target's container in turn. It
	 * accepts the first model whose metamodel has this definition's type, so annotationDefi must
	 * already be set. Only a found model is cached; a null result is not.
	 */
	private Model getAnnotationModelInstance(Model defi) {
		if (this.annotationModel != null) {
			return this.annotationModel;
		}
		if (this.target != null && this.target.container() != null) {
			// try exact model
			String soughtModel = this.getContainerModel(this.target)+"_"+defi.name()+"AnnotationModel"; 
			Model sought = VirtualMachine.instance().getModel(soughtModel);
			if (sought != null) {
				this.annotationModel = sought;
				return sought;
			}
			// try to fetch from ancestors, first match
			for (Annotation a : this.target.container().getAnnotations()) { // TODO this is maybe buggy when model annotation
				Model m = a.getAnnotationModelInstance(defi);
				if (m != null) {
					Model metaModel = (Model) m.getType();
					if (metaModel.hasType(this.annotationDefi.name())) {
						if (this.annotationModel==null)
							this.annotationModel = m;
						return m;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Does nothing if a model is already set. Otherwise it reuses a model with the composed name,
	 * or creates one with the definition's factory and adds the root model to its imports.
	 */
	private void createOrGetModel(Model definition) {
		if (this.annotationModel != null)
			return;

		String modelName = this.getContainerModel(this.target)+"_"+definition.name()+"AnnotationModel";
		Model annotModel = VirtualMachine.instance().getModel(modelName);

		if (annotModel == null) {

			// Really need to create the model
			ModelFactory mf = definition.getFactory();
			this.annotationModel = mf.createModel(this.getContainerModel(this.target)+"_"+definition.name()+"AnnotationModel");
			Model containerModel = this.getContainerModel(this.target);
			this.annotationModel.imports().add(containerModel);
		} else {
			this.annotationModel = annotModel;
		}
	}

	/**
	 * The first definition model holding an element with this name wins, so the order of
	 * definitions matters. If none holds one, it prints a warning, returns null and leaves the
	 * definition unset.
	 */
	public Node setDefinitionIn(Collection<Model> definitions) {
		for (Model definition : definitions) {
			Node n = (Node) definition.getQualifiedElement(this.name);
			if (n!=null) {
				this.annotationDefi=n;

				// TODO do it only when target needed? Ensure non
				// recursion
				this.getAnnotationModelInstance(definition);

				this.createOrGetModel(definition);

				// The instance is created with the factory of the annotation model's type, that is
				// its metamodel.
				ModelFactory mf = ((Model) this.annotationModel.type).getFactory();
				this.annotationInstance = mf.createQE(n.name(), null, this.annotationModel);

				// assign target
				Field tField = this.annotationInstance.getField("target");
				// Any target that is not a QualifiedElement is cast to Field, so a Model target
				// only works if it is also a QualifiedElement.
				if (target instanceof QualifiedElement) {
					tField.setFieldValue(new ObjectValue((QualifiedElement) this.target, tField));
				} else {
					tField.setFieldValue(new FieldReferenceValue((Field) this.target, tField));
				}
				// assign other params

				this.assignParamValues();
				return n;
			}
		}
		System.out.println("[Warning] Unknown annotation "+this.name);
		return null;
	}

	/**
	 * For linguistic fields, a value under a Model container is treated as a child name and
	 * replaced by the first child with that name, or null if there is none. Under a Node
	 * container, the container itself becomes the value. An error on one parameter is printed and
	 * the loop moves on to the next.
	 */
	private void assignParamValues() {
		if(annotationInstance==null)
			return;

		for (String param : this.params.keySet()) {
			Field f;
			try {
				f = this.annotationInstance.getField(param);
				Object value = this.params.get(param);
				if (f.isLinguistic()) { 
					if (target.container() instanceof Model) {
						Model model = (Model) target.container();
						String nodeName = (String) value;
						Optional<QualifiedElement> node = model.getChildren().stream().filter(qe -> qe.name.equals(nodeName)).findFirst();
						value = node.orElse(null); //TODO may be problematic here
					} else if (target.container() instanceof Node) { // TODO maybe not needed in the end
						value = target.container();
					}
				}
				this.annotationInstance.setValue(param, value);

			} catch (At3IllegalAccessException | EolRuntimeException e) {
				// TODO some error?
				e.printStackTrace();
			}
		}
	}

	/**
	 * Climbs container() to the top element. It returns that element only if it is a Model,
	 * otherwise null.
	 */
	private Model getContainerModel(AnnotableElement target) {
		AnnotableElement e = target.container();
		if (e != null) {
			return getContainerModel(e);
		} else if (target instanceof Model) {
			return (Model) target;
		}
		return null;
	}

	public Node getDefinition() {
		return this.annotationDefi;
	}

	/**
	 * Only data-typed fields are checked. Every parameter is visited even after a mismatch so that
	 * all errors get printed.
	 */
	public boolean checkParams() {
		boolean ok = true;
		for( String param : this.params.keySet()) {
			try {
				Field f = this.annotationDefi.getField(param);
				if (f.isDataType()) {
					Object val = this.params.get(param);
					DataType dt = (DataType) f.getFieldType();
					if (!dt.isInstance(val)) {
						System.out.println("[Error] "+val+" is not an "+dt+" in assignment of parameter "+param);
						ok=false;
					}
				}
			} catch (At3IllegalAccessException e) {
				throw e;
			}
		}
		return ok;
	}

	// Possible types for annotations : Node, Model, Field
	private boolean checkTarget()  {
		// The name of the definition's type fixes the required target class. Kinds not listed here
		// accept any target.
		Node annType = (Node)this.annotationDefi.type;
		switch (annType.name()) {
		case "ModelAnnotation":
			return this.target instanceof Model;
		case "ClabjectAnnotation":
			return this.target instanceof Node;
		case "PrimFieldAnnotation":
		case "ReferenceAnnotation":
			return this.target instanceof Field;
		}
		
		return true;
	}
	
	/**
	 * Without a definition, it returns true with no checks. When a definition is set,
	 * annotationInstance must exist too, as setDefinitionIn ensures but setDefinition alone does
	 * not.
	 */
	public boolean verifyTarget() {
		if (annotationDefi==null) {
			return true;
		}
		if(!checkTarget()) {
			System.out.println("[Error] : "+target+" is not a valid target for "+this.name);
		}
		checkParams();
		checkForbids();
		checkRequires();
		// Only this constraint check decides the result; the earlier checks just print.
		Collection<JmiException> excepts = this.annotationInstance.refVerifyConstraints(true);
		if (excepts != null && excepts.size() >0) {
			for (JmiException j : excepts) {
				System.out.println(j);
			}
			return false;
		}
		return true;
	}

	/**
	 * Matches by name against every annotation on the same target, this one included, and prints
	 * one error per match.
	 */
	private void checkForbids() {
		FieldValue forbids =  this.annotationDefi.get("forbids");
		List<Node> forb = (List<Node>) forbids.getValue();

		for (Annotation a : this.target.getAnnotations()) {
			for (Node n : forb) {
				if (n.name().equals(a.name))
					System.out.println("[Error] Annotation: "+a.name+" is forbidden in combination with "+name+" on target "+target);
			}	
		}
	}
	
	private void checkRequires() {
		// TODO complete
		FieldValue requires = this.annotationDefi.get("reqs");
		List<Node> reqs = (List<Node>) requires.getValue();
	
		for (Node n : reqs) {
			boolean found = false;
			// Each requirement is sought on the element its kind applies to, and subtypes of the
			// required definition also match.
			// With no element of the required kind, the requirement is not met. Annotations with
			// no definition never match.
			AnnotableElement target = getContextFor(n);
			if (target != null)
				for (Annotation a : target.getAnnotations()) {
					if (a.getDefinition() != null && a.getDefinition().isSubtype(n)) {
						found = true;
						break;
					}
				}
			if (!found)
				System.out.println("[Error] Annotation: "+name+" requires "+n.name()+" on target "+(target == null ? this.target : target));
		}
	}
	
	/**
	 * Maps a required annotation's kind to the element that should carry it. Field annotations are
	 * sought on the field itself. Returns null when no such element applies.
	 */
	private AnnotableElement getContextFor(Node n) {
		switch (n.getTypeName()) {
		case "ClabjectAnnotation":
			// For a Model target, a ClabjectAnnotation requirement has no context, so
			// checkRequires reports it as unmet.
			if (target instanceof Model) { //TODO why??
				System.out.println("[Bufff] ...");
				return null;
			}else if (target instanceof Node) {
				return target;
			}else if (target instanceof Field) {
				return ((Field) target).getOwner();
			}
			return null;
		case "ModelAnnotation":
			if (target instanceof Model) {
				return target;
			} else if (target instanceof Node) {
				return ((Node) target).container();
			} else if (target instanceof Field) {
				// A field's model context is its owner's container. For example, a field on a Node
				// inside model M resolves to M.
				return ((Field) target).getOwner().container();
			}
			return null;
		case "PrimFieldAnnotation":
		case "ReferenceAnnotation":
			if(target instanceof Field) {
				return target;
			}
			return null;
		}
		
		return null;
	}

	
	
	
	public AnnotableElement getTarget() {
		return target;
	}	

}
