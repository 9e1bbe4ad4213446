/*
 * Creates, deletes and connects instances of one metamodel inside models, and keeps the top-level
 * models it creates both in its own list and in the virtual machine. Most public operations call a
 * matching *NoEvt variant to do the work and then, only on success, record a command object with
 * the virtual machine. Element creation goes through createQualifiedElement, which handles name
 * clashes with extended models, adds the instance to its container, evaluates CREATE constraints
 * and runs post-creation hooks. verify checks a registered model against its own constraints, the
 * metamodel's instance-count bounds and duplicate keyword values.
 */
package drarovik.at3rdx.kernel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jmi.reflect.JmiException;

import drarovik.at3rdx.kernel.commands.Connect;
import drarovik.at3rdx.kernel.commands.CreateEdge;
import drarovik.at3rdx.kernel.commands.CreateModel;
import drarovik.at3rdx.kernel.commands.CreateNode;
import drarovik.at3rdx.kernel.commands.CreateQE;
import drarovik.at3rdx.kernel.commands.DeleteEdge;
import drarovik.at3rdx.kernel.commands.DeleteModel;
import drarovik.at3rdx.kernel.commands.DeleteNode;
import drarovik.at3rdx.kernel.constraints.Constraint;
import drarovik.at3rdx.kernel.exceptions.At3DuplicateIdValueException;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.exceptions.At3IllegalAccessException;
import drarovik.at3rdx.kernel.exceptions.At3IllegalTypeException;
import drarovik.at3rdx.kernel.exceptions.At3InvalidContextException;
import drarovik.at3rdx.kernel.exceptions.At3InvalidMetaModel;
import drarovik.at3rdx.kernel.exceptions.At3InvalidNumberInstancesException;
import drarovik.at3rdx.kernel.mop.HookPoint;
import drarovik.at3rdx.kernel.templates.TemplateDefinition;

/**
 * A ModelFactory handles a metamodel and creates models and model elements
 * that are instances of it.
 * <br>
 * The creation, deletion and connection methods record a command in the
 * virtual machine; their *NoEvt variants perform the same operation without
 * recording a command.
 */
public class ModelFactory {
	/** the models created w.r.t. the meta-model this ModelFactory uses */
	protected List<Model> models= new ArrayList<Model>();
	
	/** the meta-model w.r.t. to which model can be created */
	protected Model metaModel= null;
	
	/**
	 * Receives the created top-level models and the recorded commands; set by both constructors.
	 */
	protected VirtualMachine vm = null;
	
	/**
	 * create a model factory without metamodel
	 */
	public ModelFactory(VirtualMachine v) {
		this.vm = v;
	}	
	
	/**
	 * create a model factory with a metaModel. 
	 */
	public ModelFactory(VirtualMachine v, Model metaModel) throws At3Exception {
		this.vm = v;
		this.metaModel= metaModel;
		// The metamodel is verified deeply before the factory attaches to it, and any reported
		// error aborts construction with all errors wrapped in At3InvalidMetaModel.
		Collection<JmiException> errors= this.metaModel.refVerifyConstraints(true);
		
		if(errors != null && errors.size() > 0)
			throw new At3InvalidMetaModel(metaModel, errors);
		
		// Runs only after verification passed, so a metamodel that fails never points back to this
		// factory.
		metaModel.setFactory(this);
	}

