package drarovik.at3rdx.kernel;

import drarovik.at3rdx.kernel.dataTypes.DataType;
import drarovik.at3rdx.kernel.dataTypes.FieldValue;
import drarovik.at3rdx.kernel.dataTypes.ObjectValue;
import drarovik.at3rdx.kernel.dataTypes.UnorderedCollection;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.exceptions.At3InvalidPotencyException;

/**
 * A field of a qualified element. Its field type is a data type, an enumeration or a node; its
 * cardinality bounds the number of values (a maximum other than 1 makes it many-valued). A field
 * with potency 0 is a slot; one with potency left is instantiated, one level lower, in every
 * instance of its owner. A field that is an association end knows its edge and opposite end.
 */
public class Field extends Clabject
{
	protected Type fieldType = null;
	protected FieldValue fieldValue = null;
	protected QualifiedElement owner = null;
	protected boolean ghost = false;
	protected boolean isFacet = false;
	protected boolean isID = false;
	protected boolean isPointer = false;
	protected boolean isReadOnly = false;
	protected boolean isUnique = false;
	protected int typeRequiredPotency = -1;
	protected Field instantiate = null;
	protected Field redef = null;
	protected Edge edge = null;
	protected Field opposite = null;

	public Field(String name)
	{
		super(name);
		maximum = 1;
	}

	public Field(String name, Type fieldType, int potency, QualifiedElement owner) throws At3InvalidPotencyException
	{
		super(name, potency);
		maximum = 1;
		this.fieldType = fieldType;
		this.owner = owner;
		createValue();
	}

	/**
	 * An instance of type, one potency level lower, with its settings.
	 */
	protected Field(String name, Field type) throws At3InvalidPotencyException
	{
		super(name, type);
		this.fieldType = type.fieldType;
		this.minimum = type.minimum;
		this.maximum = type.maximum;
		this.isID = type.isID;
		this.isUnique = type.isUnique;
		this.isReadOnly = type.isReadOnly;
		this.isPointer = type.isPointer;
		this.typeRequiredPotency = type.typeRequiredPotency;
		createValue();
	}

	@Override
	protected String linguisticTypeName()
	{
		return "Field";
	}

	@Override
	public boolean accept(ClabjectVisitor cv)
	{
		return cv.visit(this);
	}

	/**
	 * A renamed field stays under its new name in its owner.
	 */
	@Override
	public void name(String newName)
	{
		if (owner != null && owner.fields.get(name) == this && !name.equals(newName))
		{
			owner.fields.remove(name);
			super.name(newName);
			owner.fields.put(newName, this);
		}
		else
			super.name(newName);
	}

	/**
	 * Null when the owner's potency does not allow it; data initial values are copied.
	 */
	public Instance createInstance(String name, QualifiedElement context) throws At3Exception
	{
		if (!canInstantiate(context))
			return null;
		Field f = new Field(name, this);
		f.owner = context;
		if (isDataType() && fieldValue != null && fieldValue.isSet())
			f.setInitialValue(fieldValue.getValue());
		addInstance(context, f);
		return f;
	}

	// ---------------------------------------------------------------
	// Values
	// ---------------------------------------------------------------

	/**
	 * Gives the field a new empty value of the kind its type and cardinality ask for.
	 */
	public FieldValue createValue()
	{
		if (isMany())
			fieldValue = new UnorderedCollection(maximum, isUnique, this);
		else if (fieldType instanceof DataType)
			fieldValue = ((DataType) fieldType).createValue(this);
		else
			fieldValue = new ObjectValue(null, this);
		return fieldValue;
	}

	public FieldValue get()
	{
		return fieldValue;
	}

	public Object getValue()
	{
		return fieldValue;
	}

	public void setFieldValue(FieldValue v)
	{
		this.fieldValue = v;
		if (v != null)
			v.setField(this);
	}

	public void setInitialValue(Object value)
	{
		if (fieldValue == null)
			createValue();
		fieldValue.set(value);
	}

	public boolean isSet()
	{
		return fieldValue != null && fieldValue.isSet();
	}

	/**
	 * Called whenever the value changes; synchronised fields react to it.
	 */
	public void valueChanged()
	{
	}

	// ---------------------------------------------------------------
	// Settings
	// ---------------------------------------------------------------

	public Type getFieldType()
	{
		return fieldType;
	}

	public void setFieldType(Type t)
	{
		this.fieldType = t;
	}

	public QualifiedElement getOwner()
	{
		return owner;
	}

	public void setOwner(QualifiedElement owner)
	{
		this.owner = owner;
	}

	/**
	 * A field is contained in its owner (annotations find their model through it).
	 */
	@Override
	public AnnotableElement container()
	{
		return owner;
	}

	public boolean isMany()
	{
		return maximum == -1 || maximum > 1;
	}

	public boolean isDataType()
	{
		return fieldType != null && fieldType.isDataType();
	}

	public boolean isDerived()
	{
		return false;
	}

	/**
	 * A field with no ontological type was added at its own level.
	 */
	public boolean isLinguistic()
	{
		return type == null;
	}

	public boolean isUnique()
	{
		return isUnique;
	}

	public void setUnique(boolean b)
	{
		isUnique = b;
	}

	public void setReadOnly(boolean b)
	{
		isReadOnly = b;
	}

	public void setID(boolean b)
	{
		isID = b;
	}

	public void setPointer(boolean b)
	{
		isPointer = b;
	}

	public void setGhost(boolean b)
	{
		ghost = b;
	}

	public void setFacet()
	{
		isFacet = true;
	}

	public int getTypeRequiredPotency()
	{
		return typeRequiredPotency;
	}

	public void setTypeRequiredPotency(int p)
	{
		typeRequiredPotency = p;
	}

	/**
	 * The type field this one instantiates when it was typed by a refactoring.
	 */
	public void setInstantiate(Field f)
	{
		this.instantiate = f;
	}

	/**
	 * The field of a general that this field redefines.
	 */
	public void setRedef(Field f)
	{
		this.redef = f;
	}

	/**
	 * Same name, field type, potency and cardinality.
	 */
	public boolean isEqual(Field f)
	{
		return f != null && name.equals(f.name) && fieldType == f.fieldType
				&& potency == f.potency && minimum == f.minimum && maximum == f.maximum;
	}

	// ---------------------------------------------------------------
	// Association ends
	// ---------------------------------------------------------------

	public Edge getEdge()
	{
		return edge;
	}

	public Field opposite()
	{
		return opposite;
	}

	/**
	 * The field of node s that instantiates this end, created when s lacks it.
	 */
	public Field createAssocEndInstance(Node s) throws At3Exception
	{
		for (Field f : s.fields())
			if (f.name().equals(name))
				return f;
		Field f = (Field) createInstance(name, s);
		if (f != null)
			s.add(f);
		return f;
	}

	/**
	 * A plain field with the same settings and a copy of the current value.
	 */
	@Override
	public Field clone()
	{
		Field f = new Field(name);
		f.potency = potency;
		f.type = type;
		f.fieldType = fieldType;
		f.minimum = minimum;
		f.maximum = maximum;
		f.owner = owner;
		f.ghost = ghost;
		f.isFacet = isFacet;
		f.isID = isID;
		f.isPointer = isPointer;
		f.isReadOnly = isReadOnly;
		f.isUnique = isUnique;
		f.typeRequiredPotency = typeRequiredPotency;
		f.edge = edge;
		f.opposite = opposite;
		f.annotations.addAll(annotations);
		FieldValue v = get();
		if (v != null)
			f.setFieldValue(v.clone());
		return f;
	}
}
