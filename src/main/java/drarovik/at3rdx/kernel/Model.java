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
import drarovik.at3rdx.kernel.exceptions.At3InvalidPotencyException;
import drarovik.at3rdx.kernel.facets.FacetCache;
import drarovik.at3rdx.kernel.facets.FacetInterface;
import drarovik.at3rdx.kernel.typing.PartialTypes;

/**
 * A model: a classifier whose children are the nodes, edges and inner models in it. Children are
 * indexed by type name. A typed model creates its elements through the factory of its type.
 */
public class Model extends Classifier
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
	 * The model's own checks and, when deep, those of every child.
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
}