	/**
	* create an new top level model. The metamodel of this model 
	* is that of the meta-model w.r.t. which this factory is instantiated.
     * 
     * @param name the ID of the model, or null for a generated one
     * @return the newly generated model, if successfully created,
     * 			null otherwise
	 */
	public Model createModelNoEvt(String name) throws At3Exception{
		String modelID= name;
		// A null name gets a generated unique ID, so the created model always has an ID.
		if(name == null) modelID= Clabject.getUniqueID();
		
		// The cast of null selects the createInstance overload that takes a QualifiedElement, so
		// the model has no container; addModelNoEvt then registers and types it.
		Model m= (Model)(metaModel.createInstance(modelID, (QualifiedElement)null));
		return addModelNoEvt(m);
	}
	/**
	 * Creates the model inside an existing parent instead of at top level; it is not added to this
	 * factory's list or to the virtual machine, and null is returned when the parent refuses it as
	 * a child.
	 */
	public Model createModelNoEvt(String name, Model model) throws At3Exception{
		String modelID= name;
		if(name == null) modelID= Clabject.getUniqueID();
		
		Model m= (Model)(metaModel.createInstance(modelID, model));
		if (model.addChildren(m))
			return m;
		else
			return null;
	}
	
	
	/**
	* create an new top level relation. The metamodel of this relation is that of the
	 * meta-model w.r.t. which this factory is instanatiated.
     * @param name the ID of the relation, or null for a generated one
     * @return the newly generated relation, if successfully created,
     * 			null otherwise
	 */
	public Relation createRelationNoEvt(String name) throws At3Exception{
		String modelID= name;
		if(name == null) modelID= Clabject.getUniqueID();
		
		Relation m= (Relation)(metaModel.createInstance(modelID, (QualifiedElement)null));
		return (Relation)addModelNoEvt(m);
		
	}
	/**
	 * Works like the single-argument variant, but the new relation records m1 and then m2 as
	 * related models before it is registered.
	 */
	public Relation createRelationNoEvt(String name, Model m1, Model m2) throws At3Exception{
		String modelID= name;
		if(name == null) modelID= Clabject.getUniqueID();

		Relation m= (Relation)(metaModel.createInstance(modelID, (QualifiedElement)null));
		m.addRelated(m1);
		m.addRelated(m2);
		return (Relation)addModelNoEvt(m);
	}
	public Relation createRelation(String name) throws At3Exception{
		Relation m= createRelationNoEvt(name);
		if (m != null){
			// The command receives the name exactly as passed, possibly null, while the created
			// element itself is attached through setElement.
			CreateModel cm= new CreateModel(null, this, name);
			cm.setElement(m);
			vm.addCommand(cm);
	 	}
		return m;
	}
	public Relation createRelation(String name, Model m1, Model m2) throws At3Exception{
		Relation m= createRelationNoEvt(name, m1, m2);
		if (m != null){
			CreateModel cm= new CreateModel(null, this, name);
			cm.setElement(m);
			vm.addCommand(cm);
	 	}
		return m;
	}
	public Function createFunctionNoEvt(String name) throws At3Exception{
		String modelID= name;
		if(name == null) modelID= Clabject.getUniqueID();

		Function m= (Function)(metaModel.createInstance(modelID, (QualifiedElement)null));
		return (Function)addModelNoEvt(m);
		
	}
	/**
	 * Works like the single-argument variant, with m1 and then m2 added as related models before
	 * registration.
	 */
	public Function createFunctionNoEvt(String name, Model m1, Model m2) throws At3Exception{
		String modelID= name;
		if(name == null) modelID= Clabject.getUniqueID();
		
		Function m= (Function)(metaModel.createInstance(modelID, (QualifiedElement)null));
		m.addRelated(m1);
		m.addRelated(m2);
		return (Function)addModelNoEvt(m);
	}
	public Relation createFunction(String name) throws At3Exception{
		Function m= createFunctionNoEvt(name);
		if (m != null){
			CreateModel cm= new CreateModel(null, this, name);
			cm.setElement(m);
			vm.addCommand(cm);
	 	}
		return m;
	}
	public Function createFunction(String name, Model m1, Model m2) throws At3Exception{
		Function m= createFunctionNoEvt(name, m1, m2);
		if (m != null){
			CreateModel cm= new CreateModel(null, this, name);
			cm.setElement(m);
			vm.addCommand(cm);
	 	}
		return m;
	}
	
	/**
	 * Registers the model with the virtual machine and this factory and types it by the metamodel;
	 * a null model passes through as null with no side effects.
	 */
	public Model addModelNoEvt(Model m) throws At3Exception{
		if(m != null){
			vm.addModel(m);
			models.add(m);
			m.setType(metaModel);
			return m;
		}else{
			return null;
		}
	}
	
	public Model createModel(String name) throws At3Exception{
		if ("SoftwareProcessModel".equals(name))
			System.out.println("catcha!!");
		// A CreateModel command with no parent is recorded only when a model was produced.
		Model m = createModelNoEvt(name);
		if (m != null){
			CreateModel cm= new CreateModel(null, this, name);
			cm.setElement(m);
			vm.addCommand(cm);
	 	}
		return m;
	}
	
	public TemplateDefinition createTemplateDefi(String name) throws At3Exception {
		Model m= createModelNoEvt(name);
		// The new model is removed from the virtual machine's model set through the singleton
		// before the creation command is recorded and the model is wrapped as a template
		// definition.
		VirtualMachine.instance().deleteModel(m);
		if (m != null){
			CreateModel cm= new CreateModel(null, this, name);
			cm.setElement(m);
			vm.addCommand(cm);
	 	}
		return TemplateDefinition.instance(m);
	}
	
