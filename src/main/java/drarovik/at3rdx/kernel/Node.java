/*
 * A Classifier that can be abstract and can carry facets: other nodes or edges attached under
 * instance names, whose fields, types and constraints the node exposes as if they were its own.
 * Facets live in the facets map and are mirrored in the container model's FacetCache. Constraints
 * can be registered per facet name; adding the facet switches its raw constraints on and removing
 * it switches them off. Field lookup, type tests and constraint evaluation fall back to the
 * facets, and evaluation also propagates up to the nodes that use this node as a facet. Extension
 * rules registered on a node add facet constraints to each instance it creates, and annotation
 * hooks run on creation while the MOP layer is active.
 */
package drarovik.at3rdx.kernel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.JmiException;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefStruct;

import drarovik.at3rdx.kernel.constraints.Constraint;
import drarovik.at3rdx.kernel.constraints.EVLConstraints.TriggerEVLRawConstraint;
import drarovik.at3rdx.kernel.constraints.RawConstraint;
import drarovik.at3rdx.kernel.exceptions.At3AmbiguousFieldAccessException;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.exceptions.At3IllegalAccessException;
import drarovik.at3rdx.kernel.exceptions.At3IncompatibleFacets;
import drarovik.at3rdx.kernel.exceptions.At3InvalidPotencyException;
import drarovik.at3rdx.kernel.facets.ExtensionRule;
import drarovik.at3rdx.kernel.facets.Facet;
import drarovik.at3rdx.kernel.facets.FacetCache;
import drarovik.at3rdx.kernel.facets.FacetInterface;
import drarovik.at3rdx.kernel.mop.AnnotationsHandler;
import drarovik.at3rdx.kernel.mop.HookActions;
import drarovik.at3rdx.kernel.mop.HookExecutor;
import drarovik.at3rdx.kernel.mop.HookPoint;
import drarovik.at3rdx.kernel.mop.MOPHelper;
import drarovik.at3rdx.shell.commands.facets.AddAllLawFacets;

public class Node extends Classifier
{
    /**
     * Abstract nodes are refused by canInstantiate; the flag is set only by the three- and
     * four-argument constructors or setAbstract, and is copied by clone.
     */
    private boolean isAbstract = false;
    
    /**
     * Creates a new node with the given name
     */
    public Node(String name)
    {
        super(name);
    }
    public Node(String name, boolean isAbstract, int potency) throws At3InvalidPotencyException
    {
        super(name,potency);
        this.isAbstract = isAbstract;
    }
    /**
     * Builds the node through the three-argument constructor and then registers it as a child of
     * parent, so parent must be non-null; an invalid potency throws before the node is added.
     */
    public Node(String name, boolean isAbstract, int potency, Model parent) throws At3InvalidPotencyException
    {
        this(name,isAbstract,potency);
        parent.addChildren(this);
    }


    public Node(String name, Type type) throws At3InvalidPotencyException
    {
        super(name,type);
    }
    
    public void setAbstract(
            boolean abstractFlag
            )
    {
        isAbstract = abstractFlag;
    }

    public boolean isAbstract()
    {
        return isAbstract;
    }

    public boolean canInstantiate(QualifiedElement context)
    throws At3IllegalAccessException
    {
        // True only when the inherited checks pass and the node is not abstract; the inherited
        // check runs first, so its access exception can still be thrown for an abstract node.
        if(super.canInstantiate(context) && !isAbstract)
        {
            return true;
        }
        return false;
    }

    @Override
    public Node instance(String name, Type type) throws At3InvalidPotencyException
    {
        Node inst = new Node(name,type);
        // Each extension rule registered on this type applies its facets' constraints to the new
        // instance through the handler stored by addExtensionRule; with no rules the instance gets
        // none.
        for(ExtensionRule er : rules)
        {
            for(Facet f : er.getFacets())
            {
                fl.addFacetConstraints(er,inst,f,false);
            }                
        }
        return inst;
    }


    @Override
    public boolean accept(ClabjectVisitor cv) {
        return cv.visit(this);
    }

    public boolean isUnconnected()
    {
        // Returns false as soon as one field holds a non-empty value of a non-data type, that is a
        // link to another element; a node with no fields, or only data-type or empty values,
        // counts as unconnected.
        for (Field f : this.fields())
        {
            if (f.get() != null
                    && !f.get().getType().isDataType()
                    && f.get().size() > 0)
            {
                return false;
            }
        }
        return true;
    }

