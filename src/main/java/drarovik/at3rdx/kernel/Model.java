package drarovik.at3rdx.kernel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.JmiException;

import drarovik.at3rdx.kernel.dataTypes.EnumerationType;
import drarovik.at3rdx.kernel.dataTypes.FieldValue;
import drarovik.at3rdx.kernel.exceptions.At3IllegalAccessException;
import drarovik.at3rdx.kernel.storage.TextFiler;
import org.eclipse.epsilon.common.util.StringProperties;
import org.eclipse.epsilon.eol.exceptions.EolRuntimeException;
import org.eclipse.epsilon.eol.exceptions.models.EolEnumerationValueNotFoundException;
import org.eclipse.epsilon.eol.exceptions.models.EolModelElementTypeNotFoundException;
import org.eclipse.epsilon.eol.exceptions.models.EolModelLoadingException;
import org.eclipse.epsilon.eol.exceptions.models.EolNotInstantiableModelElementTypeException;
import org.eclipse.epsilon.eol.execute.context.IEolContext;
import org.eclipse.epsilon.eol.execute.introspection.AbstractPropertyGetter;
import org.eclipse.epsilon.eol.execute.introspection.IPropertyGetter;
import org.eclipse.epsilon.eol.execute.introspection.IPropertySetter;
import org.eclipse.epsilon.eol.m3.Metamodel;
import org.eclipse.epsilon.eol.models.IModel;
import org.eclipse.epsilon.eol.models.IRelativePathResolver;
import org.eclipse.epsilon.eol.models.transactions.IModelTransactionSupport;
import org.eclipse.epsilon.eol.models.transactions.NoModelTransactionSupport;
import org.eclipse.epsilon.eol.types.EolModelElementType;
import org.eclipse.epsilon.eol.types.EolSequence;
import drarovik.at3rdx.kernel.exceptions.At3InvalidPotencyException;
import drarovik.at3rdx.kernel.facets.FacetCache;
import drarovik.at3rdx.kernel.facets.FacetInterface;
import drarovik.at3rdx.kernel.mop.AnnotationsHandler;
import drarovik.at3rdx.kernel.mop.HookActions;
import drarovik.at3rdx.kernel.mop.HookExecutor;
import drarovik.at3rdx.kernel.mop.HookPoint;
import drarovik.at3rdx.kernel.mop.MOPHelper;
import drarovik.at3rdx.kernel.typing.PartialTypes;

/**
 * A model: a classifier whose children are the nodes, edges and inner models in it. Children are
 * indexed by type name. A typed model creates its elements through the factory of its type. As an
 * Epsilon model its elements are its children, read and written through their fields.
 */
public class Model extends Classifier implements IModel
{
	protected List<QualifiedElement> children = new ArrayList<QualifiedElement>();
	protected Map<String, List<QualifiedElement>> typeIndex = new LinkedHashMap<String, List<QualifiedElement>>();
	protected Set<String> allowedChildren = new LinkedHashSet<String>();
	protected List<Model> extendsModels = new ArrayList<Model>();
	protected List<Model> importedModels = new ArrayList<Model>();
	protected List<EnumerationType> enumerations = new ArrayList<EnumerationType>();
	protected ModelFactory factory = null;
	protected FacetCache facetCache = null;
	protected FacetInterface facetInterface = null;
	protected PartialTypes partialTypes = new PartialTypes();

	public Model(String name)
	{
		super(name);
	}

	public Model(String name, int potency) throws At3InvalidPotencyException
	{
		super(name, potency);
	}

	public Model(String name, Type type) throws At3InvalidPotencyException
	{
		super(name, type);
	}

	@Override
	public Model instance(String name, Type type) throws At3InvalidPotencyException
	{
		return new Model(name, type);
	}

	@Override
	protected String linguisticTypeName()
	{
		return "Model";
	}

	@Override
	public boolean accept(ClabjectVisitor cv)
	{
		return cv.visit(this);
	}

	/**
	 * A registered model is filed again under its new name.
	 */
	@Override
	public void name(String newName)
	{
		VirtualMachine.instance().chgModelName(name, newName);
		super.name(newName);
	}

	@Override
	public void setPotency(int p)
	{
		VirtualMachine.instance().chgModelPotency(potency, p, this);
		super.setPotency(p);
	}