	public Model createModel(String name, Model model) throws At3Exception{
		Model m = createModelNoEvt(name, model);
		if (m != null){
			// The parent model goes into the command so the recorded creation keeps its container.
			CreateModel cm= new CreateModel(model, this, name);
			cm.setElement(m);
			vm.addCommand(cm);
	 	}
		return m;
	}

	public boolean deleteModel(Model model){
		// A DeleteModel command is recorded only when the virtual machine reports the model
		// deleted.
		if (deleteModelNoEvt(model)){
			vm.addCommand(new DeleteModel(model, this));
			return true;
		}else{
			return false;
		}
	}
	
	public boolean deleteModelNoEvt(Model model){
		// Removed from this factory's list whatever the virtual machine's result is.
		models.remove(model);
		return (vm.deleteModel(model));
	}
	

	public Node createNodeNoEvt(String type, String name, Model model) throws At3Exception{
		String nodeID= name;
		if(name == null) nodeID= Clabject.getUniqueID();
		// The node type is looked up by name in the metamodel only, without the ghost-element
		// fallback that createQENoEvt and createEdgeNoEvt use.
		Node n= metaModel.getNode(type);
		
		return (Node)createQualifiedElement(n, nodeID, model);
	}
	
	
	public QualifiedElement createQENoEvt(String type, String name, Model model) throws At3Exception{
		String nodeID= name;
		if(name == null) nodeID= Clabject.getUniqueID();
		Classifier n= (Classifier)metaModel.getQualifiedElement(type);
		
		// An unknown type must be listed among the model's allowed children and exist there as a
		// ghost element; either missing throws At3IllegalAccessException.
		if(n == null){
			if(!model.allowedChildren().contains(type))
				throw new At3IllegalAccessException(model, type);
			n=(Classifier)(model.getGhostElement(type));
			if(n == null)
				throw new At3IllegalAccessException(model, type);
		}
		
		return createQualifiedElement(n, nodeID, model);
	}

	public Mapping createMappingNoEvt(String type, String name, Relation rel) throws At3Exception{
		String modelID= name;
		if(name == null) modelID= Clabject.getUniqueID();
		// The metamodel is cast to Relation, so this needs a factory whose metamodel is a
		// relation; the mapping type is looked up there.
		Mapping n= ((Relation)metaModel).getMapping(type);
		
		return (Mapping)createQualifiedElement(n, modelID, rel);
	}
	
	public Node createNode(String type, String name, Model model) throws At3Exception{
		Node n= createNodeNoEvt(type, name, model);
		if (n != null){
			CreateNode cn= new CreateNode(model, this, name, type);
			cn.setElement(n);
			vm.addCommand(cn);
	 	}
		
		return n;
	}
	public QualifiedElement createQE(String type, String name, Model model) throws At3Exception{
		QualifiedElement n = createQENoEvt(type, name, model);
		if (n != null){
			CreateQE cn= new CreateQE(model, this, name, type);
			cn.setElement(n);
			vm.addCommand(cn);
	 	}
		// Notifies the virtual machine singleton even when no element was created.
		VirtualMachine.instance().modelChanged(model);
		return n;
	}
	public Mapping createMapping(String type, String name, Relation rel) throws At3Exception{
		Mapping n= createMappingNoEvt(type, name, rel);
		if (n != null){
			// A mapping creation is recorded as a CreateNode command with the relation as
			// container.
			CreateNode cn= new CreateNode(rel, this, name, type);
			cn.setElement(n);
			vm.addCommand(cn);
	 	}
		return n;
	}
	
	
	public boolean deleteNode(Model model, Node node){
		if (deleteNodeNoEvt(model, node)){
			vm.addCommand(new DeleteNode(model, node, this));
			return true;
		}else
			return false;
	}
	
	public boolean deleteNodeNoEvt(Model model, Node node){
		// Only unconnected nodes are removed, and the node is detached from the container it
		// records itself, not from the model argument.
		if (node.isUnconnected()){			
			((Model)node.container()).removeChildren(node);
			node.setContainer(null);
			return true;
		}else
			return false;
	}

	public boolean deleteQENoEvt(Model model, QualifiedElement qe){
		if (qe.isUnconnected()){			
			((Model)qe.container()).removeChildren(qe);
			qe.setContainer(null);
			return true;
		}else
			return false;
	}
	