    public RefStruct refCreateStruct(RefObject struct, List params) {
        return null;
    }

    public RefStruct refCreateStruct(String structName, List params) {
        return null;
    }

    public RefEnum refGetEnum(RefObject enumer, String name) {
        return null;
    }

    public RefEnum refGetEnum(String enumName, String name) {
        return null;
    }

    public boolean isNode() {
        return true;
    }

    public boolean isEdge() {
        return false;
    }

    @Override
    public Node clone() throws CloneNotSupportedException {
        Node nn = (Node) super.clone();
        nn.isAbstract = this.isAbstract;
        nn.rules.addAll(this.rules);
        return nn;
    }

    @Override
    public void checkQECreationHooks(HookPoint when, QualifiedElement instance)
    {
        // Hooks run only while the MOP layer is active.
        if(!MOPHelper.instance().mopsActive())
            return;
        AnnotationsHandler anh = new AnnotationsHandler();
        List<Node> annotations =
                anh.getAnnotationsWithTarget(this, 2);
        for(Node ann : annotations)
        {
            // The hooks are those of the annotation's definition (its type)
            List<Node> hooks = anh.getHooksOf((Node) ann.getType());
            for(Node n : hooks)
            {
                HookExecutor hex = HookExecutor.getHook(n);
                // Only hooks triggered by creation and registered for the given point run, each
                // receiving the newly created instance.
                if(hex.getTrigger() == HookActions.create
                        && hex.getPoint() == when)
                {
                    hex.exec(instance);
                }
            }
        }
    }

    /****** Facet stuff ****************************************************/

    //Mapping from the facet instance names to QualifiedElements
    //we use both Nodes and Edges as facets in this context
    protected HashMap<String, QualifiedElement> facets =
            new HashMap<String, QualifiedElement>();

    /**
     * Constraints keyed by facet instance name; they can be registered before the facet exists,
     * and addFacet and removeFacet switch their raw constraints on and off.
     */
    protected HashMap<String, Set<Constraint>> facetConstraints =
            new HashMap<String, Set<Constraint>>();

    //Adds a facet, provided it is compatible with all the other facets
    //of the same model the Node currently has
    public void addFacet(String facetName, QualifiedElement facet) throws
            At3IncompatibleFacets {
        Node fctType,facetType;
        Model mt;
        // Compatibility is checked only between existing facets whose types belong to the same
        // model as the new facet's type, using that model's FacetInterface; a model without one
        // accepts any combination, and facets of other models are skipped.
        for(QualifiedElement fct : facets.values())
        {
            mt  = ((Node) fct.type).container;
            if(mt != ((Node)facet.type).container) continue;
        	     
	        fctType = (Node)fct.type;
	        facetType = (Node)facet.type;
	        FacetInterface fi = mt.getInterface();
    		if(fi != null && !fi.isCompatible(fctType.name,facetType.name))
            {
                throw new At3IncompatibleFacets(this,fctType.name,facetType.name);
            }
        }
        // A facet already stored under this name is replaced; the node's model records the pair in
        // its facet cache, which evalConstraints later uses to find the owners of a facet.
        facets.put(facetName, facet);
        if(container != null)
        {
            container.getFacetCache().add(this,facet,facetName);
        }

        // Raw constraints registered for this facet name are reactivated; other constraint kinds
        // are left as they are.
        if(facetConstraints.get(facetName) != null)
        {
            for(Constraint c : facetConstraints.get(facetName))
            {            	
                if(c instanceof RawConstraint)
                {                	
                	((RawConstraint)c).setActive(true);
                }
            }
        }
    }

    /**
     * Return all the facet instances (not the instances they come from!!!)
     * @return mapping from instance facet names to instance facet types
     */

    public Map<String, QualifiedElement> facets() {
        return facets;
    }

    /**
     * Return all the facet instances (not the instances they come from!!!)
     * @return facet instances
     */
    public Collection<QualifiedElement> getFacets() {
        return facets.values();
    }

    /**
     * Return all the facet types this node has
     * @return facet types names
     */
    public Collection<String> getFacetTypeNames() {
        // The LinkedHashSet drops duplicates, so two facets of one type yield one name; the order
        // follows the facet map's iteration.
        Set<String> facetTypes = new LinkedHashSet<String>();
        for (QualifiedElement f : facets.values()) {
            facetTypes.add(f.getTypeName());
        }
        return facetTypes;
    }

