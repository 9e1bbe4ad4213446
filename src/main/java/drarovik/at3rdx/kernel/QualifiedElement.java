package drarovik.at3rdx.kernel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import javax.jmi.reflect.JmiException;

import org.eclipse.epsilon.eol.exceptions.EolRuntimeException;

import drarovik.at3rdx.kernel.constraints.Constraint;
import drarovik.at3rdx.kernel.dataTypes.FieldValue;
import drarovik.at3rdx.kernel.exceptions.At3ConstraintViolationException;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.exceptions.At3IllegalAccessException;
import drarovik.at3rdx.kernel.exceptions.At3InvalidCardinalityException;
import drarovik.at3rdx.kernel.exceptions.At3InvalidPotencyException;

/**
 * A clabject that lives in a model and holds fields (in declaration order) and constraints.
 */
public abstract class QualifiedElement extends Clabject implements QualifiedElementInterface
{
	protected Model container = null;
	protected LinkedHashMap<String, Field> fields = new LinkedHashMap<String, Field>();
	protected List<Constraint> constraints = new ArrayList<Constraint>();

	public QualifiedElement(String name)
	{
		super(name);
	}

	public QualifiedElement(String name, int potency) throws At3InvalidPotencyException
	{
		super(name, potency);
	}

	public QualifiedElement(String name, Type type) throws At3InvalidPotencyException
	{
		super(name, type);
	}

	/**
	 * Builds the bare instance that createInstance fills with fields.
	 */
	public abstract QualifiedElement instance(String name, Type type) throws At3InvalidPotencyException;

	@Override
	public Model container()
	{
		return container;
	}

	public void setContainer(Model m)
	{
		this.container = m;
	}

	// ---------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------

	/**
	 * A live view of the own fields.
	 */
	public Collection<Field> fields()
	{
		return fields.values();
	}

	/**
	 * The own fields followed by the inherited ones that are not redefined.
	 */
	public List<Field> allFields()
	{
		return new ArrayList<Field>(fields.values());
	}

	/**
	 * The own fields with that name.
	 */
	public Collection<Field> fields(String name)
	{
		List<Field> res = new ArrayList<Field>();
		for (Field f : fields.values())
			if (f.name().equals(name))
				res.add(f);
		return res;
	}

	/**
	 * The fields, own and inherited, whose values are elements rather than data.
	 */
	public List<Field> references()
	{
		List<Field> res = new ArrayList<Field>();
		for (Field f : allFields())
			if (!f.isDataType())
				res.add(f);
		return res;
	}

	public Field remove(String name)
	{
		return fields.remove(name);
	}

	public void add(Field f)
	{
		f.setOwner(this);
		fields.put(f.name(), f);
	}

	public Field getField(String name) throws At3IllegalAccessException
	{
		for (Field f : allFields())
			if (f.name().equals(name))
				return f;
		throw new At3IllegalAccessException(this, name);
	}

	protected Field getField(String name, int potency)
	{
		for (Field f : allFields())
			if (f.name().equals(name) && f.getPotency() == potency)
				return f;
		throw new At3IllegalAccessException(this, name);
	}

	public FieldValue get(String name) throws At3IllegalAccessException
	{
		return getField(name).get();
	}

	public Object value(String name) throws At3IllegalAccessException
	{
		FieldValue fv = get(name);
		return fv == null ? null : fv.getValue();
	}

	public Object getValue(String name) throws At3IllegalAccessException
	{
		return value(name);
	}

	/**
	 * A value the field cannot take (e.g. "x" for an int) is an EolRuntimeException.
	 */
	public void setValue(String name, Object value) throws At3IllegalAccessException, EolRuntimeException
	{
		Field f = getField(name);
		if (f.get() == null)
			f.createValue();
		try {
			f.get().set(value);
		} catch (RuntimeException e) {
			throw new EolRuntimeException(value + " is not a valid value of " + name);
		}
	}

	/**
	 * The field marked as identifier, or null.
	 */
	public Field getKeyword()
	{
		for (Field f : allFields())
			if (f.isID)
				return f;
		return null;
	}

	public boolean isUnconnected()
	{
		return true;
	}

	// ---------------------------------------------------------------
	// Instantiation
	// ---------------------------------------------------------------