	public Edge createEdgeNoEvt(String type, String name, Model model) throws At3Exception{
		String edgeID= name;
		if(name == null) edgeID= Clabject.getUniqueID();
		Edge e= (Edge)metaModel.getQualifiedElement(type);
		
		// fall back to a ghost element allowed in the model
		if(e==null){
			// An unknown type not among the allowed children is reported as an illegal type, while
			// a listed type with no ghost element is reported as illegal access.
			if(!model.allowedChildren().contains(type))
				throw new At3IllegalTypeException(type);
			e= (Edge)model.getGhostElement(type);
			if(e == null)
				throw new At3IllegalAccessException(model, type);
		}
		return (Edge)createQualifiedElement(e, edgeID, model);
	}
	
	public Edge createEdge(String type, String name, Model model) throws At3Exception{
		Edge e= createEdgeNoEvt(type, name, model);
		if (e != null){
			CreateEdge ce= new CreateEdge(model, this, name, type);
			ce.setElement(e);
			vm.addCommand(ce);
	 	}
		return e;
	}
	

	public boolean deleteEdge(Model model, Edge edge){
		if (deleteEdgeNoEvt(model, edge)){
			vm.addCommand(new DeleteEdge(model, edge, this));
			return true;
		}else{
			return false;
		}
	}
	public boolean deleteEdgeNoEvt(Model model, Edge edge){
		if (edge.isUnconnected()){			
			((Model)edge.container()).removeChildren(edge);
			edge.setContainer(null);
			return true;
		}else
			return false;
	}

	
	public boolean connectNoEvt(Edge e, Node s, String end1, Node t, String end2) throws JmiException{
		// Both endpoints must already be typed; end1 and end2 name association-end fields on the
		// source and target types.
		Node sType= (Node)s.getType();
		Node tType= (Node)t.getType();
		
		if(sType == null)
			throw new At3IllegalAccessException(s, "type");
		if(tType == null)
			throw new At3IllegalAccessException(t, "type");
		
		
		Field assocEnd1= sType.getField(end1);
		Field assocEnd2= tType.getField(end2);
		
		// Each end field creates an instance bound to its node; the edge connects only when both
		// instances exist, otherwise false is returned with the edge untouched.
		Field fEnd1= assocEnd1.createAssocEndInstance(s);
		if(fEnd1 != null){
			Field fEnd2= assocEnd2.createAssocEndInstance(t);
			if(fEnd2 != null)
				return e.connect(s, fEnd1, t, fEnd2);
		}
		return false;
	}
	
	public boolean connect(Edge e, Node s, String end1, Node t, String end2) throws At3Exception{
		boolean res= connectNoEvt(e, s, end1, t, end2);
		if (res)
			vm.addCommand(new Connect(e, this, s, end1, t, end2));
		return res;
	}
	
	public boolean disconnect(Edge e) throws At3Exception{
		// Disconnects directly on the edge without recording a command.
		return e.disconnect();
	}

	
	/*
	 * connects the edge to the first two members using its first two member ends; false if it
	 * could not be connected
	 */
	public boolean connect(Edge e, List<Node> members){
		// Needs at least two members and two member ends, and extra ones are ignored; members [a,
		// b] with ends named src and tgt give connect(e, a, "src", b, "tgt"), which records a
		// Connect command on success.
		Node n1= members.get(0);
		Node n2= members.get(1);
		List<Field> mFends= e.getMemberEnds();
		Field f1= mFends.get(0);
		Field f2= mFends.get(1);
		
		return connect(e, n1, f1.name(), n2, f2.name());
	}
	
	
	/**
	* create an new QualifiedElement of a specific type inside a model.
	*
     * @param qe2instantiate the qualifiedElement which have to be instantiate
     * @param name the ID of the new QualifiedElement
	 * @param model the model in which the new element has to be created
     * @return the newly generated element, if successfully created,
     * 			null otherwise
	 */
	