	// ---------------------------------------------------------------
	// Children
	// ---------------------------------------------------------------

	/**
	 * Refused (false) when the model already owns an element of that name.
	 */
	public boolean addChildren(QualifiedElement qe)
	{
		if (qe == null || getOwnQualifiedElement(qe.name()) != null)
			return false;
		children.add(qe);
		qe.setContainer(this);
		index(qe, qe.getTypeName());
		if (qe.getType() != null)
			qe.getType().addInstance(this, qe);
		return true;
	}

	public boolean removeChildren(QualifiedElement qe)
	{
		if (!children.remove(qe))
			return false;
		for (List<QualifiedElement> l : typeIndex.values())
			l.remove(qe);
		if (qe.getType() != null)
			qe.getType().removeInstance(this, qe);
		return true;
	}

	private void index(QualifiedElement qe, String typeName)
	{
		List<QualifiedElement> l = typeIndex.get(typeName);
		if (l == null)
		{
			l = new ArrayList<QualifiedElement>();
			typeIndex.put(typeName, l);
		}
		if (!l.contains(qe))
			l.add(qe);
	}

	/**
	 * Files a child under its new type name in the type index.
	 */
	public void reclassify(QualifiedElement qe, String oldType, String newType)
	{
		List<QualifiedElement> l = typeIndex.get(oldType);
		if (l != null)
			l.remove(qe);
		if (children.contains(qe))
			index(qe, newType);
	}

	/**
	 * The live list of children.
	 */
	public List<QualifiedElement> getChildren()
	{
		return children;
	}

	/**
	 * The children filed under that type name.
	 */
	public List<QualifiedElement> getChildren(String typeName)
	{
		List<QualifiedElement> l = typeIndex.get(typeName);
		return l == null ? new ArrayList<QualifiedElement>() : new ArrayList<QualifiedElement>(l);
	}

	/**
	 * The children that are instances, at any level, of type.
	 */
	public List<QualifiedElement> getIndirectChildren(QualifiedElement type)
	{
		List<QualifiedElement> res = new ArrayList<QualifiedElement>();
		for (QualifiedElement qe : children)
			if (qe.allAncestorTypes().contains(type))
				res.add(qe);
		return res;
	}

	public QualifiedElement getOwnQualifiedElement(String name)
	{
		for (QualifiedElement qe : children)
			if (qe.name().equals(name))
				return qe;
		return null;
	}

	/**
	 * Own children first, then those of the extended and imported models.
	 */
	public QualifiedElement getQualifiedElement(String name)
	{
		return lookup(name, new ArrayList<Model>());
	}

	private QualifiedElement lookup(String name, List<Model> seen)
	{
		seen.add(this);
		QualifiedElement qe = getOwnQualifiedElement(name);
		if (qe != null)
			return qe;
		List<Model> others = new ArrayList<Model>(extendsModels);
		others.addAll(importedModels);
		for (Model m : others)
		{
			if (seen.contains(m))
				continue;
			qe = m.lookup(name, seen);
			if (qe != null)
				return qe;
		}
		return null;
	}

	/**
	 * Resolves a path of names through inner models.
	 */
	public QualifiedElement getQualifiedElement(List<String> path)
	{
		QualifiedElement qe = getQualifiedElement(path.get(0));
		if (path.size() == 1 || qe == null)
			return qe;
		if (qe instanceof Model)
			return ((Model) qe).getQualifiedElement(path.subList(1, path.size()));
		return null;
	}

	public Node getNode(String name)
	{
		QualifiedElement qe = getQualifiedElement(name);
		return (qe instanceof Node) ? (Node) qe : null;
	}

	// ---------------------------------------------------------------
	// Allowed children and ghost elements
	// ---------------------------------------------------------------

	public Collection<String> allowedChildren()
	{
		return allowedChildren;
	}

	public void addAllowedChildren(String typeName)
	{
		allowedChildren.add(typeName);
	}

	/**
	 * A type of another model that this model may hold instances of, named Model.Type.
	 */
	public QualifiedElement getGhostElement(String typeName)
	{
		if (!allowedChildren.contains(typeName))
			return null;
		return VirtualMachine.instance().getQualifiedElement(Arrays.asList(typeName.split("\\.")));
	}