    public Collection<Node> getFacetTypes() {
        Set<Node> facetTypes = new LinkedHashSet<Node>();
        for (QualifiedElement f : facets.values()) {
            facetTypes.add((Node) f.getType());
        }
        return facetTypes;
    }

    public QualifiedElement getFacet(String instFacetName) {
        return facets.get(instFacetName);
    }

    public boolean removeFacet(String instFacetName)
    {
        // Returns false when no facet has this name; otherwise removes it from the map and the
        // facet cache, deactivates its raw constraints except EVL trigger constraints, and
        // replaces each mirror field synchronised with the facet by a plain clone.
        boolean removed = false;
        QualifiedElement facet = facets.get(instFacetName);
        if (facet == null)
        {
            return false;
        }

        removed = (facets.remove(instFacetName) != null);

        if(container != null)
        {         	
            container.getFacetCache().remove(this, facet, instFacetName);            
        }

        if(facetConstraints.get(instFacetName) != null)
        {
            for(Constraint c : facetConstraints.get(instFacetName))
            {
                if(c instanceof RawConstraint &&
                   !(c instanceof
                        TriggerEVLRawConstraint))
                {
                	((RawConstraint)c).setActive(false);
                }
            }
        }
        // Field constraint evaluation is switched off while the mirror fields are swapped for
        // their clones and switched back on afterwards.
        VirtualMachine.instance().setEvalFieldConstraints(false);
        List<MirrorField> mflds = getMirrorFields(facet);
        for(MirrorField mf : mflds)
        {
        	Field normalField = mf.clone();

        	// The clone is stored under the same name, replacing the mirror field in the node's
        	// field map.
        	fields.put(normalField.name, normalField);
        }
        VirtualMachine.instance().setEvalFieldConstraints(true);
        return removed;
    }

    private List<MirrorField> getMirrorFields(QualifiedElement facet)
    {
        // Collects the mirror fields whose sync element, the owner of the field they follow,
        // equals the given facet.
        List<MirrorField> mfs = new ArrayList<MirrorField>();        
        for(Field f : fields.values())
        {
            if(f instanceof MirrorField)
            {
                MirrorField mf = (MirrorField) f;
                if(facet.equals(mf.getSyncElement()))
                {
                    mfs.add(mf);
                }
            }
        }
        return mfs;
    }

    public boolean hasFacetProperty(String property)
    {
        // True when any facet has a field with this name, or, for facets that are nodes, when that
        // facet has a facet of that name or finds it recursively among its own facets; for
        // example, facet A without field p but with a facet B holding p gives true.
        for (QualifiedElement fct : facets.values())
        {
            try
            {
                fct.getField(property);
                return true;
            }
            catch (At3IllegalAccessException e)
            {
                // not a property of fct but may be a property of one of the facets fct has
                if (!(fct instanceof Node))
                {
                    continue;   // fct is not faceted and did not have the property
                }
                Node n = (Node) fct;
                // go deeper
                if (n.getFacet(property) != null)
                    return true;

                if (n.hasFacetProperty(property))
                    return true;
            }
        }
        return false;
    }

    /******* Facet data *********/
    @Override
    public Field getField(String name) throws At3IllegalAccessException {
        // Own and inherited fields win; next, a facet name yields a new field whose value is the
        // facet itself; otherwise each facet is searched, and one match is returned, two or more
        // throw At3AmbiguousFieldAccessException, and none throws an access exception.
        try {
            return super.getField(name);
        } catch (At3IllegalAccessException iae)
        {
            if (facets.containsKey(name)) {
                return createFacetField(name);
            }
                        
            Field ret = null;
            for (QualifiedElement qe : facets.values()) {
                Field f = null;
                try
                {
                    f = qe.getField(name);                    
                }
                catch(At3IllegalAccessException e)
                {}
                if(ret == null)
                {
                    ret = f;
                }
                else if(f != null)
                {
                    throw new At3AmbiguousFieldAccessException(this, name);
                }
            }
            if(ret != null)
            {
                return ret;
            }
            throw new At3IllegalAccessException(this, name);
        }
    }