	/**
	 * The instance gets every field with potency left, one level lower and with its initial
	 * value, and is filed under context.
	 */
	public QualifiedElement createInstance(String name, QualifiedElement context) throws At3Exception
	{
		if (potency == 0)
			throw new At3InvalidPotencyException(potency);
		if (!canInstantiate(context))
			throw new At3Exception("Cannot instantiate " + this.name);
		QualifiedElement inst = instance(name, this);
		for (Field f : allFields())
		{
			if (f.getPotency() == 0)
				continue;
			Field fi = (Field) f.createInstance(f.name(), inst);
			if (fi != null)
				inst.add(fi);
		}
		addInstance(context, inst);
		return inst;
	}

	// ---------------------------------------------------------------
	// Constraints
	// ---------------------------------------------------------------

	public void addConstraint(Constraint c)
	{
		constraints.add(c);
	}

	public List<Constraint> getConstraints()
	{
		return constraints;
	}

	/**
	 * The constraints that apply to this element: its own of potency 0, and those of each type up
	 * the chain (and of the type's ancestors) whose potency is the distance to that type, or *
	 * (-1: every level below the type).
	 */
	public Collection<JmiException> evalConstraints(Model context, Constraint.Trigger event) throws At3Exception
	{
		List<JmiException> res = new ArrayList<JmiException>();
		for (Constraint c : constraints)
			if (c.getPotency() == 0)
				check(c, context, event, res);
		Type t = type;
		int distance = 1;
		while (t instanceof QualifiedElement)
		{
			QualifiedElement qt = (QualifiedElement) t;
			List<QualifiedElement> owners = new ArrayList<QualifiedElement>();
			owners.add(qt);
			owners.addAll(qt.allAncestors());
			for (QualifiedElement o : owners)
				for (Constraint c : o.constraints)
					if (c.getPotency() == distance || c.getPotency() == -1)
						check(c, context, event, res);
			t = qt.getType();
			distance++;
		}
		return res.isEmpty() ? null : res;
	}

	private void check(Constraint c, Model context, Constraint.Trigger event, List<JmiException> res)
	{
		if (!c.getTriggers().contains(event))
			return;
		try {
			if (!c.evaluate(context, this))
				res.add(new At3ConstraintViolationException(this, c.getName(), c.getMessage(), c.getSeverity()));
		} catch (At3ConstraintViolationException e) {
			res.add(e);
		}
	}

	public Collection<JmiException> evalConstraints(Constraint.Trigger event) throws At3Exception
	{
		// a model's own constraints are evaluated in the model itself
		return evalConstraints(this instanceof Model ? (Model) this : container, event);
	}

	/**
	 * The verification constraints of this element, and the number of values of each slot
	 * against its cardinality. The annotations of the element and its fields are checked too.
	 */
	public Collection<JmiException> refVerifyConstraints(boolean deepVerify)
	{
		List<JmiException> res = new ArrayList<JmiException>();
		Collection<JmiException> errs = evalConstraints(Constraint.Trigger.VERIFY);
		if (errs != null)
			res.addAll(errs);
		checkAnnotations();
		for (Field f : allFields())
		{
			f.checkAnnotations();
			if (f.getPotency() != 0 || f.isDerived())
				continue;
			FieldValue v = f.get();
			int n = (v == null) ? 0 : v.size();
			if (n < f.getMinimum() || (f.getMaximum() != -1 && n > f.getMaximum()))
				res.add(new At3InvalidCardinalityException(this, f, n));
		}
		return res.isEmpty() ? null : res;
	}

	// ---------------------------------------------------------------
	// Partial types
	// ---------------------------------------------------------------

	/**
	 * The types this element gets from the partial typings of its model.
	 */
	public List<QualifiedElement> getAllPartialTypes()
	{
		if (container == null)
			return new ArrayList<QualifiedElement>();
		return container.getPartialQETypes(this);
	}

	/**
	 * Number of generalisation steps from this element up to qe, or -1 when qe is no ancestor.
	 */
	public int subTypeDistance(QualifiedElement qe)
	{
		if (this == qe)
			return 0;
		return -1;
	}

	@Override
	public QualifiedElement clone() throws CloneNotSupportedException
	{
		QualifiedElement qe = (QualifiedElement) super.clone();
		qe.fields = new LinkedHashMap<String, Field>();
		for (Field f : fields.values())
		{
			qe.add(f.clone());
		}
		qe.constraints = new ArrayList<Constraint>(constraints);
		return qe;
	}
}