	/**
	 * True when qe is a facet instance: a host bears it, or it is an instance of a ghost element
	 * of another model (facet instances stay in the model when their facet is removed).
	 */
	public boolean isFacetInstance(QualifiedElement qe)
	{
		if (getFacetCache().allFacets().contains(qe))
			return true;
		if (!(qe.getType() instanceof QualifiedElement))
			return false;
		QualifiedElement t = (QualifiedElement) qe.getType();
		return t.container() != null && t.container() != getType()
				&& allowedChildren.contains(t.container().name() + "." + t.name());
	}

	// ---------------------------------------------------------------
	// Related models
	// ---------------------------------------------------------------

	public List<Model> getExtends()
	{
		return extendsModels;
	}

	public List<Model> imports()
	{
		return importedModels;
	}

	public List<EnumerationType> getEnumerations()
	{
		return enumerations;
	}

	/**
	 * An enumeration of this model or of a model it extends or imports.
	 */
	public EnumerationType getEnumeration(String name)
	{
		for (EnumerationType e : enumerations)
			if (e.toString().equals(name))
				return e;
		List<Model> others = new ArrayList<Model>(extendsModels);
		others.addAll(importedModels);
		if (type instanceof Model)
			others.add((Model) type);
		for (Model m : others)
		{
			EnumerationType e = m.getEnumeration(name);
			if (e != null)
				return e;
		}
		return null;
	}

	public ModelFactory getFactory()
	{
		return factory;
	}

	public void setFactory(ModelFactory mf)
	{
		this.factory = mf;
	}

	public FacetCache getFacetCache()
	{
		if (facetCache == null)
			facetCache = new FacetCache();
		return facetCache;
	}

	public FacetInterface getInterface()
	{
		return facetInterface;
	}

	public void setInterface(FacetInterface fi)
	{
		this.facetInterface = fi;
	}

	// ---------------------------------------------------------------
	// Partial types
	// ---------------------------------------------------------------

	public PartialTypes getPartialTypes()
	{
		return partialTypes;
	}

	public List<QualifiedElement> getPartialQETypes(QualifiedElement qe)
	{
		return partialTypes.getTypesOf(qe);
	}

	public List<Model> getAllPartialModelTypes()
	{
		return partialTypes.getAllModelTypes();
	}

	public boolean hasPartialType(String name)
	{
		return partialTypes.hasType(name);
	}

	// ---------------------------------------------------------------
	// Verification
	// ---------------------------------------------------------------

	/**
	 * The model's own checks and, when deep, those of every child; while MOPs are active, the
	 * errors of the applicable verify hooks (execution point post) follow.
	 */
	@Override
	public Collection<JmiException> refVerifyConstraints(boolean deepVerify)
	{
		List<JmiException> res = new ArrayList<JmiException>();
		Collection<JmiException> own = super.refVerifyConstraints(deepVerify);
		if (own != null)
			res.addAll(own);
		if (deepVerify)
		{
			for (QualifiedElement qe : new ArrayList<QualifiedElement>(children))
			{
				Collection<JmiException> errs = qe.refVerifyConstraints(deepVerify);
				if (errs != null)
					res.addAll(errs);
			}
		}
		if (MOPHelper.instance().mopsActive())
			for (Node h : new AnnotationsHandler().getApplicableHooks(this, HookActions.verify, HookPoint.post))
				res.addAll(HookExecutor.getHook(h).exec(this));
		return res.isEmpty() ? null : res;
	}

	/**
	 * When a new type node is added to this model, its instance models may hold instances of it.
	 */
	public void updateInstancesNewChildren(Node n)
	{
		for (Instance i : allInstances(true))
			((Model) i).addAllowedChildren(n.name());
	}

	// ---------------------------------------------------------------
	// Epsilon model (IModel)
	// ---------------------------------------------------------------

	private boolean storedOnDisposal = false;
	private boolean readOnLoad = true;

	/**
	 * The model lives in memory: there is nothing to load.
	 */
	public void load(StringProperties properties) throws EolModelLoadingException
	{
		load();
	}

	public void load(StringProperties properties, String basePath) throws EolModelLoadingException
	{
		load();
	}

	public void load(StringProperties properties, IRelativePathResolver resolver) throws EolModelLoadingException
	{
		load();
	}

