package drarovik.at3rdx.kernel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import drarovik.at3rdx.kernel.exceptions.At3IllegalAccessException;
import drarovik.at3rdx.kernel.exceptions.At3InvalidCardinalityException;
import drarovik.at3rdx.kernel.exceptions.At3InvalidPotencyException;

/**
 * Base of every modelling element: a name, a potency (how many levels it can still be
 * instantiated; -1 is unbounded), an ontological type, a cardinality and the instances it has in
 * each context.
 */
public abstract class Clabject implements Type, Instance, Cloneable, AnnotableElement
{
	private static int uniqueCounter = 0;

	protected String name;
	protected int potency = 1;
	protected Type type = null;
	protected int minimum = 0;
	protected int maximum = -1;
	/** Instances per context; models and other top-level instances are filed under null. */
	protected Map<QualifiedElement, List<Instance>> instances = new LinkedHashMap<QualifiedElement, List<Instance>>();
	protected List<Annotation> annotations = new ArrayList<Annotation>();

	public Clabject(String name)
	{
		this.name = name;
	}

	public Clabject(String name, int potency) throws At3InvalidPotencyException
	{
		this.name = name;
		if (potency < -1)
			throw new At3InvalidPotencyException(potency);
		this.potency = potency;
	}

	/**
	 * An instance of type: its potency is one less than its type's (unbounded stays unbounded).
	 */
	public Clabject(String name, Type type) throws At3InvalidPotencyException
	{
		this.name = name;
		this.type = type;
		if (type != null)
		{
			int tp = type.getPotency();
			if (tp == 0)
				throw new At3InvalidPotencyException(tp);
			this.potency = (tp == -1) ? -1 : tp - 1;
		}
	}

	public static String getUniqueID()
	{
		uniqueCounter++;
		return "id" + uniqueCounter;
	}

	public String name()
	{
		return name;
	}

	public void name(String newName)
	{
		this.name = newName;
	}

	public int getPotency()
	{
		return potency;
	}

	public void setPotency(int potency)
	{
		this.potency = potency;
	}

	public Type getType()
	{
		return type;
	}

	public void setType(Type t)
	{
		this.type = t;
	}

	/**
	 * The name of the ontological type, or the linguistic one for untyped elements.
	 */
	public String getTypeName()
	{
		if (type instanceof Clabject)
			return ((Clabject) type).name();
		return linguisticTypeName();
	}

	protected String linguisticTypeName()
	{
		return "Node";
	}

	public abstract boolean accept(ClabjectVisitor cv);

	// ---------------------------------------------------------------
	// Cardinality
	// ---------------------------------------------------------------

	public int getMinimum()
	{
		return minimum;
	}

	public void setMinimum(int minimum) throws At3InvalidCardinalityException
	{
		if (minimum < 0 || (maximum != -1 && minimum > maximum))
			throw new At3InvalidCardinalityException(minimum, maximum);
		this.minimum = minimum;
	}

	public int getMaximum()
	{
		return maximum;
	}

	public void setMaximum(int maximum) throws At3InvalidCardinalityException
	{
		if (maximum < -1 || maximum == 0 || (maximum != -1 && maximum < minimum))
			throw new At3InvalidCardinalityException(minimum, maximum);
		this.maximum = maximum;
	}

	public void setCardinality(int min, int max) throws At3InvalidCardinalityException
	{
		if (min < 0 || max < -1 || max == 0 || (max != -1 && min > max))
			throw new At3InvalidCardinalityException(min, max);
		this.minimum = min;
		this.maximum = max;
	}

	// ---------------------------------------------------------------
	// Instances
	// ---------------------------------------------------------------

	public List<Instance> allInstances(QualifiedElement context, boolean includeSubtypeInstances)
	{
		List<Instance> res = new ArrayList<Instance>();
		List<Instance> own = instances.get(context);
		if (own != null)
			res.addAll(own);
		return res;
	}

	public List<Instance> allInstances(boolean includeSubtypeInstances)
	{
		List<Instance> res = new ArrayList<Instance>();
		for (List<Instance> l : instances.values())
			res.addAll(l);
		return res;
	}

	public List<Instance> allInstances()
	{
		return allInstances(true);
	}

	public boolean addInstance(QualifiedElement context, Instance instance)
	{
		List<Instance> l = instances.get(context);
		if (l == null)
		{
			l = new ArrayList<Instance>();
			instances.put(context, l);
		}
		if (l.contains(instance))
			return false;
		return l.add(instance);
	}