	protected QualifiedElement createQualifiedElement(Classifier qe2instantiate, String name, Model model) throws At3Exception{
		
		// Holds any same-named element visible from the model; when creation proceeds, the new
		// instance is made its specialization.
		QualifiedElement extendedElement= null;
		// each newly created element has to be in the scope of a model
		if(model == null)
			throw new At3InvalidContextException(model);
		
		// an element with the same name is only allowed if it is inherited from
		// an extended model; the new element then specializes it
		if(name == null)
			return null;
		else if((extendedElement = model.getQualifiedElement(name)) != null){
			// For example, a name that exists only in an extended model lets creation continue,
			// while a name already defined in this model itself, or any clash in a model extending
			// nothing, returns null.
			if(model.getExtends().size() > 0){
				if(model.getOwnQualifiedElement(name) != null)
					return null;
			}else 
				return null;
		}
		
		QualifiedElement instance = (qe2instantiate.createInstance(name, model));
		if(instance != null){
			// A child the model refuses aborts with an exception rather than returning null.
			if (!model.addChildren(instance))
				throw new At3InvalidContextException(model, instance);
			
			if(extendedElement != null)
				((Classifier)instance).setGeneral((Classifier)extendedElement);
			
				Collection<JmiException> errors = null;
				
				// CREATE-triggered constraints run after the instance is already a child; a null
				// result means none failed.
				errors = instance.evalConstraints(model, Constraint.Trigger.CREATE);
				if (errors == null) {
					// On success the new name becomes an allowed child of every instance of the
					// model, each treated as a Model, and post-creation hooks of the instantiated
					// classifier run afterwards.
					for (Instance inst : model.allInstances(true)) {
						((Model)inst).addAllowedChildren(name);
					}
					qe2instantiate.checkQECreationHooks(HookPoint.post, instance);
				} else {
					// On failure the instance is removed again so the model is left as before, and
					// the first error is thrown, cast to At3Exception.
					model.removeChildren(instance);
					throw (At3Exception)errors.toArray()[0];
				}
					
			return instance;
		}else
			return null;
	}
	
	protected QualifiedElement createQualifiedElement(Classifier qe2instantiate, Model model) throws At3Exception{
		
	
		// The generated unique ID means the name-null and name-clash early returns cannot be
		// reached by an absent name.
		return createQualifiedElement(qe2instantiate, Clabject.getUniqueID(), model);
	}
	
	
	public Collection<JmiException> verify(Model m, boolean deepVerify) throws At3Exception {
		Collection<JmiException> res= new ArrayList<JmiException>();
		
		// Returns null both for a model not created by this factory and, at the end, for a model
		// with no errors.
		if(!models.contains(m))
			return null;
		
		Collection<JmiException> err = m.refVerifyConstraints(deepVerify);
		if(err != null)
			res.addAll(err);
		
		// Each top-level metamodel element is checked against the number of its instances in m as
		// reported by allInstances(m, true).
		for (QualifiedElement qe:metaModel.getChildren()){
			int ni= qe.allInstances(m, true).size();
			if(ni<qe.getMinimum())
				res.add(new At3InvalidNumberInstancesException(m, qe, ni));
			
			// A maximum of -1 means unbounded; with minimum 1 and maximum 3, 0 instances or 4
			// instances each add one error and 2 adds none.
			int max=qe.getMaximum();
			if(max!= -1 && ni>max)
				res.add(new At3InvalidNumberInstancesException(m, qe, ni));
			
			// When the element has a keyword field, two instances sharing its value add one
			// duplicate error, and an inaccessible field adds an access error instead.
			Field key= qe.getKeyword();
			if(key != null){
				try {
					QualifiedElement[] duplicates= null;
					if( (duplicates=findDuplicates(qe, key.name(), m)) != null)
						res.add(new At3DuplicateIdValueException(duplicates[0], duplicates[1], key.name()));
				} catch(At3IllegalAccessException e) {
					res.add(new At3IllegalAccessException(qe, key.name()));
				}
			}
		}
		return ((res.size() != 0)? res : null);
	}
	
	/**
	 * Compares every pair of direct instances among the model's children named after qe, using
	 * equals on the field values, and returns the first pair found in iteration order, or null
	 * when all values differ.
	 */
	protected QualifiedElement[] findDuplicates(QualifiedElement qe, String field, Model m) throws At3IllegalAccessException{
		
		QualifiedElement[] duplicates= new QualifiedElement[2];
		Object val;
		
		for(QualifiedElement el:m.getChildren(qe.name())){
			// The identity check skips elements whose type is only a subtype of qe.
			if (el.getType() == qe){
				val = el.get(field).getValue();
				Iterator iterator= m.getChildren(qe.name()).iterator();
				while(iterator.hasNext()){
					QualifiedElement el2= (QualifiedElement)iterator.next();
					if(el2.getType() == qe && el2 != el && val.equals(el2.get(field).getValue())){
						duplicates[0]= el;
						duplicates[1]= el2;
						return duplicates;
					}
				}
			}
		}
		
		return null;
	}
}