    private Field createFacetField(String name) {             
        QualifiedElement fct = facets.get(name);

        // A fresh field is built on each lookup, holding the facet as its value, owned by this
        // node and marked as a facet field; it is not stored in the node's fields.
        Field  f = new Field(name,fct.getType(),0,fct);
        f.get().set(fct);
        f.setOwner(this);
        f.setFacet();

        return f;
    }

    public void addConstraintForFacet(String facet, Constraint constr)
    {
        // Creates the set for the facet name on first use and adds the constraint to the node's
        // own constraints only once, so repeated calls duplicate it in neither place.
        if(facetConstraints.get(facet) == null)
        {
            facetConstraints.put(facet,new LinkedHashSet<Constraint>());
        }
        facetConstraints.get(facet).add(constr);
        if(!constraints.contains(constr))
        {
            addConstraint(constr);            
        }
    }
    
    /**
     * Rules are applied by instance to each new instance; fl is the handler that applies them and
     * is set whenever a rule is added.
     */
    private Set<ExtensionRule> rules = new LinkedHashSet<ExtensionRule>();
    private AddAllLawFacets fl;
    
    public void addExtensionRule(ExtensionRule er, AddAllLawFacets addAllLawFacets)
    {
        this.fl = addAllLawFacets;
        rules.add(er);
    }

    @Override
    public Collection<JmiException> evalConstraints(Constraint.Trigger event) throws At3Exception 
    {
        // Collects errors from the node's own constraints, then, unless this call is propagating
        // upward, from each facet; finally each node that uses this node as a facet is evaluated
        // again.
        List<JmiException> result = new ArrayList<JmiException>();
        VirtualMachine.instance().setInVerify(true);
        try
        {
            Collection<JmiException> errs = super.evalConstraints(event);
            if(errs != null)
                result.addAll(errs);        

            // During upward propagation facets are skipped, so an owner evaluated from one of its
            // facets does not evaluate that facet again.
            if(!VirtualMachine.instance().getPropagatingUp()) //is second level?
            {
                for(QualifiedElement fct : facets.values()) {
                    errs = fct.evalConstraints(event);
                    if(errs != null)
                        result.addAll(errs);
                }
            }
            if(container != null)
            {

              FacetCache fc = container.getFacetCache();
              if(fc.allFacets().contains(this))
              {
                for(QualifiedElement n : fc.getOwnersOf(this))
                {
                  // The flag is set again before each owner because the owner's own call clears it
                  // in its finally block; errors returned by the owners are not added to this
                  // result.
                  VirtualMachine.instance().setPropagatingUp(true);
                  n.evalConstraints(event);
                }
              }

            }
        }
        finally
        {
            // Both flags are cleared on return, also when an evaluation throws. The result is
            // null, not an empty list, when nothing was reported.
            VirtualMachine.instance().setInVerify(false);
            VirtualMachine.instance().setPropagatingUp(false);
        }
        if(result.size() == 0)
            return null;
        return result;
    }

    @Override
    public boolean hasType(String typeName) {        
        if(super.hasType(typeName))
        {
        	return true;
        }
        // A node also has every type of its facets, so asking for a facet's type name returns
        // true.
        return getFacetTypeNames().contains(typeName);           
    }

    @Override
    protected Field getField(String name, int potency) {        
        // Same fallback as getField(String) but without the facet-name case or the ambiguity
        // check: the first facet that has the field at this potency wins, in map iteration order.
        Field sf = null;
        try
        {
            sf = super.getField(name,potency);
        }
        catch(At3IllegalAccessException ex)
        {
            for(QualifiedElement qe : facets.values())
            {  
                try
                {
                    sf = qe.getField(name,potency);
                    return sf;
                }
                catch(At3IllegalAccessException e)
                {}                
            }
            throw new At3IllegalAccessException(this,name);            
        }
        return sf;
    }

    public void copyFieldAnnotations(String name)
    {
        // For each field, clones the annotation named name from the field's type, itself a Field,
        // and attaches the copy retargeted to the field; fields without a type or without that
        // annotation are skipped, and a clone failure is printed while the loop goes on.
        for(Field f : fields())
        {
            Field fType = (Field) f.getType();
            if(fType == null || !fType.hasAnnotation(name))
                continue;
            try
            {
                Annotation an = fType.getAnnotation(name);
                Annotation cc = an.clone();
                f.addAnnotation(cc);
                cc.setTarget(f);
            } catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
            }
        }
    }
}