	public void load() throws EolModelLoadingException
	{
		// already in memory
	}

	public String getName()
	{
		return name();
	}

	public void setName(String name)
	{
		name(name);
	}

	public List<String> getAliases()
	{
		return new ArrayList<String>();
	}

	/**
	 * An enumeration literal is its label, e.g. Status#open gives "open".
	 */
	public Object getEnumerationValue(String enumeration, String label) throws EolEnumerationValueNotFoundException
	{
		if (getEnumeration(enumeration) == null)
			throw new EolEnumerationValueNotFoundException(enumeration, label, name());
		return label;
	}

	/**
	 * The children of the model.
	 */
	public Collection<?> allContents()
	{
		return new ArrayList<QualifiedElement>(children);
	}

	/**
	 * The children whose type has exactly that name.
	 */
	public Collection<?> getAllOfType(String type) throws EolModelElementTypeNotFoundException
	{
		if (!hasType(type))
			throw new EolModelElementTypeNotFoundException(name(), type);
		List<QualifiedElement> res = new ArrayList<QualifiedElement>();
		for (QualifiedElement qe : children)
			if (qe.getTypeName().equals(type))
				res.add(qe);
		return res;
	}

	/**
	 * The children that are instances of that type or of a subtype, at any level up.
	 */
	public Collection<?> getAllOfKind(String kind) throws EolModelElementTypeNotFoundException
	{
		if (!hasType(kind))
			throw new EolModelElementTypeNotFoundException(name(), kind);
		List<QualifiedElement> res = new ArrayList<QualifiedElement>();
		for (QualifiedElement qe : children)
			if (isKindOf(qe, kind))
				res.add(qe);
		return res;
	}

	private boolean isKindOf(QualifiedElement qe, String kind)
	{
		if (qe.hasType(kind))
			return true;
		QualifiedElement k = typeNamed(kind);
		if (k == null)
			return false;
		for (Type t = qe.getType(); t != null; t = t.getType())
			if (t.isSubtype(k))
				return true;
		return false;
	}

	/**
	 * The element of that name in the type model, or up the chain of type models.
	 */
	private QualifiedElement typeNamed(String typeName)
	{
		for (Type t = getType(); t instanceof Model; t = t.getType())
		{
			QualifiedElement qe = ((Model) t).getQualifiedElement(typeName);
			if (qe != null)
				return qe;
		}
		return null;
	}

	public Object getTypeOf(Object instance)
	{
		return (instance instanceof QualifiedElement) ? ((QualifiedElement) instance).getType() : null;
	}

	public String getTypeNameOf(Object instance)
	{
		return (instance instanceof QualifiedElement) ? ((QualifiedElement) instance).getTypeName() : null;
	}

	public String getFullyQualifiedTypeNameOf(Object instance)
	{
		return getTypeNameOf(instance);
	}

	/**
	 * A new element of that type with a generated name, through the type model's factory.
	 */
	public Object createInstance(String type) throws EolModelElementTypeNotFoundException, EolNotInstantiableModelElementTypeException
	{
		if (!hasType(type))
			throw new EolModelElementTypeNotFoundException(name(), type);
		if (!isInstantiable(type))
			throw new EolNotInstantiableModelElementTypeException(name(), type);
		return ((Model) getType()).getFactory().createQE(type, null, this);
	}

	public Object createInstance(String type, Collection<Object> parameters) throws EolModelElementTypeNotFoundException, EolNotInstantiableModelElementTypeException
	{
		return createInstance(type);
	}

	/**
	 * Elements are identified by their name.
	 */
	public Object getElementById(String id)
	{
		return getQualifiedElement(id);
	}

	public String getElementId(Object instance)
	{
		return (instance instanceof QualifiedElement) ? ((QualifiedElement) instance).name() : null;
	}

	public void setElementId(Object instance, String newId)
	{
		if (instance instanceof QualifiedElement)
			((QualifiedElement) instance).name(newId);
	}

	/**
	 * Nodes and edges are deleted through the type model's factory, other elements removed.
	 */
	public void deleteElement(Object instance) throws EolRuntimeException
	{
		if (!owns(instance) || instance == this)
			throw new EolRuntimeException("Cannot delete " + instance + " from model " + name());
		ModelFactory mf = (getType() instanceof Model) ? ((Model) getType()).getFactory() : null;
		if (mf != null && instance instanceof Node)
			mf.deleteNode(this, (Node) instance);
		else if (mf != null && instance instanceof Edge)
			mf.deleteEdge(this, (Edge) instance);
		else
			removeChildren((QualifiedElement) instance);
	}