	/**
	 * The instance is taken out of every context it is filed under.
	 */
	public void removeInstance(QualifiedElement context, Instance i)
	{
		for (List<Instance> l : instances.values())
			l.remove(i);
	}

	/**
	 * Forgets the instances filed under that context.
	 */
	public void removeInstancesFrom(QualifiedElement context)
	{
		instances.remove(context);
	}

	/**
	 * Only a clabject with potency left can be instantiated.
	 */
	public boolean canInstantiate(QualifiedElement context) throws At3IllegalAccessException
	{
		return potency != 0;
	}

	/**
	 * Creates an instance named as this clabject.
	 */
	public Instance createInstance(QualifiedElement context)
	{
		return createInstance(name, context);
	}

	public abstract Instance createInstance(String name, QualifiedElement context);

	// ---------------------------------------------------------------
	// Typing
	// ---------------------------------------------------------------

	public boolean isDataType()
	{
		return false;
	}

	public boolean isEnumeration()
	{
		return false;
	}

	/**
	 * True for a clabject typed (directly or through subtypes) by this one.
	 */
	public boolean isInstance(Object obj)
	{
		if (!(obj instanceof Clabject))
			return false;
		Type t = ((Clabject) obj).getType();
		return t != null && t.isSubtype(this);
	}

	public boolean isSubtype(Type otherType)
	{
		return this == otherType || allAncestors().contains(otherType);
	}

	/**
	 * The generalisation ancestors; a plain clabject has none.
	 */
	public List<Classifier> allAncestors()
	{
		return Collections.emptyList();
	}

	/**
	 * The ontological types from the closest up: each type followed by its ancestors, then the
	 * type of the type, and so on.
	 */
	public List<? extends Type> allAncestorTypes()
	{
		List<Type> res = new ArrayList<Type>();
		Type t = type;
		while (t != null && !res.contains(t))
		{
			res.add(t);
			if (t instanceof Clabject)
			{
				for (Classifier c : ((Clabject) t).allAncestors())
					if (!res.contains(c))
						res.add(c);
			}
			t = t.getType();
		}
		return res;
	}

	public List<Type> getAllOntologicalTypes()
	{
		return new ArrayList<Type>(allAncestorTypes());
	}

	/**
	 * True when the type name is that of this element's type or of one of its ancestors.
	 */
	public boolean hasType(String typeName)
	{
		return typedBy(typeName);
	}

	private boolean typedBy(String typeName)
	{
		if (!(type instanceof Clabject))
			return linguisticTypeName().equals(typeName);
		Clabject t = (Clabject) type;
		if (t.name().equals(typeName))
			return true;
		for (Classifier c : t.allAncestors())
			if (c.name().equals(typeName))
				return true;
		return false;
	}

	/**
	 * True when some type up the instantiation chain has, itself or an ancestor, that name.
	 */
	public boolean isInstanceOf(String typeName)
	{
		Clabject c = this;
		while (c.type instanceof Clabject)
		{
			if (c.typedBy(typeName))
				return true;
			c = (Clabject) c.type;
		}
		return false;
	}

	/**
	 * True when the type exactly level levels up has, itself or an ancestor, that name.
	 */
	public boolean isInstanceOf(String typeName, int level)
	{
		Clabject c = this;
		for (int i = 1; i < level; i++)
		{
			if (!(c.type instanceof Clabject))
				return false;
			c = (Clabject) c.type;
		}
		return c.type != null && c.typedBy(typeName);
	}

	// ---------------------------------------------------------------
	// Annotations
	// ---------------------------------------------------------------

	public void addAnnotation(Annotation annotation)
	{
		annotations.add(annotation);
	}

	public List<Annotation> getAnnotations()
	{
		return annotations;
	}

	public Annotation getAnnotation(String name)
	{
		for (Annotation a : annotations)
			if (a.name().equals(name))
				return a;
		return null;
	}

	public boolean hasAnnotation(String name)
	{
		return getAnnotation(name) != null;
	}

	@Override
	public Clabject clone() throws CloneNotSupportedException
	{
		Clabject c = (Clabject) super.clone();
		c.instances = new LinkedHashMap<QualifiedElement, List<Instance>>();
		c.annotations = new ArrayList<Annotation>(annotations);
		return c;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