	public boolean isOfKind(Object instance, String type) throws EolModelElementTypeNotFoundException
	{
		return instance instanceof QualifiedElement && isKindOf((QualifiedElement) instance, type);
	}

	public boolean isOfType(Object instance, String type) throws EolModelElementTypeNotFoundException
	{
		return instance instanceof QualifiedElement && ((QualifiedElement) instance).getTypeName().equals(type);
	}

	/**
	 * The model itself and its children.
	 */
	public boolean owns(Object instance)
	{
		return instance == this || (instance instanceof QualifiedElement && ((QualifiedElement) instance).container() == this);
	}

	/**
	 * The element, or the element named by a type expression (EOL reads an element's name as a
	 * type), when this model owns it and it has a field of that name.
	 */
	public boolean knowsAboutProperty(Object instance, String property)
	{
		QualifiedElement qe = elementOf(instance);
		if (qe == null || !owns(qe))
			return false;
		try {
			return qe.getField(property) != null;
		} catch (At3IllegalAccessException e) {
			return false;
		}
	}

	private QualifiedElement elementOf(Object instance)
	{
		if (instance instanceof EolModelElementType)
			return getQualifiedElement(((EolModelElementType) instance).getTypeName());
		return (instance instanceof QualifiedElement) ? (QualifiedElement) instance : null;
	}

	public boolean isPropertySet(Object instance, String property) throws EolRuntimeException
	{
		return getPropertyGetter().invoke(instance, property, null) != null;
	}

	public boolean isInstantiable(String type)
	{
		return hasType(type) && getType() instanceof Model && ((Model) getType()).getFactory() != null;
	}

	public boolean isModelElement(Object instance)
	{
		return owns(instance);
	}

	/**
	 * As a clabject, true when this model's type (or an ancestor of it) has that name; as an
	 * Epsilon model, true when it holds an element of that name or a type model up the chain
	 * declares it.
	 */
	@Override
	public boolean hasType(String type)
	{
		return super.hasType(type) || getQualifiedElement(type) != null || typeNamed(type) != null;
	}

	/**
	 * Writes the model in its text syntax to location.
	 */
	public boolean store(String location)
	{
		try {
			TextFiler.save(location, this);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The model has no location of its own, so it is not stored.
	 */
	public boolean store()
	{
		return false;
	}

	public void dispose()
	{
		if (storedOnDisposal)
			store();
	}

	/**
	 * Reads fields: the plain value, an element for a reference, a sequence for a many-valued
	 * field.
	 */
	public IPropertyGetter getPropertyGetter()
	{
		return new AbstractPropertyGetter() {
			public Object invoke(Object object, String property, IEolContext context) throws EolRuntimeException
			{
				QualifiedElement qe = elementOf(object);
				if (qe == null)
					throw new EolRuntimeException("Property '" + property + "' not found in " + object);
				FieldValue fv = qe.getField(property).get();
				Object v = (fv == null) ? null : fv.getValue();
				if (!(v instanceof Collection))
					return v;
				EolSequence<Object> seq = new EolSequence<Object>();
				seq.addAll((Collection<?>) v);
				return seq;
			}
		};
	}

	public IPropertySetter getPropertySetter()
	{
		return new MDPropertySetter(this);
	}

	public boolean isStoredOnDisposal()
	{
		return storedOnDisposal;
	}

	public void setStoredOnDisposal(boolean storedOnDisposal)
	{
		this.storedOnDisposal = storedOnDisposal;
	}

	public boolean isReadOnLoad()
	{
		return readOnLoad;
	}

	public void setReadOnLoad(boolean readOnLoad)
	{
		this.readOnLoad = readOnLoad;
	}

	public IModelTransactionSupport getTransactionSupport()
	{
		return new NoModelTransactionSupport();
	}

	/**
	 * No Epsilon metamodel: types are the type model's elements.
	 */
	public Metamodel getMetamodel(StringProperties properties, IRelativePathResolver resolver)
	{
		return null;
	}
}
